/*
 * Robolectric tests that drive the tweet download dialog against a LocalServer. setUp points
 * ResultParser and UrlResolver at the server, and each test opens the dialog through
 * TweetapiTest.fetch and a button click, then presses rows and checks DownloadManager requests,
 * files, intents and toasts. Direct image and video rows go through DownloadManager. M3u8 rows are
 * fetched and joined into one file by a background task. MainActivity.downloads is static and
 * keeps ids from earlier tests, so the checks index it from its current end.
 */
package com.jalroren.downloader;

import static com.jalroren.downloader.LocalServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {
    LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.http();
        // Tweet lookups now reach the local server. For the tweet link /user/status/1,
        // ResultParser requests apiBase plus that path, which is /api/user/status/1 on the server.
        ResultParser.apiBase = server.url("/api");
        // The download-page lookup goes to the server as well.
        UrlResolver.pageBase = server.url("/savedeo.com/download?url=");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps the roots it read first; each test has an external storage folder of its own.
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Fetches the tweet from MainActivity -> Twitter and opens the dialog with the button given. */
    DownloadDialog open(int button) throws Exception {
        tweetapi screen = TweetapiTest.fetch(server.url("/user/status/1"));
        screen.findViewById(button).performClick();
        // Lets the fragment transaction started by the click commit before the dialog is looked up
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DownloadDialog) screen.getSupportFragmentManager().findFragmentByTag("fragment_info");
    }

    DownloadDialog openWithMedia() throws Exception {
        // Three photo entries, with b.jpg repeated, and one video. The row checks below show that
        // the duplicate collapses into one image row.
        server.page("/api/user/status/1", "{\"tweet\": {\"text\": \"Tweet text\", \"media\": {\"photos\": [{\"url\": \""
                + server.url("/a.gif") + "\"}, {\"url\": \"" + server.url("/b.jpg") + "\"}, {\"url\": \"" + server.url("/b.jpg")
                + "\"}], \"videos\": [{\"url\": \"" + server.url("/v.mp4") + "\"}]}}}");
        return open(R.id.download_video);
    }

    /** A tweet whose video is a playlist of these playlists (the m3u8 rows). */
    DownloadDialog openWithPlaylists(String... playlists) throws Exception {
        // The tweet page carries og tags that point at /player, whose config gives master.m3u8 as
        // its video_url; each line given here becomes one m3u8 row.
        server.page("/user/status/1", "<meta property=\"og:image\" content=\"" + server.url("/thumb.jpg") + "\">"
                + "<meta property=\"og:type\" content=\"video\">"
                + "<meta property=\"og:video:url\" content=\"" + server.url("/player") + "\">");
        server.page("/player", TweetapiTest.config("video_url", server.url("/master.m3u8")));
        server.page("/master.m3u8", "#EXTM3U\n" + String.join("\n", playlists) + "\n");
        return open(R.id.download_video);
    }

    static int visible(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    @Test
    public void rowsStartDirectDownloadsAndTheLastClosesTheDialog() throws Exception {
        DownloadDialog dialog = openWithMedia();
        View root = dialog.getView();
        // Two image rows for three photo entries and one video row: the repeated b.jpg is shown
        // once.
        assertEquals(View.VISIBLE, visible(root, R.id.linearimage2));
        assertEquals(View.GONE, visible(root, R.id.linearimage3));
        assertEquals(View.VISIBLE, visible(root, R.id.linearvideo1));
        assertEquals(View.GONE, visible(root, R.id.linearvideo2));
        assertEquals("Tweet text", ((android.widget.TextView) root.findViewById(R.id.copytext)).getText().toString());
        // The order of the two image rows is not fixed, so the test only counts that exactly one
        // thumbnail, the GIF's, shows the icon_gif drawable.
        int gifs = 0;
        for (int id : new int[]{R.id.vimage1, R.id.vimage2}) {
            ImageView thumb = root.findViewById(id);
            gifs += shadowOf(thumb.getDrawable()).getCreatedFromResId() == R.drawable.icon_gif ? 1 : 0;
        }
        assertEquals(1, gifs);

        ((EditText) root.findViewById(R.id.editvideo1)).setText("clip");
        ((EditText) root.findViewById(R.id.editimage1)).setText("");
        // The typed name "clip" is used for the video file. The blank image name falls back to a
        // generated name, which is checked below.
        root.findViewById(R.id.video1).performClick();
        root.findViewById(R.id.image1).performClick();
        // Turned off between clicks, so only the third request runs without a notification.
        MainActivity.preferences.edit().putBoolean("pref_notificationdownloader", false).commit();
        root.findViewById(R.id.image2).performClick();

        // After the clicks, pref_dir holds this folder: the external storage root plus
        // "Downloader".
        String folder = Environment.getExternalStorageDirectory() + File.separator + "Downloader";
        assertEquals(folder, MainActivity.preferences.getString("pref_dir", ""));
        DownloadManager manager = (DownloadManager) dialog.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        int n = MainActivity.downloads.size();
        // The three clicks append in order, so n-3, n-2 and n-1 are the video request, the first
        // image request and the second image request.
        DownloadManager.Request video = shadowOf(manager).getRequest(MainActivity.downloads.get(n - 3));
        assertEquals(server.url("/v.mp4"), shadowOf(video).getUri().toString());
        // The typed name takes the link's extension: v.mp4 gives clip.mp4 in the folder.
        assertEquals(new File(folder, "clip.mp4").getPath(), shadowOf(video).getDestination().getPath());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(video).getNotificationVisibility());
        DownloadManager.Request image = shadowOf(manager).getRequest(MainActivity.downloads.get(n - 2));
        // Digits and underscores match newFileName's yyyyMMdd_HHmmssSSS form, followed by the
        // image's own extension.
        assertTrue(new File(shadowOf(image).getDestination().getPath()).getName().matches("[0-9_]+\\.(gif|jpg)"));
        DownloadManager.Request last = shadowOf(manager).getRequest(MainActivity.downloads.get(n - 1));
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, shadowOf(last).getNotificationVisibility());
        // Compared as a set because which photo sits in row one is not fixed.
        assertEquals(new HashSet<>(Arrays.asList(server.url("/a.gif"), server.url("/b.jpg"))),
                new HashSet<>(Arrays.asList(shadowOf(image).getUri().toString(), shadowOf(last).getUri().toString())));
        // A row hides once its download is queued.
        assertEquals(View.GONE, visible(root, R.id.linearvideo1));
        // The dismissal after the last row is posted, so the looper must run before isAdded turns
        // false.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void rowStartsOnceThePermissionIsGranted() throws Exception {
        // Denied here, so the click only asks for the permission and queues nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadDialog dialog = openWithMedia();
        int started = MainActivity.downloads.size();
        dialog.getView().findViewById(R.id.video1).performClick();
        assertEquals(started, MainActivity.downloads.size());
        String[] asked = shadowOf(dialog.getActivity()).getLastRequestedPermission().requestedPermissions;
        // Feeds the grant back through the activity, with the dialog's request code and the same
        // permissions it asked for.
        dialog.getActivity().onRequestPermissionsResult(dialog.permissionRequestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs a second of looper time so that work posted after the grant gets done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(started + 1, MainActivity.downloads.size());
        assertEquals(View.GONE, visible(dialog.getView(), R.id.linearvideo1));
    }

    @Test
    public void viewAndWatchOpenTheirScreens() throws Exception {
        // Registers Picasso's provider under this app's authority, since Picasso.get takes its
        // context from it and imageview calls Picasso.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.jalroren.downloader.com.squareup.picasso");
        DownloadDialog dialog = openWithMedia();
        dialog.getView().findViewById(R.id.watch1).performClick();
        Intent watch = shadowOf(dialog.getActivity()).getNextStartedActivity();
        assertEquals(server.url("/v.mp4"), watch.getStringExtra("vid"));
        videoPlayer player = Robolectric.buildActivity(videoPlayer.class, watch).setup().get();
        VideoView video = player.findViewById(R.id.video);
        assertEquals(server.url("/v.mp4"), shadowOf(video).getVideoURIString());
        // Already playing because videoPlayer calls start in onCreate.
        assertTrue(video.isPlaying());

        dialog.getView().findViewById(R.id.view1).performClick();
        Intent view = shadowOf(dialog.getActivity()).getNextStartedActivity();
        String src = view.getStringExtra("src");
        assertTrue(src.equals(server.url("/a.gif")) || src.equals(server.url("/b.jpg")));
        Robolectric.buildActivity(imageview.class, view).setup();
        // Creating imageview makes Picasso request the source from the server; seeing that path on
        // the server proves the load reached the network.
        waitFor(() -> server.requests.contains(android.net.Uri.parse(src).getPath()));
    }

    @Test
    public void playlistRowJoinsItsEntriesIntoOneFile() throws Exception {
        // Relative entries resolve against the playlist's link: to its host, or to its folder.
        server.page("/hls/hd.m3u8", "#EXTM3U\n#EXTINF:2,\n" + server.url("/s1.ts") + "\n#EXTINF:2,\n/s2.ts\n#EXTINF:2,\ns3.ts\n#EXT-X-ENDLIST\n");
        // page returns the server, so calls can be chained.
        server.page("/s1.ts", "first-").page("/s2.ts", "second-").page("/hls/s3.ts", "third");
        DownloadDialog dialog = openWithPlaylists(server.url("/hls/hd.m3u8"));
        View root = dialog.getView();
        root.findViewById(R.id.m3u81).performClick();
        // The start button hides at once, before the background download ends.
        assertEquals(View.GONE, visible(root, R.id.btnleanerm3u81));
        // The segments download off the main thread, so the test polls until the finished panel
        // appears.
        waitFor(() -> visible(root, R.id.finalleanerm3u81) == View.VISIBLE);
        assertEquals(View.GONE, visible(root, R.id.progressleanerm3u81));
        assertEquals(100, ((android.widget.ProgressBar) root.findViewById(R.id.progressbar1)).getProgress());
        assertEquals("Downloaded Successful.", ShadowToast.getTextOfLatestToast());
        File file = new File(dialog.filePath1);
        assertTrue(file.getName().endsWith(".mp4"));
        // The file holds the three segments back to back in playlist order, with nothing added
        // between them.
        assertArrayEquals("first-second-third".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
        // Unlike the direct rows, a finished m3u8 row leaves the dialog open.
        assertNotNull(dialog.getDialog());

        root.findViewById(R.id.openm3u81).performClick();
        Intent open = shadowOf(dialog.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        assertEquals("video/*", open.getType());
        root.findViewById(R.id.sharem3u81).performClick();
        // Share goes through a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(dialog.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        root.findViewById(R.id.deletem3u81).performClick();
        // Delete removes the joined file and hides the row.
        assertFalse(file.exists());
        assertEquals(View.GONE, visible(root, R.id.linearm3u81));
    }

    @Test
    public void unreadablePlaylistFails() throws Exception {
        // /missing.m3u8 is never served, so reading the playlist fails.
        View root = openWithPlaylists(server.url("/missing.m3u8")).getView();
        root.findViewById(R.id.m3u81).performClick();
        waitFor(() -> "failed download.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, visible(root, R.id.finalleanerm3u81));
    }

    @Test
    public void stopCancelsAndDeletesThePartialFile() throws Exception {
        // This playlist has no #EXTM3U header, yet both of its lines are still read as entries.
        server.page("/hd.m3u8", server.url("/s1.ts") + "\n" + server.url("/s2.ts") + "\n");
        server.page("/s1.ts", "first-").page("/s2.ts", "second");
        // Holding /s2.ts keeps the task mid-download after s1 is written; gate.countDown below
        // lets that request go on.
        server.held.add("/s2.ts");
        DownloadDialog dialog = openWithPlaylists(server.url("/hd.m3u8"));
        View root = dialog.getView();
        root.findViewById(R.id.m3u81).performClick();
        // The /s2.ts request only comes after the first segment has been written, so the file
        // exists by now.
        waitFor(() -> server.requests.contains("/s2.ts"));
        File file = new File(dialog.filePath1);
        assertTrue(file.exists());
        android.os.AsyncTask task = dialog.downloadTask1;
        root.findViewById(R.id.m3u8stop1).performClick();
        assertTrue(task.isCancelled());
        assertFalse(file.exists());
        assertEquals(View.GONE, visible(root, R.id.linearm3u81));
        // The segment being read when stop was pressed is not written afterwards.
        server.gate.countDown();
        // Waits until the cancelled task has really ended before checking the file again.
        waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertFalse(file.exists());
    }

    @Test
    public void copyAndCancel() throws Exception {
        DownloadDialog dialog = openWithMedia();
        dialog.getView().findViewById(R.id.btncopytext).performClick();
        ClipboardManager clipboard = (ClipboardManager) dialog.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Tweet text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        dialog.getView().findViewById(R.id.cancel).performClick();
        // Dismissal is posted, so the looper runs before isAdded is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }
}
