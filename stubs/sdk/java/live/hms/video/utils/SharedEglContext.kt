// Stand-in for the 100ms Android SDK's shared EGL context (live.hms:android-sdk, not served here): there is no GL
// context to share, so renderers are initialised with none.
package live.hms.video.utils

import org.webrtc.EglBase

object SharedEglContext {
    @JvmStatic
    fun getContext(): EglBase.Context? = null
}
