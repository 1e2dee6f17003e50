package mvp

/** The fee record form, as its presenter reports to it. */
interface FeeRecordMvpView {
    fun showLoading()
    fun hideLoading()
    fun onEzCredStatusUpdated(adminId: Int)
}
