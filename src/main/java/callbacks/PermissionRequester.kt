package callbacks

import rebus.permissionutils.PermissionEnum

/** Turns manifest permission names into the permissions a page asks for. */
interface PermissionRequester {
    fun requestPermissions(vararg permissions: String): Array<PermissionEnum>
}
