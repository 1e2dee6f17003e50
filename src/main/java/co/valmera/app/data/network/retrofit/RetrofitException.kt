package co.valmera.app.data.network.retrofit

import co.valmera.app.ValmeraApplication
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit

/** A server call that failed with an HTTP error response, or without reaching the server. */
class RetrofitException(
    message: String?,
    val url: String?,
    val response: Response<*>?,
    cause: Throwable?,
    val retrofit: Retrofit?
) : RuntimeException(message, cause) {

    private val errorBody: String? by lazy {
        try {
            response?.errorBody()?.string()
        } catch (e: Exception) {
            null
        }
    }

    /** The HTTP status code, or -1 when no response arrived. */
    fun getResponseCode(): Int = response?.code() ?: -1

    /** The message the server put in the error body, else this exception's message. */
    fun getErrorMessage(): String? {
        val fromBody = try {
            errorBody?.let { body ->
                val json = JSONObject(body)
                listOf("message", "errorMessage", "error").map { json.optString(it) }.firstOrNull { it.isNotEmpty() }
            }
        } catch (e: Exception) {
            null
        }
        return fromBody ?: message
    }

    /** On 401 the session has expired: the stored session is wiped and the app restarts at login. */
    fun handleError() {
        if (getResponseCode() == 401) ValmeraApplication.instance.signOut()
    }

    companion object {
        @JvmStatic
        fun httpError(url: String, response: Response<*>, retrofit: Retrofit?): RetrofitException =
            RetrofitException("${response.code()} ${response.message()}", url, response, null, retrofit)
    }
}
