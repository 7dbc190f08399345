package utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runs an action once the permissions are granted. When one is missing, request asks for them
 * with the request code, and the screen's onRequestPermissionsResult then calls
 * onPermissionGranted or onPermissionDenied.
 */
public class PermissionRequester {
    private final String[] permissions;
    private final Runnable action;
    private final int requestCode;

    public PermissionRequester(String[] permissions, Runnable action, int requestCode) {
        this.permissions = permissions;
        this.action = action;
        this.requestCode = requestCode;
    }

    public void request(Activity activity) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        action.run();
    }

    public void onPermissionGranted(Activity activity) {
        action.run();
    }

    public void onPermissionDenied(Activity activity) {
        Toast.makeText(activity, "Storage permission is needed to save files.", Toast.LENGTH_LONG).show();
    }
}
