// Stand-in for the rebus permissionutils library.
package rebus.permissionutils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {
    /**
     * True only when every given permission is granted.
     */
    public static boolean isGranted(Context context, PermissionEnum... permissions) {
        for (PermissionEnum permission : permissions) {
            if (context.checkSelfPermission(permission.toString()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
