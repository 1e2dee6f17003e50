package co.valmera.app.grow

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit

/** The tutor's Grow videos screen reached from the drawer, and the screen a row of a built-in-code list opens. */
internal object GrowKit {

    fun openVideoGallery(): Activity {
        DrawerKit.signIn(DrawerKit.TUTOR)
        val home = DrawerKit.landOnHome()
        DrawerKit.tapOption(home, "Grow videos")
        return AppDriver.follow(AppDriver.nextStarted(home)!!)
    }

    /** Taps the row named [name] of the list [listId] once it is shown, and starts the screen it opens. */
    fun tapRow(screen: Activity, listId: Int, name: String): Activity {
        val list = screen.findViewById<LinearLayout>(listId)!!
        val row = { (0 until list.childCount).map { list.getChildAt(it) as TextView }.singleOrNull { it.text == name } }
        AppDriver.settle { row() != null }
        row()!!.performClick()
        return AppDriver.follow(AppDriver.nextStarted(screen)!!)
    }

    fun openTemplate(name: String) = tapRow(openVideoGallery(), R.id.grow_list, name)
}
