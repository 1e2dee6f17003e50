package co.valmera.app.ui.common.utils.dialogs

/** The portrait variant of [NewCommonMessageDialog] (same content, shown while the live class is in portrait). */
class NewCommonPortraitMessageDialog : NewCommonMessageDialog() {

    companion object {
        fun newInstance(negativeText: String, positiveText: String, title: String, message: String?): NewCommonPortraitMessageDialog =
            NewCommonPortraitMessageDialog().apply { arguments = CommonMessageDialog.args(negativeText, positiveText, title, message) }
    }
}
