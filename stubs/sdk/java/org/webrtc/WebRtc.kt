// Stand-in for WebRTC's Android renderer classes (org.webrtc, shipped inside the 100ms SDK, not served here): a
// SurfaceViewRenderer is a plain SurfaceView that keeps its scaling and mirroring; no frame is ever drawn.
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

interface VideoSink

interface EglBase {
    interface Context
}

class RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }
}

class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs), VideoSink {

    var scalingType: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
        private set
    var isMirrored = false
        private set
    var isInitialised = false
        private set

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        isInitialised = true
    }

    fun setScalingType(type: RendererCommon.ScalingType) {
        scalingType = type
    }

    fun setMirror(mirror: Boolean) {
        isMirrored = mirror
    }

    fun release() {
        isInitialised = false
    }
}
