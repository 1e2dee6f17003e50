/*
 * Holds the category fetch result in live data that CategoriesBottomSheet observes.
 * fetchCategories hands the data manager's request, that live data and the schedulers to publish.
 * onCleared disposes whatever is still pending.
 */
package co.valmera.app.ui.common.dynamiccard.bottomsheets

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import resource.Resource
import schedulers.SchedulerProvider
import viewmodels.publish

/** The chat categories [CategoriesBottomSheet] offers. */
class CategoriesViewModel(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : ViewModel() {

    private val disposables = CompositeDisposable()
    private val categories = MutableLiveData<Resource<CategoryResponseModel.CategoryResponse?>>()

    /**
     * Exposed read-only so that only this view model posts values.
     */
    fun getCategoriesLiveData(): LiveData<Resource<CategoryResponseModel.CategoryResponse?>> = categories

    /**
     * The mapping `{ it }` passes the response through unchanged.
     */
    fun fetchCategories() = disposables.publish(categories, dataManager.fetchCategories(), scheduler) { it }

    override fun onCleared() = disposables.clear()
}
