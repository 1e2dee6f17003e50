package co.valmera.app.ui.common.utils.dialogs

/** The live-class message dialog: [CommonMessageDialog] under the name the live class uses. */
open class NewCommonMessageDialog : CommonMessageDialog() {

    companion object {
        fun newInstance(negativeText: String, positiveText: String, title: String, message: String?): NewCommonMessageDialog =
            NewCommonMessageDialog().apply { arguments = CommonMessageDialog.args(negativeText, positiveText, title, message) }
    }
}
