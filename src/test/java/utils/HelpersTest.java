/*
 * Robolectric unit tests of the utils helpers: StringHelper's cleanUrl and parsePlaylist,
 * UrlHelper's extractValue and cleanImageUrl, and PermissionRequester's request, deny and grant
 * flow, with a counter as the task it runs.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The helper rules that no job test reaches. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void cleanUrlDropsQueriesAndKeepsWords() {
        // Blank and null input both give the empty string.
        assertEquals("", StringHelper.cleanUrl("   "));
        assertEquals("", StringHelper.cleanUrl(null));
        // Trims the ends and drops only the URL's query, keeping the words around it, even "now?"
        // with its trailing "?".
        assertEquals("Look https://x.com/a/status/1 now?", StringHelper.cleanUrl(" Look https://x.com/a/status/1?s=20&t=x now? "));
    }

    @Test
    public void parsePlaylistSkipsTagsAndBlankLines() {
        // Lines are trimmed; "#" tags and blank lines are skipped; relative entries are left
        // unresolved.
        assertEquals(Arrays.asList("/seg/1.ts", "https://h/2.ts"),
                StringHelper.parsePlaylist("#EXTM3U\n#EXTINF:3.0,\n /seg/1.ts \n\n  \n#EXTINF:3.0,\nhttps://h/2.ts\n#EXT-X-ENDLIST"));
    }

    @Test
    public void extractValueReadsEscapedConfig() {
        // Three keys: one present with a value, one present but empty, and "player_url", which is
        // absent.
        String config = "{&quot;vmap_url&quot;:&quot;&quot;,&quot;video_url&quot;:&quot;https:\\/\\/v.host\\/a\\/b.mp4&quot;}";
        assertEquals("https://v.host/a/b.mp4", UrlHelper.extractValue(config, "video_url"));
        assertEquals("", UrlHelper.extractValue(config, "vmap_url"));
        // An absent key gives "", the same as an empty value, so callers cannot tell the two
        // apart.
        assertEquals("", UrlHelper.extractValue(config, "player_url"));
    }

    @Test
    public void cleanImageUrlDropsSizeSuffixAndQuery() {
        assertEquals("https://h/media/a.jpg", UrlHelper.cleanImageUrl("https://h/media/a.jpg:large"));
        assertEquals("https://h/media/a.png", UrlHelper.cleanImageUrl("https://h/media/a.png?name=small"));
        // A query on a non-image URL, such as "?tag=12" on an mp4, is kept.
        assertEquals("https://h/v.mp4?tag=12", UrlHelper.cleanImageUrl("https://h/v.mp4?tag=12"));
    }

    @Test
    public void permissionRequesterAsksFirstAndRunsOnlyWhenGranted() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AtomicInteger runs = new AtomicInteger();
        // 7 is the request code that must come back in the system request.
        PermissionRequester requester = new PermissionRequester(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, runs::incrementAndGet, 7);
        requester.request(activity);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Not yet granted, so request only asks and does not run the task.
        assertEquals(0, runs.get());
        requester.onPermissionDenied(activity);
        assertEquals(0, runs.get());
        // A denial shows a non-empty toast and still does not run the task.
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
        requester.onPermissionGranted(activity);
        // The grant callback runs the task once.
        assertEquals(1, runs.get());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        requester.request(activity);
        // Once the permission is granted, request runs the task directly.
        assertEquals(2, runs.get());
        // The same request object as before, so no new permission request was made.
        assertTrue(shadowOf(activity).getLastRequestedPermission() == asked);
    }
}
