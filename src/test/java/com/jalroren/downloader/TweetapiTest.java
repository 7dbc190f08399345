/*
 * End-to-end Robolectric tests of the tweetapi screen against a LocalServer. setUp points
 * ResultParser.apiBase and UrlResolver.pageBase at the server, so the API answer, the tweet page,
 * player pages, playlists and the resolver page are all served locally. press drives the real
 * path: link on the clipboard, MainActivity's Twitter button, the started intent, then a btndl
 * click. fetch then waits for the progress dialog to close. Each test fills pages to steer one
 * branch of the chain, then asserts on the screen's URL lists, cards, description and toasts, and
 * on the paths the server saw.
 */
package com.jalroren.downloader;

import static com.jalroren.downloader.LocalServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TweetapiTest {
    /**
     * A fresh server for each test, so pages and request logs never carry over from one test to
     * the next.
     */
    LocalServer server;
    String tweet;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.http();
        // As the paths below show, the API is asked at "/api" plus the tweet path, so
        // "/api/user/status/1" answers for the tweet at "/user/status/1".
        ResultParser.apiBase = server.url("/api");
        // The base ends in "?url=", and LocalServer matches on path only, so every resolver
        // request lands on "/savedeo.com/download" whatever URL is appended.
        UrlResolver.pageBase = server.url("/savedeo.com/download?url=");
        tweet = server.url("/user/status/1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A tweet page with these meta tags (og:type video when videoUrl is set) and extra markup. */
    String page(String image, String description, String playerUrl, String extra) {
        // og:image and og:description are always written; an empty image gives content="", which
        // the vmap test uses to mean no thumbnail.
        String tags = "<meta property=\"og:image\" content=\"" + image + "\">\n"
                + "<meta property=\"og:description\" content=\"" + description + "\">\n";
        // A null playerUrl leaves out og:type video, which steers the chain to the image-only
        // branch.
        if (playerUrl != null) {
            tags += "<meta property=\"og:type\" content=\"video\">\n"
                    + "<meta property=\"og:video:url\" content=\"" + playerUrl + "\">\n";
        }
        return "<html><head>" + tags + "</head><body>" + extra + "</body></html>";
    }

    /** A player page whose data-config holds the key, HTML-escaped as the site writes it. */
    static String config(String key, String value) {
        return "<div data-config=\"{&quot;" + key + "&quot;:&quot;" + value.replace("/", "\\/") + "&quot;}\"></div>";
    }

    /** Starts from MainActivity's Twitter button with the link on the clipboard and presses btndl. */
    static ActivityController<tweetapi> press(String clip) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", clip));
        main.findViewById(R.id.twitter).performClick();
        ActivityController<tweetapi> controller = Robolectric.buildActivity(tweetapi.class, shadowOf(main).getNextStartedActivity()).setup();
        // Advances the main looper clock by 3 s, so tasks the screen schedules with a delay of up
        // to that much have run before btndl is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.get().findViewById(R.id.btndl).performClick();
        return controller;
    }

    /** Presses btndl and runs the chain to the end. */
    static tweetapi fetch(String clip) throws Exception {
        tweetapi screen = press(clip).get();
        // The closing dialog is the end signal for every path, including failures that only show a
        // toast.
        waitFor(() -> !screen.progressDialog.isShowing());
        return screen;
    }

    @Test
    public void apiVideoIsFinal() throws Exception {
        // The API answer carries both a video and a photo.
        server.page("/api/user/status/1", "{\"tweet\": {\"text\": \"Hi\", \"media\": {\"videos\": [{\"url\": \""
                + server.url("/v.mp4") + "\"}], \"photos\": [{\"url\": \"" + server.url("/p.jpg") + "\"}]}}}");
        tweetapi screen = fetch(tweet);
        assertEquals(Collections.singletonList(server.url("/v.mp4")), screen.videoUrls);
        assertEquals(Collections.singletonList(server.url("/p.jpg")), screen.imageUrls);
        // The tweet page is never requested: an API answer with a video ends the chain.
        assertFalse(server.requests.contains("/user/status/1"));
        assertEquals(View.VISIBLE, screen.videoDetailCard.getVisibility());
        // With a video found, the image card stays hidden.
        assertEquals(View.GONE, screen.imageDetailCard.getVisibility());

        // A second fetch releases the first player, which then no longer plays.
        com.google.android.exoplayer2.SimpleExoPlayer first = ReflectionHelpers.getField(screen, "player");
        // The same 3 s advance press makes before its click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.findViewById(R.id.btndl).performClick();
        waitFor(() -> !screen.progressDialog.isShowing());
        // Reference inequality: the second fetch built a new player object.
        assertTrue(first != ReflectionHelpers.getField(screen, "player"));
        assertFalse(first.getPlayWhenReady());
    }

    @Test
    public void imagesComeFromThePageWhenTheApiHasNoVideo() throws Exception {
        // The API answer has only a photo, so the chain goes on to the page.
        server.page("/api/user/status/1", "{\"tweet\": {\"text\": \"api\", \"media\": {\"photos\": [{\"url\": \"" + server.url("/api.jpg") + "\"}]}}}");
        // Two og:image tags, the second appended after the closing html tag; both are kept in
        // document order with ":large" and "?name=small" stripped.
        server.page("/user/status/1", page(server.url("/a.jpg:large"), "Page text", null, "")
                + "<meta property=\"og:image\" content=\"" + server.url("/b.jpg?name=small") + "\">");
        // A link inside text with "?s=20", which is dropped, so the request still goes to
        // "/user/status/1".
        tweetapi screen = fetch("Look " + tweet + "?s=20");
        // The API's api.jpg is absent: the page images replace it.
        assertEquals(Arrays.asList(server.url("/a.jpg"), server.url("/b.jpg")), screen.imageUrls);
        assertEquals("Page text", ReflectionHelpers.getField(screen, "description"));
        assertEquals(View.VISIBLE, screen.imageDetailCard.getVisibility());

        // With the API page removed the server answers 404, and the chain still falls back to the
        // page.
        server.pages.remove("/api/user/status/1");
        tweetapi failed = fetch(tweet);
        assertEquals(Arrays.asList(server.url("/a.jpg"), server.url("/b.jpg")), failed.imageUrls);
    }

    @Test
    public void videoCardLeadsToTheConfigMp4OrTheVinePage() throws Exception {
        // The player page's video_url points at an mp4, which becomes the only video.
        server.page("/user/status/1", page(server.url("/t.jpg"), "d", server.url("/player"), ""));
        server.page("/player", config("video_url", server.url("/clip.mp4")));
        assertEquals(Collections.singletonList(server.url("/clip.mp4")), fetch(tweet).videoUrls);

        // With a player path of this form, the served body is JSON whose thumbnailUrl, videoUrl
        // and description each land in the screen.
        server.page("/user/status/1", page(server.url("/t.jpg"), "d", server.url("/vine.co/v/x/embed/simple"), ""));
        server.page("/vine.co/v/x/embed/simple", "{\"thumbnailUrl\":\"" + server.url("/vthumb.jpg")
                + "\",\"videoUrl\":\"" + server.url("/vine.mp4") + "\",\"description\":\"Vine text\"}");
        tweetapi screen = fetch(tweet);
        assertEquals(Collections.singletonList(server.url("/vine.mp4")), screen.videoUrls);
        // Checked with contains rather than equality, so the list may hold other images besides
        // the thumbnail.
        assertTrue(screen.imageUrls.contains(server.url("/vthumb.jpg")));
        assertEquals("Vine text", ReflectionHelpers.getField(screen, "description"));
    }

    @Test
    public void otherVideoUrlReadsTheResolvedPage() throws Exception {
        server.page("/user/status/1", page(server.url("/t.jpg"), "d", server.url("/player"), ""));
        // Here video_url is an m3u8, so the chain turns to the resolver page instead.
        server.page("/player", config("video_url", server.url("/list.m3u8")));
        // The resolver page's link becomes the only video.
        server.page("/savedeo.com/download", "<a href=\"" + server.url("/hd.mp4") + "\">HD</a>");
        assertEquals(Collections.singletonList(server.url("/hd.mp4")), fetch(tweet).videoUrls);
        // Proves the resolver was actually requested.
        assertTrue(server.requests.contains("/savedeo.com/download"));
    }

    @Test
    public void vmapLeadsToItsPlaylist() throws Exception {
        // The playlist is served over TLS, which connects because https() installed a default
        // socket factory that trusts its certificate.
        LocalServer tls = LocalServer.https();
        try {
            // No thumbnail: the playlist entries are the only result.
            server.page("/user/status/1", page("", "d", server.url("/player"), ""));
            server.page("/player", config("vmap_url", server.url("/vmap.xml")));
            // The vmap body is plain text with the playlist URL on its own line.
            server.page("/vmap.xml", "<vmap>\n" + tls.url("/hls.m3u8") + "\n</vmap>\n");
            tls.page("/hls.m3u8", "#EXTM3U\n#EXTINF:3.0,\n" + tls.url("/s1.ts") + "\n#EXTINF:3.0,\n" + tls.url("/s2.ts") + "\n");
            tweetapi screen = fetch(tweet);
            // Segment URLs land in m3u8Urls in playlist order.
            assertEquals(Arrays.asList(tls.url("/s1.ts"), tls.url("/s2.ts")), screen.m3u8Urls);
            assertTrue(screen.imageUrls.isEmpty() && screen.videoUrls.isEmpty());
            // The image card shows even with no images, as the way to reach the playlist download.
            assertEquals(View.VISIBLE, screen.imageDetailCard.getVisibility());
            screen.findViewById(R.id.download_image).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DownloadDialog dialog = (DownloadDialog) screen.getSupportFragmentManager().findFragmentByTag("fragment_info");
            // The dialog receives m3u8Urls under "m3u8list".
            assertEquals(screen.m3u8Urls, dialog.getArguments().getStringArrayList("m3u8list"));
        } finally {
            // In finally, so the TLS server is stopped even when an assertion fails.
            tls.stop();
        }
    }

    @Test
    public void playlistAtVideoUrlResolvesRelativeEntriesAgainstIt() throws Exception {
        server.page("/user/status/1", page(server.url("/t.jpg"), "d", server.url("/player"), ""));
        server.page("/player", config("video_url", server.url("/hls/list.m3u8")));
        // Entries: a blank line, a root-relative path, an absolute URL and a relative name.
        // Expected: "/seg/1.ts" against the host root, the absolute URL kept, and "3.ts" against
        // the playlist's folder, giving "/hls/3.ts".
        server.page("/hls/list.m3u8", "#EXTM3U\n\n/seg/1.ts\n" + server.url("/seg/2.ts") + "\n3.ts\n");
        assertEquals(Arrays.asList(server.url("/seg/1.ts"), server.url("/seg/2.ts"), server.url("/hls/3.ts")), fetch(tweet).m3u8Urls);
    }

    @Test
    public void gifThumbnailGivesItsVideo() throws Exception {
        // No player URL, only an img whose src has the gif-thumbnail form.
        server.page("/user/status/1", page(server.url("/t.jpg"), "d", null,
                "<img src=\"https://pbs.twimg.com/tweet_video_thumb/AbC.jpg\">"));
        // Stopped while the chain runs, the screen keeps the result for onResume and plays no outside video.
        tweetapi screen = press(tweet).pause().stop().get();
        // pendingResume is set once a result arrives while the screen is stopped.
        waitFor(() -> screen.pendingResume);
        // The video URL comes from the thumbnail: "tweet_video_thumb" becomes "tweet_video" and
        // ".jpg" becomes ".mp4"; this outside URL is never requested.
        assertEquals(Collections.singletonList("https://pbs.twimg.com/tweet_video/AbC.mp4"), screen.videoUrls);
    }

    @Test
    public void badInputAndEmptyPagesToast() throws Exception {
        // Text with no link fails before any request is made.
        fetch("no link here");
        assertEquals("Please Check your URL if Correct ?.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests.isEmpty());

        // A page with no meta tags gives an empty result and the second toast.
        server.page("/user/status/1", "<html></html>");
        fetch(tweet);
        assertEquals("There is No result to show. please try Other Link!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedLinkRunsTheSameChain() throws Exception {
        server.page("/user/status/1", page(server.url("/a.jpg"), "Shared", null, ""));
        // An ACTION_SEND intent with text/plain text is how a shared link reaches MainActivity;
        // setup alone makes it start tweetapi.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See " + tweet)).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        tweetapi screen = Robolectric.buildActivity(tweetapi.class, next).setup().get();
        waitFor(() -> !screen.progressDialog.isShowing());
        // The shared text stays whole in the input, yet only the link is fetched.
        assertEquals("See " + tweet, screen.urlInput.getText().toString());
        assertEquals(Collections.singletonList(server.url("/a.jpg")), screen.imageUrls);
    }

    @Test
    public void downloadButtonsOpenTheDialogWithTheListsAndMenuWorks() throws Exception {
        // 250 'x' characters: new char[250] is all '\0', and each one is replaced by 'x'.
        String longText = new String(new char[250]).replace('\0', 'x');
        server.page("/user/status/1", page(server.url("/a.jpg"), longText, null, ""));
        tweetapi screen = fetch(tweet);
        screen.findViewById(R.id.download_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadDialog dialog = (DownloadDialog) screen.getSupportFragmentManager().findFragmentByTag("fragment_info");
        assertEquals(Collections.singletonList(server.url("/a.jpg")), dialog.getArguments().getStringArrayList("imagelist"));
        assertTrue(dialog.getArguments().getStringArrayList("videolist").isEmpty());
        // The description is cut to its first 200 characters.
        assertEquals(longText.substring(0, 200), dialog.getArguments().getString("desc"));

        // The go menu item starts the store page for the app's package.
        shadowOf(screen).clickMenuItem(R.id.go);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.twitter.android", store.getDataString());
        // The home item finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
