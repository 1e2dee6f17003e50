/*
 * Hands the ApplicationModule's objects out through typed getters. For reflective field injection
 * it also maps a requested class to the matching getter through provide. A null from provide makes
 * injectFields fail for that field.
 */
package components

import android.content.Context
import data.DataManager
import di.ViewModelFactory
import helper.NetworkHelper
import io.reactivex.disposables.CompositeDisposable
import modules.ApplicationModule
import prefs.PreferenceHelper
import schedulers.SchedulerProvider

/** The application graph (written by hand): hands the [ApplicationModule]'s objects out. */
class ApplicationComponent(private val module: ApplicationModule) {

    fun context(): Context = module.context()
    fun dataManager(): DataManager = module.dataManager()
    fun schedulerProvider(): SchedulerProvider = module.schedulerProvider()
    fun viewModelFactory(): ViewModelFactory = module.viewModelFactory()
    fun compositeDisposable(): CompositeDisposable = module.compositeDisposable()
    fun preferenceHelper(): PreferenceHelper = module.preferenceHelper()
    fun networkHelper(): NetworkHelper = module.networkHelper()

    /** The application-wide object of [type], or null when the graph has none. */
    internal fun provide(type: Class<*>): Any? = when (type) {
        // The match is on exact class identity. A field declared as a subtype or supertype of one
        // of these classes finds no binding here.
        Context::class.java -> context()
        DataManager::class.java -> dataManager()
        SchedulerProvider::class.java -> schedulerProvider()
        ViewModelFactory::class.java -> viewModelFactory()
        CompositeDisposable::class.java -> compositeDisposable()
        PreferenceHelper::class.java -> preferenceHelper()
        NetworkHelper::class.java -> networkHelper()
        // The other entries delegate to the module. This one builds a new NumberUtils for every
        // field that asks for it.
        utils.NumberUtils::class.java -> utils.NumberUtils()
        else -> null
    }
}
