/*
 * Builds the update service's graph. The Builder collects a UtmModule and the application graph,
 * and build checks that both are set. inject then fills the target's @Inject fields from the
 * module first and falls back to the application graph.
 */
package components

import modules.UtmModule

/** The graph of the UTM update service: its [UtmModule] over the application graph. */
class AppComponent private constructor(private val utmModule: UtmModule, private val app: ApplicationComponent) {

    fun inject(service: Any) = injectFields(service) { type -> utmModule.provide(type, app) ?: app.provide(type) }

    class Builder {
        private var utmModule: UtmModule? = null
        private var applicationComponent: ApplicationComponent? = null

        fun utmModule(module: UtmModule): Builder = apply { utmModule = module }

        fun applicationComponent(component: ApplicationComponent): Builder = apply { applicationComponent = component }

        /**
         * Throws IllegalStateException naming the missing piece when either setter was not called
         * before build. No half-built graph is ever returned.
         */
        fun build(): AppComponent = AppComponent(
            checkNotNull(utmModule) { "utmModule not set" },
            checkNotNull(applicationComponent) { "applicationComponent not set" }
        )
    }

    companion object {
        fun builder(): Builder = Builder()
    }
}
