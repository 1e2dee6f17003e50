/*
 * Builds each view model a screen asks for, passing in the shared data manager and scheduler
 * provider. Android's ViewModelProvider calls create once per owner, the first time a class is
 * requested; later requests reuse that instance.
 */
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

    /**
     * Branches match on exact class identity. A superclass, subclass or other unlisted class falls
     * to the exception at the end. Two classes with the same simple name, such as the two login
     * view models, still get separate branches.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val viewModel: ViewModel = when (modelClass) {
            login.LoginViewModel::class.java -> login.LoginViewModel(dataManager, schedulerProvider)
            viewmodel.LoginViewModel2::class.java -> viewmodel.LoginViewModel2(dataManager, schedulerProvider)
            viewmodel.SplashViewModel::class.java -> viewmodel.SplashViewModel(dataManager, schedulerProvider)
            viewmodel.SignUpViewModel::class.java -> viewmodel.SignUpViewModel(dataManager, schedulerProvider)
            viewmodels.MainViewModel::class.java -> viewmodels.MainViewModel(dataManager, schedulerProvider)
            feedback.FeedbackViewModel::class.java -> feedback.FeedbackViewModel(dataManager, schedulerProvider)
            co.valmera.app.ui.common.dynamiccard.bottomsheets.CategoriesViewModel::class.java ->
                co.valmera.app.ui.common.dynamiccard.bottomsheets.CategoriesViewModel(dataManager, schedulerProvider)
            viewmodel.PeerChallengeViewModel::class.java -> viewmodel.PeerChallengeViewModel(dataManager, schedulerProvider)
            h7.ImportTestViewModel::class.java -> h7.ImportTestViewModel(dataManager, schedulerProvider)
            viewmodel.CommonRechargeViewModel::class.java -> viewmodel.CommonRechargeViewModel(dataManager, schedulerProvider)
            resourcelist.ResourcesViewModel::class.java -> resourcelist.ResourcesViewModel(dataManager, schedulerProvider)
            contacts.ContactsViewModel::class.java -> contacts.ContactsViewModel(dataManager, schedulerProvider)
            viewmodel.NewFolderViewModel::class.java -> viewmodel.NewFolderViewModel(dataManager, schedulerProvider)
            address.AddressViewModel::class.java -> address.AddressViewModel(dataManager, schedulerProvider)
            viewmodel.PosterViewModel::class.java -> viewmodel.PosterViewModel(dataManager, schedulerProvider)
            k7.StudyMaterialViewModel::class.java -> k7.StudyMaterialViewModel(dataManager, schedulerProvider)
            viewmodel.GrowVideoViewModel::class.java -> viewmodel.GrowVideoViewModel(dataManager, schedulerProvider)
            viewmodel.LiveSessionViewModel::class.java -> viewmodel.LiveSessionViewModel(dataManager, schedulerProvider)
            // This one is built with no arguments, so it has no access to the data manager or the
            // schedulers.
            viewmodel.SessionPreviewViewModel::class.java -> viewmodel.SessionPreviewViewModel()
            else -> throw IllegalArgumentException("Unknown view model ${modelClass.name}")
        }
        // The matched branch made an instance of exactly modelClass, so this checked cast
        // succeeds; it only turns the value back into the caller's generic type T.
        return modelClass.cast(viewModel)!!
    }
}
