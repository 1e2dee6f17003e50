/*
 * Looks up the video playback screen's toolbar, media3 PlayerView, edit button and options area,
 * and wraps the four option includes in OptionItem holders. Lookups happen once, in the
 * constructor, which only inflate calls.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.media3.ui.PlayerView
import co.valmera.app.R

/** View binding of activity_grow_video_play (written by hand). */
class ActivityGrowVideoPlayBinding private constructor(val root: View) {

    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val playerView: PlayerView = root.findViewById(R.id.playerView)!!
    val editButton: View = root.findViewById(R.id.editButton)!!
    val optionsLayout: View = root.findViewById(R.id.optionsLayout)!!
    /**
     * Each OptionItem keeps only its include's root. All four reuse one item layout, so their
     * children share ids, and a caller must search from the chosen item's root to reach that
     * item's text or icon.
     */
    val whatsappShare = OptionItem(root.findViewById(R.id.whatsappShare)!!)
    val share = OptionItem(root.findViewById(R.id.share)!!)
    val download = OptionItem(root.findViewById(R.id.download)!!)
    val delete = OptionItem(root.findViewById(R.id.delete)!!)

    /** An included item_video_option (holds `item_text` and `icon`). */
    class OptionItem(val root: View)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityGrowVideoPlayBinding(inflater.inflate(R.layout.activity_grow_video_play, null, false))
    }
}
