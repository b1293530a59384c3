// Stand-in for the rebus permissionutils library, which no registry here serves: the permissions
// the app asks for, with their manifest names.
package rebus.permissionutils;

import android.Manifest;

public enum PermissionEnum {
    READ_CONTACTS(Manifest.permission.READ_CONTACTS),
    READ_SMS(Manifest.permission.READ_SMS),
    SEND_SMS(Manifest.permission.SEND_SMS),
    READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE);

    private final String permission;

    PermissionEnum(String permission) {
        this.permission = permission;
    }

    @Override
    public String toString() {
        return permission;
    }
}
