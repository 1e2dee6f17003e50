package co.valmera.app.ui.base

/** State of a [resource.Resource]. */
enum class ResourceStatus { LOADING, SUCCESS, ERROR }
