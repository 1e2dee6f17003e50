// Stand-in for CameraX lifecycle (androidx.camera:camera-lifecycle, not served here): the provider keeps the use
// cases bound to a lifecycle and the selector they were bound with; no camera device is opened.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    val boundUseCases = ArrayList<UseCase>()
    var boundSelector: CameraSelector? = null
        private set

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        boundSelector = selector
        boundUseCases.addAll(useCases)
        return object : Camera {}
    }

    fun unbindAll() {
        boundUseCases.clear()
        boundSelector = null
    }

    companion object {
        private val provider = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(provider)
    }
}
