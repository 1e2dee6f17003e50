package helper

import android.content.Context

/** The app's network helper, injected by the peer-challenge screen (no member is used yet). */
class NetworkHelper(context: Context)
