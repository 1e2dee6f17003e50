/*
 * Reports whether the active network is connected; a missing connectivity service or no active
 * network both give false.
 */
package network

import android.content.Context
import android.net.ConnectivityManager

/** Network state checks. */
object NetworkUtils {

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true
}
