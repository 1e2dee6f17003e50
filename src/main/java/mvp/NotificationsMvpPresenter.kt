/*
 * Declares what the compose-notification screen asks of its presenter: login and user lookups, SMS
 * counts for a text, the past-time check, sending or editing a notification given as JSON, and
 * permission arrays.
 */
package mvp

import co.valmera.app.data.model.base.UserBaseModel
import data.DataManager
import java.util.Calendar

/** Sends, schedules and edits the tutor's push notifications. */
interface NotificationsMvpPresenter<V : NotificationsMvpView> {
    fun onAttach(view: V)
    fun onDetach()
    fun isLoggedIn(): Boolean
    fun fetchSmsCount(text: String?, type: String)
    fun isPastTime(c: Calendar): Boolean
    fun createNotification(json: String)
    fun editNotification(json: String, id: String?)
    fun getPermissions(vararg permissions: String): Array<String>
    fun getLoggedInUser(): UserBaseModel
    fun getDataManager(): DataManager
}
