package bitrate

import android.app.Activity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import co.valmera.app.data.network.ApiService

/**
 * The live player's video-quality menu: one row per quality the player reported (the override that selects its video
 * track); a tap sets the player to that quality through the track selector and closes the menu. Built by [show]; the live
 * screen builds it empty (no player yet) when it opens.
 */
class BitratePopupMenu(private val apiService: ApiService? = null, private val onDismiss: () -> Unit = {}) {

    lateinit var popupWindow: PopupWindow
        private set

    fun show(activity: Activity, trackSelector: DefaultTrackSelector?, qualities: List<*>) {
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        qualities.filterIsInstance<TrackSelectionOverride>().forEach { quality ->
            list.addView(TextView(activity).apply {
                text = "${quality.mediaTrackGroup.getFormat(quality.trackIndices[0]).height}p"
                setPadding(24, 16, 24, 16)
                setOnClickListener {
                    trackSelector?.setParameters(trackSelector.buildUponParameters().setOverrideForType(quality))
                    popupWindow.dismiss()
                }
            })
        }
        popupWindow = PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popupWindow.setOnDismissListener { onDismiss() }
    }
}
