package co.valmera.app.store

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.AppDriver
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.login.LoginKit.app
import com.google.gson.Gson
import helpers.DeeplinkNavigator

/** Shared steps of the store tests: the screens the served entry points open, and taps inside dialogs. */
internal object StoreKit {

    /** The screen the student home card with [screen] opens, as the home's cards hand their deeplink on. */
    fun cardIntent(screen: String): Intent {
        val cards = app.getDataManager().fetchCards("home").blockingGet().data!!
        val deeplink = cards.asJsonArray.map { it.asJsonObject }.single { it.getAsJsonObject("deeplink")?.get("screen")?.asString == screen }
        return DeeplinkNavigator.buildIntent(app, Gson().fromJson(deeplink.get("deeplink"), DeeplinkModel::class.java))!!
    }

    fun <T : Activity> open(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        return (AppDriver.follow(intent) as T).also { AppDriver.settle(300) }
    }

    /** The view under [root] showing [text], tapped. */
    fun tap(root: View, text: String) = find(root, text)!!.performClick()

    fun tap(dialog: Dialog, text: String) = tap(dialog.window!!.decorView, text)

    private fun find(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }
}
