/*
 * Builds a JSON body from the recommendation's title, message, SMS choice and recipients, then
 * sends it for one course through the data layer. The call runs on the io scheduler and delivers
 * on the ui one. Success sends the attached view back; failure reports an error message.
 */
package recommendcourse

import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser
import co.valmera.app.data.network.retrofit.RetrofitException
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** Sends a course recommendation to the chosen users; the view goes back when it is sent, or shows the error. */
class RecommendCoursePresenter<V : RecommendCourseView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        view = null
    }

    fun recommendCourse(courseId: Int, title: String, message: String, sendSms: Boolean, recipients: ArrayList<RecommendUser>) {
        val body = JsonObject().apply {
            addProperty("title", title)
            addProperty("message", message)
            addProperty("sendSMS", sendSms)
            // Recipients go out as objects holding only each user's id, e.g. two users with ids 1
            // and 2 give [{"id":1},{"id":2}].
            add("recipients", JsonArray().apply { recipients.forEach { add(JsonObject().apply { addProperty("id", it.id) }) } })
        }
        disposables.add(dataManager.recommendCourse(courseId, body)
            .subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ view?.onNavigateBack() }, {
                // A RetrofitException gives the server's message; any other error gives its own
                // message, or an empty string when it has none.
                view?.onRecommendError((it as? RetrofitException)?.getErrorMessage() ?: it.message.orEmpty())
            }))
    }
}
