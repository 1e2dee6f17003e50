package storage

import android.os.Build

/** Which storage model the device runs: scoped storage from Android 10 (API 29), legacy before it. */
object StorageVersionCheck {
    fun isScopedStorage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun isLegacyStorage(): Boolean = !isScopedStorage()
}
