package resource

import co.valmera.app.ui.base.ResourceStatus

/** A value a view model publishes: its state, the data when there is some, and the failure. */
data class Resource<out T>(val status: ResourceStatus, val data: T?, val error: Throwable?)
