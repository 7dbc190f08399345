/*
 * Robolectric tests for the Instagram repost screen against a LocalServer. post serves a post page
 * with og tags and an embedded JSON caption. The clipboard or the text field supplies the link,
 * and open starts instarepost_1 through MainActivity's button. settle waits out each fetch, and
 * then the tests check the fields the screen filled, saved files, DownloadManager requests and
 * outgoing intents. MainActivity is set up first because the screen reads MainActivity.preferences
 * and adds to MainActivity.downloads.
 */
package com.jalroren.downloader;

import static com.jalroren.downloader.LocalServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InstarepostTest {
    LocalServer server;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.http();
        // Picasso.get takes its context from this provider, and the screen's image loads, seen
        // below as server requests, go through Picasso.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.jalroren.downloader.com.squareup.picasso");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps the roots it read first; each test has an external storage folder of its own.
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        // Created first so that MainActivity's statics exist and its Instagram button can be
        // clicked.
        main = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Serves a post page at /instagram.com/p/{id}/ and returns its link. */
    String post(String id, boolean video) {
        // The caption is written with a JSON backslash-u00e9 escape, so the expected "Café time"
        // shows that the screen decodes JSON escapes.
        String page = "<meta property=\"og:image\" content=\"" + server.url("/" + id + ".png") + "\" />\n"
                + (video ? "<meta property=\"og:video\" content=\"" + server.url("/" + id + ".mp4") + "\" />\n" : "")
                + "<meta property=\"og:description\" content=\"12 Likes, (@someone) on Instagram\" />\n"
                + "<script>{\"profile_pic_url\": \"" + server.url("/pic.png") + "\", \"username\": \"someone\","
                + " \"text\": \"Caf\\u00e9 time\"}</script>\n";
        server.page("/instagram.com/p/" + id + "/", page);
        return server.url("/instagram.com/p/" + id + "/");
    }

    void clip(String text) {
        ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
    }

    String clipboard() {
        // Throws if the clipboard has no clip; the tests call it only after setting one.
        return ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** MainActivity's Instagram button; the screen fetches what the clipboard holds. */
    ActivityController<instarepost_1> open() throws Exception {
        main.findViewById(R.id.instagram).performClick();
        // The intent started by the button is built into an activity and run through create, start
        // and resume.
        ActivityController<instarepost_1> controller = Robolectric.buildActivity(instarepost_1.class, shadowOf(main).getNextStartedActivity()).setup();
        settle(controller.get());
        return controller;
    }

    static void settle(instarepost_1 screen) throws Exception {
        // The progress dialog closes when a fetch ends; three more seconds of looper time then run
        // anything it posted with a delay.
        waitFor(() -> !screen.progressDialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void fetchesFromClipboardPasteTypedLinkAndReturn() throws Exception {
        clip(post("one", true));
        ActivityController<instarepost_1> controller = open();
        instarepost_1 screen = controller.get();
        // With og:video present, the media frame, the play icon and the caption card all show.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.framelayout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.playericon).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardviewtextview).getVisibility());
        assertEquals("Caf\u00e9 time", ((TextView) screen.findViewById(R.id.textview)).getText().toString());
        // The screen replaces the clip it read with empty text.
        assertEquals("", clipboard());
        waitFor(() -> server.requests.contains("/one.png"));

        EditText field = screen.findViewById(R.id.edittext);
        field.setText("");
        // The link sits among other words and carries a query, yet paste still fetches post two.
        clip("Look " + post("two", false) + "?igshid=x");
        screen.findViewById(R.id.paste).performClick();
        settle(screen);
        assertEquals(server.url("/two.png"), screen.imageUrl);
        // Post two has no og:video, so the play icon hides.
        assertEquals(View.GONE, screen.findViewById(R.id.playericon).getVisibility());

        field.setText(post("three", true));
        // IME_ACTION_GO on the field fetches the typed link.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        settle(screen);
        assertEquals(server.url("/three.mp4"), screen.videoUrl);

        controller.pause().stop();
        clip(post("four", false));
        // Coming back to the screen reads the clipboard again, which now holds post four.
        controller.restart().start().resume();
        settle(screen);
        assertEquals(server.url("/four.png"), screen.imageUrl);
    }

    @Test
    public void badInputToasts() throws Exception {
        // No clip is set before opening, so the screen starts with nothing fetched.
        instarepost_1 screen = open().get();
        clip("not a post");
        screen.findViewById(R.id.paste).performClick();
        // A clip that holds no post link only shows a toast.
        assertEquals("Sorry, try to copy share post from instagram and back.", ShadowToast.getTextOfLatestToast());

        EditText field = screen.findViewById(R.id.edittext);
        field.setText("   ");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("Incorrect URL. please try to type Correct URL", ShadowToast.getTextOfLatestToast());

        server.page("/instagram.com/p/empty/", "<html></html>");
        field.setText(server.url("/instagram.com/p/empty/"));
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        settle(screen);
        // A page without og tags loads but gives nothing, so the screen shows a toast and keeps
        // the media frame hidden.
        assertEquals("please try again!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.framelayout).getVisibility());
    }

    @Test
    public void saveQueuesTheVideoDownload() throws Exception {
        clip(post("one", true));
        instarepost_1 screen = open().get();
        screen.findViewById(R.id.save).performClick();
        assertEquals("Download started ...", ShadowToast.getTextOfLatestToast());
        DownloadManager manager = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        // The last queued download id belongs to this save's request.
        DownloadManager.Request request = shadowOf(manager).getRequest(MainActivity.downloads.get(MainActivity.downloads.size() - 1));
        assertEquals(server.url("/one.mp4"), shadowOf(request).getUri().toString());
        File saved = new File(shadowOf(request).getDestination().getPath());
        assertEquals(MainActivity.preferences.getString("pref_dir", ""), saved.getParent());
        // The name is digits and underscores followed by the link's own file name, here one.mp4.
        assertTrue(saved.getName().matches("[0-9_]+one\\.mp4"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveWithUsernameDrawsTheStripOntoTheImage() throws Exception {
        // A 100 by 200 all-blue PNG served as the post image.
        Bitmap photo = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.page("/one.png", png.toByteArray());
        MainActivity.preferences.edit().putBoolean("pref_usernamesaved", true).commit();
        clip(post("one", false));
        instarepost_1 screen = open().get();
        assertEquals("@someone", ((TextView) screen.findViewById(R.id.userprofilen)).getText().toString());
        // The screenframe shows once the username option is on.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.screenframe).getVisibility());
        waitFor(() -> server.requests.contains("/pic.png"));

        screen.findViewById(R.id.save).performClick();
        waitFor(() -> "Saved successful.".equals(ShadowToast.getTextOfLatestToast()));
        Bitmap saved = BitmapFactory.decodeFile(screen.savedFile.getPath());
        // The saved image keeps the photo's 200-pixel height.
        assertEquals(200, saved.getHeight());
        // Near the top, at (50, 10), the pixel is still the blue of the photo.
        assertTrue(Color.blue(saved.getPixel(50, 10)) > 200 && Color.red(saved.getPixel(50, 10)) < 60);
        // At (2, 197), three pixels above the bottom edge, red and green are both high, so
        // something light has been drawn over the blue there.
        assertTrue(Color.red(saved.getPixel(2, 197)) > 200 && Color.green(saved.getPixel(2, 197)) > 200);
    }

    @Test
    public void repostSharesANewTempFileToInstagram() throws Exception {
        // The image bytes are plain text; this test checks only the temp files and the share
        // intent.
        server.page("/one.png", "image bytes");
        clip(post("one", false));
        instarepost_1 screen = open().get();
        File folder = new File(Environment.getExternalStorageDirectory(), "Downloader");
        folder.mkdirs();
        File old = new File(folder, "tempfile@old.png");
        assertTrue(old.createNewFile());
        screen.findViewById(R.id.repost).performClick();
        // Repost finishes in the background, so the test polls for the started activity.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertFalse(old.exists());
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        assertEquals("image/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI comes from this app's FileProvider authority: the package name plus
        // ".provider".
        assertEquals("com.jalroren.downloader.provider", stream.getAuthority());
        // A new temp file with the same prefix takes the old one's place.
        assertTrue(screen.tempFile.exists() && screen.tempFile.getName().startsWith("tempfile@"));
    }

    @Test
    public void copyCaptionMenuAndHome() throws Exception {
        clip(post("one", false));
        instarepost_1 screen = open().get();
        screen.findViewById(R.id.copycaption).performClick();
        assertEquals("Caf\u00e9 time", clipboard());

        // Registers a launcher activity for the Instagram package, so that the package manager
        // returns a launch intent for it.
        ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(instagram);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(instagram, launcher);
        shadowOf(screen).clickMenuItem(R.id.go);
        // The go menu item started that activity.
        assertEquals(instagram, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Home finishes the screen.
        assertTrue(screen.isFinishing());
    }
}
