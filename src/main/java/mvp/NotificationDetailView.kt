package mvp

/** The notification detail screen as its presenter sees it. */
interface NotificationDetailView {
    fun onEditError(i: Int)
    fun onDeleteError()
    fun onNotificationDeleted()
}
