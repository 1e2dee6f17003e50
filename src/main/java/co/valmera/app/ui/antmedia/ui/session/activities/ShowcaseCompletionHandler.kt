package co.valmera.app.ui.antmedia.ui.session.activities

import me.toptas.fancyshowcase.listener.DismissListener

/** The dismiss listener of each step of the live class's showcase tutorial; a step needs nothing more when it closes. */
class ShowcaseCompletionHandler : DismissListener {
    override fun onDismiss(id: String?) {}
    override fun onSkipped(id: String?) {}
}
