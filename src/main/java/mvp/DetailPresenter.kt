package mvp

/** Deletes one of the tutor's notifications. */
interface DetailPresenter<V : NotificationDetailView> {
    fun onAttach(view: V)
    fun onDetach()
    fun deleteNotification(id: String)
}
