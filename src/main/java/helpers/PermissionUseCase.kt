package helpers

/**
 * A request for [permissions] made for one purpose; BaseActivity.askPermission asks for them and
 * reports the use case back through onPermissionResult, [isGranted] then telling the answer.
 */
sealed class PermissionUseCase(val requestCode: Int, val permissions: Array<String>) {
    private var granted = false

    fun isGranted(): Boolean = granted

    fun setGranted(granted: Boolean) {
        this.granted = granted
    }

    class CameraPermissionUseCase(requestCode: Int, permissions: Array<String>) : PermissionUseCase(requestCode, permissions)
    class StoragePermissionUseCase(requestCode: Int, permissions: Array<String>) : PermissionUseCase(requestCode, permissions)
    class MicrophonePermissionUseCase(requestCode: Int, permissions: Array<String>) : PermissionUseCase(requestCode, permissions)
    class Request(requestCode: Int, permissions: Array<String>) : PermissionUseCase(requestCode, permissions)
}
