package utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlHelper {

    /** Group 1 of the first match; "" when there is none. */
    public static String extractMatch(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * The string value of key in a page's data-config attribute text: JSON with its quotes
     * HTML-escaped and its slashes possibly escaped. "" when the key is absent or empty.
     */
    public static String extractValue(String config, String key) {
        String json = config.replace("&quot;", "\"");
        return extractMatch(json, "\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").replace("\\/", "/");
    }

    /** The image URL without a size suffix or query after its image extension. */
    public static String cleanImageUrl(String url) {
        return url.replaceFirst("(?i)(\\.(jpe?g|png|gif|webp))[:?].*$", "$1");
    }

    /** A new file name, no extension, from the current date and time to the millisecond. */
    public static String newFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
    }

    public static boolean isImage(String path) {
        return path.toLowerCase(Locale.US).matches(".*\\.(jpg|jpeg|png|gif|webp)");
    }

    public static boolean isVideo(String path) {
        return path.toLowerCase(Locale.US).matches(".*\\.(mp4|3gp|mkv|webm|mov)");
    }

    public static float pxToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /** The primary clip's first item as text; "" when the clipboard holds none. */
    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** Starts the package's app, or its store page when it is not installed. */
    public static void openApp(String packageName, Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openFile(String path, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri(path, activity), mimeType(path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    public static void shareFile(String path, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType(path));
        intent.putExtra(Intent.EXTRA_STREAM, fileUri(path, activity));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "Share"));
    }

    public static void scanMedia(File file, Activity activity) {
        MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, null, null);
    }

    private static Uri fileUri(String path, Activity activity) {
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
    }

    private static String mimeType(String path) {
        return isVideo(path) ? "video/*" : isImage(path) ? "image/*" : "*/*";
    }
}
