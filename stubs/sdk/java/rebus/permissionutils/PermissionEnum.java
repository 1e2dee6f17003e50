// Stand-in for PermissionUtils' rebus.permissionutils.PermissionEnum (a library no registry here serves):
// the runtime permissions the app asks for, each with its manifest name.
package rebus.permissionutils;

public enum PermissionEnum {
    CAMERA("android.permission.CAMERA"),
    RECORD_AUDIO("android.permission.RECORD_AUDIO"),
    READ_CONTACTS("android.permission.READ_CONTACTS"),
    READ_EXTERNAL_STORAGE("android.permission.READ_EXTERNAL_STORAGE"),
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE");

    private final String permission;

    PermissionEnum(String permission) {
        this.permission = permission;
    }

    /** The constant for a manifest permission name, or null for one not listed. */
    public static PermissionEnum fromManifestPermission(String value) {
        for (PermissionEnum e : values()) {
            if (e.permission.equals(value)) return e;
        }
        return null;
    }

    @Override
    public String toString() {
        return permission;
    }
}
