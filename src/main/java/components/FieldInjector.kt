package components

import javax.inject.Inject

/**
 * Sets every `@Inject` field of [target]'s class and of its superclasses up to the first Android
 * or Java class (so the base classes' `viewModelFactory` too) to the object [provide] returns for
 * the field's type. A field no provider knows is an error: the graph lacks a binding.
 */
internal fun injectFields(target: Any, provide: (Class<*>) -> Any?) {
    var type: Class<*>? = target.javaClass
    while (type != null && !type.name.startsWith("android") && !type.name.startsWith("java.")) {
        for (field in type.declaredFields) {
            if (!field.isAnnotationPresent(Inject::class.java)) continue
            val value = provide(field.type)
                ?: throw IllegalStateException("No binding for ${field.type.name} (${type.name}.${field.name})")
            field.isAccessible = true
            field.set(target, value)
        }
        type = type.superclass
    }
}
