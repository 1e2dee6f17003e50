/*
 * Offers four share choices in a bottom sheet and forwards a tap to the hosting activity through
 * ShareSheetListener. onAttach takes the listener from the context, and onCreateView builds one
 * row per choice. Each row dismisses the sheet before calling its action.
 */
package co.valmera.app.ui.tutor.grow.posters

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The poster's share choices: download, WhatsApp, Facebook or any app; the host activity carries them out. */
class DownloadAndShareBottomSheet : BottomSheetDialogFragment() {

    interface ShareSheetListener {
        fun downloadPoster()
        fun shareWhatsApp()
        fun shareFacebook()
        fun shareMore()
    }

    private var listener: ShareSheetListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement ShareSheetListener leaves the listener null, so taps then
        // only dismiss the sheet.
        listener = context as? ShareSheetListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        option(layout, R.id.grow_share_download, R.string.grow_download) { listener?.downloadPoster() }
        option(layout, R.id.grow_share_whatsapp, R.string.grow_whatsapp) { listener?.shareWhatsApp() }
        option(layout, R.id.grow_share_facebook, R.string.grow_facebook) { listener?.shareFacebook() }
        option(layout, R.id.grow_share_more, R.string.grow_more) { listener?.shareMore() }
        return layout
    }

    /**
     * Adds one padded text row with a fixed id and string. The action runs right after dismiss,
     * while the fragment still holds the listener.
     */
    private fun option(layout: LinearLayout, id: Int, text: Int, action: () -> Unit) {
        layout.addView(TextView(requireContext()).apply {
            this.id = id
            setText(text)
            setPadding(48, 32, 48, 32)
            setOnClickListener {
                dismiss()
                action()
            }
        })
    }

    /**
     * Shows the sheet through the activity's support fragment manager under the given tag.
     */
    fun showSheet(tag: String, activity: FragmentActivity) = show(activity.supportFragmentManager, tag)

    companion object {
        fun newInstance(): DownloadAndShareBottomSheet = DownloadAndShareBottomSheet()
    }
}
