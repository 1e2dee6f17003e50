/*
 * Bottom sheet that lists the strings passed to newInstance as one TextView each, inside a padded
 * vertical LinearLayout built in code.
 */
package co.valmera.app.ui.common.notifications.create

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The notes on how an SMS message is counted, one line each. */
class NotificationCountInfoSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Converts 16dp to pixels. For example, density 2.0 gives 32 px, and the fraction is
        // truncated.
        val padding = (resources.displayMetrics.density * 16).toInt()
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            // If the list is missing, there are no rows and only the padding shows.
            requireArguments().getStringArrayList(KEY_INFO).orEmpty().forEach { addView(TextView(context).apply { text = it }) }
        }
    }

    companion object {
        private const val KEY_INFO = "info_messages"

        fun newInstance(infoMessages: ArrayList<String>): NotificationCountInfoSheet =
            NotificationCountInfoSheet().apply { arguments = Bundle().apply { putStringArrayList(KEY_INFO, infoMessages) } }
    }
}
