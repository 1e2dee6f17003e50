package result

/** Outcome of a one-shot request: whether it succeeded and its payload. */
data class ApiResult<out T>(val isSuccess: Boolean, val data: T?)
