/*
 * Wraps DownloadManager in one call. It builds a request for the URL, sets its destination to a
 * local file URI, chooses notify-on-completion or hidden visibility from the flag, enqueues the
 * request and returns the id DownloadManager assigned.
 */
package utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;

public class DownloadStarter {

    /** Enqueues a DownloadManager request for url saved to filePath; returns the download id. */
    public static long start(Context context, String url, String filePath, boolean showNotification) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(Uri.fromFile(new File(filePath)));
        request.setNotificationVisibility(showNotification
                ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                : DownloadManager.Request.VISIBILITY_HIDDEN);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return manager.enqueue(request);
    }
}
