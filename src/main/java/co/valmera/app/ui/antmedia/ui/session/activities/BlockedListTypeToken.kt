package co.valmera.app.ui.antmedia.ui.session.activities

import com.google.gson.reflect.TypeToken

/** Gson type of the session store's "blocked" list. */
class BlockedListTypeToken : TypeToken<ArrayList<String>>()
