/*
 * Fetches chat categories and submits the chosen ones through the data manager. The view shows
 * loading for each request, and loading is hidden when the request ends. Errors are only logged,
 * so the view gets no error callback.
 */
package chatoptions

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.Gson
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** [Presenter] over the server: categories in, the joined ones out (answer `message`, `data.deeplink`). */
class OptionsPresenter<V : OptionsView>(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : Presenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()
    private val selected = HashSet<Category>()

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        // Clearing disposes pending requests, so no success callback reaches the view after
        // detach.
        disposables.clear()
        view = null
    }

    override fun fetchCategories() = load(dataManager.fetchCategories()) { view?.onCategoryResponse(it) }

    override fun updateSelectedCategories(items: HashSet<Category>) {
        selected.clear()
        selected.addAll(items)
    }

    override fun submitCategories(items: HashSet<Category>) = load(dataManager.submitCategories(items)) { json ->
        val deeplink = json.getAsJsonObject("data")?.get("deeplink")?.let { Gson().fromJson(it, DeeplinkModel::class.java) }
        view?.showSuccessDialog(json.get("message")?.takeUnless { it.isJsonNull }?.asString, deeplink)
    }

    override fun getUserDetails(): UserBaseModel = dataManager.getCurrentUser()

    private fun <T : Any> load(call: Single<T>, onSuccess: (T) -> Unit) {
        view?.showLoading()
        // doFinally runs after success or error, so loading is hidden after either outcome.
        disposables.add(call.subscribeOn(scheduler.io()).observeOn(scheduler.ui()).doFinally { view?.hideLoading() }
            .subscribe({ onSuccess(it) }, { ActivityUtils.logException(it) }))
    }
}
