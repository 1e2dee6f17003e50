package announcement

/** The announcement preview as its presenter sees it. */
interface AnnouncementView {
    fun onAnnouncementDeleted()
    fun onAnnouncementEdited(message: String)
    fun hideLoading()
    fun onError(message: String?)
}
