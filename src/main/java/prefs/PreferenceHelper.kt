package prefs

import android.content.Context

/** The app's preferences helper, injected by the peer-challenge screen (no member is used yet). */
class PreferenceHelper(context: Context)
