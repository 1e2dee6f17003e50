package viewmodels

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.ResourceStatus
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import resource.ApiError
import resource.Resource
import schedulers.SchedulerProvider

/**
 * Runs [call] off the main thread and publishes LOADING, then SUCCESS with [map] of the answer, or
 * ERROR with an [ApiError] (and [errorData]) to [target].
 */
fun <T : Any, R> CompositeDisposable.publish(
    target: MutableLiveData<Resource<R>>, call: Single<T>, scheduler: SchedulerProvider,
    errorData: R? = null, map: (T) -> R?
) {
    target.value = Resource(ResourceStatus.LOADING, null, null)
    add(call.subscribeOn(scheduler.io()).observeOn(scheduler.ui()).subscribe(
        { target.value = Resource(ResourceStatus.SUCCESS, map(it), null) },
        { target.value = Resource(ResourceStatus.ERROR, errorData, ApiError(it as? RetrofitException)) }
    ))
}

/** Runs [call] off the main thread and hands its answer to [onSuccess]; a failure is only logged. */
fun <T : Any> CompositeDisposable.fetch(call: Single<T>, scheduler: SchedulerProvider, onSuccess: (T) -> Unit) {
    add(call.subscribeOn(scheduler.io()).observeOn(scheduler.ui()).subscribe({ onSuccess(it) }, { helpers.ActivityUtils.logException(it) }))
}
