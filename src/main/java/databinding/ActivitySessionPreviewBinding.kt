/*
 * Looks up the live class preview screen: a CameraX PreviewView, camera and mic toggles with their
 * device spinners, a private chat switch with its texts, back and join, the app's
 * ProgressDotsView, and an included video disabled block. That include gets a TutorVideoDisabled
 * holder that searches from its own root. All lookups run once, in the constructor, which is
 * reached only through inflate.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.camera.view.PreviewView
import co.valmera.app.R
import co.valmera.app.utils.ProgressDotsView

/** View binding of activity_session_preview (hand-written): the live class preview's camera, mic and join. */
class ActivitySessionPreviewBinding private constructor(val root: View) {
    val previewView: PreviewView = root.findViewById(R.id.previewView)!!
    /**
     * btnCamera and btnMic are typed ImageView, so the XML must put an ImageView or a subclass
     * such as ImageButton at these ids.
     */
    val btnCamera: ImageView = root.findViewById(R.id.btnCamera)!!
    val btnMic: ImageView = root.findViewById(R.id.btnMic)!!
    val btnBack: View = root.findViewById(R.id.btnBack)!!
    val btnJoin: View = root.findViewById(R.id.btnJoin)!!
    val spinnerCamera: Spinner = root.findViewById(R.id.spinnerCamera)!!
    val spinnerMic: Spinner = root.findViewById(R.id.spinnerMic)!!
    /**
     * Typed CompoundButton, so any checkable toggle class in the XML satisfies the cast, and the
     * code can use isChecked and check listeners.
     */
    val switchPrivateChat: CompoundButton = root.findViewById(R.id.switchPrivateChat)!!
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)!!
    val tvCustomisations: TextView = root.findViewById(R.id.tvCustomisations)!!
    val tvPrivateChat: TextView = root.findViewById(R.id.tvPrivateChat)!!
    val tvPrivateChatDescription: TextView = root.findViewById(R.id.tvPrivateChatDescription)!!
    val progressDots: ProgressDotsView = root.findViewById(R.id.progressDots)!!
    val includeTutorVideoDisabledLayout = TutorVideoDisabled(root.findViewById(R.id.includeTutorVideoDisabledLayout)!!)

    /** The included layout_live_preview_video_disabled. */
    class TutorVideoDisabled(val root: View) {
        // Searched within the include only, so tutorImage and tutorVideoText resolve there even if
        // the same ids occur elsewhere in the screen.
        val tutorImage: ImageView = root.findViewById(R.id.tutorImage)!!
        val tutorVideoText: TextView = root.findViewById(R.id.tutorVideoText)!!
    }

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivitySessionPreviewBinding(inflater.inflate(R.layout.activity_session_preview, null, false))
    }
}
