/*
 * Sends an add or an update of a student's parent to the data layer and reports the outcome to the
 * attached view. Both actions go through one save path that subscribes on the io scheduler and
 * delivers on the ui one. The view is read twice: when the call is built, for its country code
 * (null with no view attached), and again when the result arrives.
 */
package parent

import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/** [MvpPresenter] over the server: the parent is sent with the view's country code; a refusal shows the server's message. */
class AddEditParentPresenter<V : AddEditParentView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) : MvpPresenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        view = null
    }

    override fun getOrganizationDetails(): OrganizationDetails? = dataManager.getOrganizationDetails()

    override fun addParent(name: String, mobile: String, email: String, studentId: Int) =
        save(dataManager.addParent(studentId, name, mobile, email, view?.getCountryIso()))

    override fun updateParent(name: String, mobile: String, email: String, parentId: Int, type: Int) =
        save(dataManager.updateParent(parentId, type, name, mobile, email, view?.getCountryIso()))

    private fun <T : Any> save(call: Single<T>) {
        disposables.add(call.subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ view?.onParentSaved() }, {
                // A RetrofitException shows the server's message. Any other error is only logged,
                // so the view hears nothing about it.
                if (it is RetrofitException) view?.showMessage(it.getErrorMessage()) else ActivityUtils.logException(it)
            }))
    }
}
