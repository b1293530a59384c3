// Stand-in for the rebus permissionutils library, which no registry here serves. It asks through
// Activity.requestPermissions; the activity forwards the answer to handleResult.
package rebus.permissionutils;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Collects permissions and callbacks through chained setters, asks the system for the ungranted
 * ones, and keeps the request in a static field until the activity hands the answer to
 * handleResult, which sorts each permission into granted, denied or denied forever and may offer
 * to ask again; only one request can wait at a time, as a later ask replaces the pending one.
 */
public class PermissionManager {
    private static final int REQUEST_CODE = 41;
    // The request whose answer handleResult is waiting for
    private static PermissionManager pending;

    private final ArrayList<PermissionEnum> permissions = new ArrayList<>();
    private FullCallback callback;
    private boolean askAgain;
    private AskAgainCallback askAgainCallback;

    public static PermissionManager Builder() {
        return new PermissionManager();
    }

    public PermissionManager permission(PermissionEnum... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public PermissionManager callback(FullCallback callback) {
        this.callback = callback;
        return this;
    }

    public PermissionManager askAgain(boolean askAgain) {
        this.askAgain = askAgain;
        return this;
    }

    public PermissionManager askAgainCallback(AskAgainCallback askAgainCallback) {
        this.askAgainCallback = askAgainCallback;
        return this;
    }

    /**
     * Asks for the permissions not yet granted; with none left the callback answers at once.
     */
    public void ask(Activity activity) {
        ArrayList<String> missing = new ArrayList<>();
        for (PermissionEnum permission : permissions) {
            if (!PermissionUtils.isGranted(activity, permission)) {
                missing.add(permission.toString());
            }
        }
        if (missing.isEmpty()) {
            answer(new ArrayList<>(permissions), new ArrayList<PermissionEnum>(), new ArrayList<PermissionEnum>());
        } else {
            pending = this;
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public static void handleResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        final PermissionManager request = pending;
        if (request == null || requestCode != REQUEST_CODE) {
            return;
        }
        pending = null;
        final ArrayList<PermissionEnum> granted = new ArrayList<>();
        final ArrayList<PermissionEnum> denied = new ArrayList<>();
        final ArrayList<PermissionEnum> deniedForever = new ArrayList<>();
        for (PermissionEnum permission : request.permissions) {
            int index = Arrays.asList(permissions).indexOf(permission.toString());
            // one missing from the answer (granted before the ask, or the ask was interrupted)
            // counts as granted only if it is
            if (index < 0 ? PermissionUtils.isGranted(activity, permission) : grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else if (activity.shouldShowRequestPermissionRationale(permission.toString())) {
                denied.add(permission);
            } else {
                deniedForever.add(permission);
            }
        }
        if (request.askAgain && request.askAgainCallback != null && !denied.isEmpty()) {
            request.askAgainCallback.showRequestPermission(new AskAgainCallback.UserResponse() {
                @Override
                public void result(boolean askAgain) {
                    if (askAgain) {
                        request.ask(activity);
                    } else {
                        request.answer(granted, denied, deniedForever);
                    }
                }
            });
        } else {
            request.answer(granted, denied, deniedForever);
        }
    }

    private void answer(ArrayList<PermissionEnum> granted, ArrayList<PermissionEnum> denied, ArrayList<PermissionEnum> deniedForever) {
        if (callback != null) {
            callback.result(granted, denied, deniedForever, new ArrayList<>(permissions));
        }
    }
}
