package di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import data.DataManager
import schedulers.SchedulerProvider

/**
 * Creates the app's view models with their dependencies from the application graph. A view
 * model is added with one branch: `X::class.java -> X(dataManager, ...)`.
 */
class ViewModelFactory(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val viewModel: ViewModel = when (modelClass) {
            else -> throw IllegalArgumentException("Unknown view model ${modelClass.name}")
        }
        return modelClass.cast(viewModel)!!
    }
}
