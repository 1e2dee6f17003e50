package components

import modules.ActivityModule

/**
 * The graph of one activity (and its fragments): [inject] fills the target's `@Inject` fields,
 * including the base classes' `viewModelFactory`, from the [ActivityModule] first, then from
 * the application graph.
 */
class ActivityComponent(private val app: ApplicationComponent, private val module: ActivityModule) {

    fun inject(target: Any) = injectFields(target) { type -> module.provide(type, app) ?: app.provide(type) }
}
