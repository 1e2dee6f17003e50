/*
 * Shows a centred "last logged in with" line built from the data manager's stored identifiers, and
 * lets the pager host show or hide it. The requested visibility is kept, so a call made before the
 * view exists takes effect when initViews runs.
 */
package co.valmera.app.ui.common.loginV2

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.base.BaseFragment

/** Page 0 of the login pager: the mobile number or e-mail the user last logged in with. */
class LastLoginDetailsFragment : BaseFragment() {

    /** Implemented by the pager's host. */
    interface LastLoginListener

    /**
     * Kept across calls so that initViews can apply a visibility that was set while the view was
     * null.
     */
    private var detailsVisible = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { gravity = Gravity.CENTER }

    override fun initViews(view: View) = setDetailsVisible(detailsVisible)

    fun setDetailsVisible(visible: Boolean) {
        detailsVisible = visible
        val text = view as? TextView ?: return
        val session = ValmeraApplication.instance.getDataManager()
        // The primary identifier is used unless it is null or empty, and then the secondary one is
        // used. If both are empty, the text is null and the page stays blank.
        val identifier = session.getPrimaryIdentifier()?.takeIf { it.isNotEmpty() } ?: session.getSecondaryIdentifier()
        text.text = identifier?.takeIf { it.isNotEmpty() }?.let { getString(R.string.last_logged_in_with, it) }
        // INVISIBLE keeps the line's space in the layout, so the page does not shift when it is
        // toggled.
        text.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
}
