package mvp

/** Lists the batches/courses to choose from, and makes a video template's form for the one picked. */
interface NotificationRecipientsDetailsMvpPresenter<V> {
    fun onAttach(view: V)
    fun onDetach()
    fun loadRecipients(type: String)
    fun createBroadcastTemplate(templateId: String, courseId: String?, batchId: String?)
}
