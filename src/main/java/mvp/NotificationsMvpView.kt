package mvp

import b6.BottomSheetListener

/** The compose-notification screen as its presenter sees it; it also takes the image-source sheet's taps. */
interface NotificationsMvpView : BottomSheetListener {
    fun onSuccess()
}
