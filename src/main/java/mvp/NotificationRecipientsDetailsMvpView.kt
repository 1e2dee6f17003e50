package mvp

import co.valmera.app.data.model.grow.videos.TemplateForm
import co.valmera.app.data.model.notifications.NotificationRecipientsModel

/** The recipient list screen (notification recipients, or the batch/course picker of a video template). */
interface NotificationRecipientsDetailsMvpView {
    fun showRecipients(recipients: NotificationRecipientsModel, type: String)
    fun openVideoEditForm(form: TemplateForm?)
    fun showLoading()
    fun hideLoading()
    fun onError(message: String?)
}
