/*
 * The recharge presenter, built on the data manager. Each fetch or recharge runs its server call
 * on the io scheduler and delivers the result to the attached view on the ui scheduler. Every
 * subscription is kept in one composite, so onDetach can drop pending results. The organisation,
 * user and role checks read stored values synchronously.
 */
package smsrechargemvp

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.AppConstants
import data.DataManager
import extensions.isFlagOn
import helpers.ActivityUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * [Presenter] over the server. Only tutors recharge. International organisations recharge through
 * help and support, since the in-app checkout charges in rupees.
 */
class RechargePresenter<V : RechargeView>(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : Presenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    override fun onAttach(view: V) {
        this.view = view
    }

    override fun onDetach() {
        // Clearing disposes the pending calls but leaves the composite usable, so the presenter
        // can be attached again.
        disposables.clear()
        view = null
    }

    override fun shouldRedirectToHelpAndSupport(): Boolean = getOrganizationDetails()?.isInternational.isFlagOn()

    override fun getOrganizationDetails(): OrganizationDetails? = dataManager.getOrganizationDetails()

    override fun getLoggedInUser(): UserBaseModel = dataManager.getCurrentUser()

    /**
     * Only the tutor role value passes; any other role does not.
     */
    override fun hasRechargePermission(): Boolean = dataManager.getCurrentUserType() == AppConstants.UserRole.TUTOR.value

    override fun fetchSmsDetails() = load(dataManager.fetchSmsDetails()) { view?.showSmsDetails(it) }

    override fun fetchLiveDetails() = load(dataManager.fetchLiveDetails()) { view?.showLiveDetails(it) }

    override fun rechargeSms(paymentId: String, amountPaise: Long, count: Long) =
        load(dataManager.rechargeSms(paymentId, amountPaise, count)) { view?.onSmsRechargeSuccess() }

    override fun rechargeLive(paymentId: String, amountPaise: Long, count: Long) =
        load(dataManager.rechargeLive(paymentId, amountPaise, count)) { view?.onLiveRechargeSuccess() }

    private fun <T : Any> load(call: Single<T>, onSuccess: (T) -> Unit) {
        disposables.add(call.subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ onSuccess(it) }, {
                ActivityUtils.logException(it)
                // Only a RetrofitException supplies a message, so other errors reach the view as
                // null. After detach the view is null and nothing is shown.
                view?.onError((it as? RetrofitException)?.getErrorMessage())
            }))
    }
}
