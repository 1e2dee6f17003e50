/*
 * Holds the app's shared objects as lazy properties, so each is built on first request and the
 * same instance is returned after that. The getters are the only way out. Building the view model
 * factory first builds the data manager, with one API service, and the scheduler provider.
 */
package modules

import android.content.Context
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.network.ApiService
import data.DataManager
import di.ViewModelFactory
import helper.NetworkHelper
import io.reactivex.disposables.CompositeDisposable
import prefs.PreferenceHelper
import schedulers.SchedulerProvider

/** Builds the application-wide objects, each once, except [compositeDisposable] (one per use). */
class ApplicationModule(private val app: ValmeraApplication) {

    private val dataManager by lazy { DataManager(app, ApiService.create()) }
    private val schedulerProvider by lazy { SchedulerProvider() }
    private val viewModelFactory by lazy { ViewModelFactory(dataManager, schedulerProvider) }
    private val preferenceHelper by lazy { PreferenceHelper(app) }
    private val networkHelper by lazy { NetworkHelper(app) }

    fun context(): Context = app
    fun dataManager(): DataManager = dataManager
    fun schedulerProvider(): SchedulerProvider = schedulerProvider
    fun viewModelFactory(): ViewModelFactory = viewModelFactory
    /**
     * Returns a new CompositeDisposable on each call, so each caller owns and clears its own.
     */
    fun compositeDisposable(): CompositeDisposable = CompositeDisposable()
    fun preferenceHelper(): PreferenceHelper = preferenceHelper
    fun networkHelper(): NetworkHelper = networkHelper
}
