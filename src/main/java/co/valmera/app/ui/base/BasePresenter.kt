package co.valmera.app.ui.base

import android.app.Activity
import android.os.Bundle
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import com.google.android.material.snackbar.Snackbar
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import mvp.FeeRecordMvpPresenter
import schedulers.SchedulerProvider

/**
 * Base of the Java screen presenters: the attached view, the store, the schedulers and the calls
 * in flight. [handleError] shows a failed call's error and, where trying again may help, offers a
 * retry that runs [retryApiCall] with the call's saved arguments.
 */
open class BasePresenter<V>(
    val dataManager: DataManager,
    val schedulerProvider: SchedulerProvider,
    val compositeDisposable: CompositeDisposable
) {

    var mvpView: V? = null
        private set

    open fun onAttach(mvpView: V) {
        this.mvpView = mvpView
    }

    open fun onDetach() {
        compositeDisposable.clear()
        mvpView = null
    }

    fun isViewAttached(): Boolean = mvpView != null

    fun handleError(error: RetrofitException, data: Bundle?, apiName: String) {
        if (error.getResponseCode() == 401) return error.handleError()
        val activity = mvpView as? Activity ?: return
        val root = activity.findViewById<View>(android.R.id.content) ?: return
        val message = error.getErrorMessage() ?: activity.getString(R.string.error_loading_try_again)
        // No answer, or a fault of the server: the same call may succeed later.
        if (error.getResponseCode() == -1 || error.getResponseCode() >= 500) {
            Snackbar.make(root, message, Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry) { retry(data, apiName) }.show()
        } else {
            Snackbar.make(root, message, Snackbar.LENGTH_LONG).show()
        }
    }

    open fun retryApiCall(data: Bundle?, apiName: String) {}

    /** The fee record presenter names its retry retryEzCredUpdate; every other presenter's is [retryApiCall]. */
    private fun retry(data: Bundle?, apiName: String) {
        if (this is FeeRecordMvpPresenter<*> && data != null) retryEzCredUpdate(data, apiName) else retryApiCall(data, apiName)
    }
}
