package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import co.valmera.app.R

/** View binding of activity_drawer_home (written by hand): the tutor and parent homes with their side drawer. */
class ActivityDrawerHomeBinding private constructor(val root: DrawerLayout) {

    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val drawer = DrawerBaseBinding.bind(root.findViewById<View>(R.id.drawerPanel)!!)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityDrawerHomeBinding(inflater.inflate(R.layout.activity_drawer_home, null, false) as DrawerLayout)
    }
}
