/*
 * Every request goes through load. load puts the organisation id, plus any extra parameters, into
 * a Bundle and subscribes on the io scheduler, observing on ui. It runs the success handler only
 * while the view is attached and passes RetrofitException failures to handleError along with the
 * Bundle and an API name. retryApiCall reads that Bundle back to repeat the same call with the
 * same arguments.
 */
package feestructure

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.feemanagement.ezcredit.schemes.EzCreditSchemesActivity
import data.DataManager
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * [FeeStructurePresenter] over the server. The tax percent is the one of the fee settings last
 * loaded; the view hears [FeeStructureView.onTaxPercentLoaded] when a load changes it.
 */
class FeeStructurePresenterImpl<V : FeeStructureView>(
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), FeeStructurePresenter<V> {

    /**
     * The value is read from the data manager each time, not cached here.
     */
    override fun getTaxPercent(): Float? = dataManager.getTaxPercent()

    override fun getOrgId(): Int = dataManager.getOrgId()

    override fun fetchFeeSettings(orgId: Int) {
        // The tax percent is read before the request so it can be compared once settings arrive.
        // For example, 18.0 before and 18.0 after means no onTaxPercentLoaded call.
        val taxBefore = dataManager.getTaxPercent()
        load(dataManager.fetchFeeSettings(orgId), API_FEE_SETTINGS, orgId) {
            mvpView?.onFeeSettingsLoaded(it)
            if (dataManager.getTaxPercent() != taxBefore) mvpView?.onTaxPercentLoaded()
        }
    }

    override fun fetchBatches(orgId: Int) = load(dataManager.fetchBatches(orgId), API_BATCHES, orgId) { mvpView?.onBatchesLoaded(it) }

    override fun getBatchesText(batches: ArrayList<BatchBaseModel>): String = batches.joinToString(", ") { it.name }

    override fun openEzCreditDetails(a: Any?) {
        // Works only when the view is itself an Activity; otherwise nothing happens.
        val activity = mvpView as? Activity ?: return
        activity.startActivity(Intent(activity, EzCreditSchemesActivity::class.java))
    }

    override fun updateEzEmiAvailability(feeSettingsId: Int, flag: Int, orgId: Int) {
        val data = Bundle().apply {
            putInt(PARAM_SETTINGS_ID, feeSettingsId)
            putInt(PARAM_FLAG, flag)
        }
        // After a successful update, the settings are loaded again so the view shows the new
        // state.
        load(dataManager.updateEzEmiAvailability(feeSettingsId, flag, orgId), API_EZ_EMI, orgId, data) { fetchFeeSettings(orgId) }
    }

    override fun retryApiCall(data: Bundle?, apiName: String) {
        // Without a Bundle there is no organisation id, so nothing is retried.
        val orgId = data?.getInt(PARAM_ORG_ID) ?: return
        when (apiName) {
            API_FEE_SETTINGS -> fetchFeeSettings(orgId)
            API_BATCHES -> fetchBatches(orgId)
            // A missing key reads as 0.
            API_EZ_EMI -> updateEzEmiAvailability(data.getInt(PARAM_SETTINGS_ID), data.getInt(PARAM_FLAG), orgId)
        }
    }

    /**
     * A fresh Bundle is created on each call when none is given, so retry data never leaks between
     * calls.
     */
    private fun <T : Any> load(call: Single<T>, apiName: String, orgId: Int, data: Bundle = Bundle(), onSuccess: (T) -> Unit) {
        data.putInt(PARAM_ORG_ID, orgId)
        compositeDisposable.add(call.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe(
            { if (isViewAttached()) onSuccess(it) },
            { if (isViewAttached() && it is RetrofitException) handleError(it, data, apiName) }))
    }

    companion object {
        private const val API_FEE_SETTINGS = "API_FEE_SETTINGS"
        private const val API_BATCHES = "API_BATCHES"
        /**
         * This string is the API name passed to handleError and matched in retryApiCall.
         */
        private const val API_EZ_EMI = "API_EZ_EMI_AVAILABILITY"
        private const val PARAM_ORG_ID = "PARAM_ORG_ID"
        private const val PARAM_SETTINGS_ID = "PARAM_SETTINGS_ID"
        private const val PARAM_FLAG = "PARAM_FLAG"
    }
}
