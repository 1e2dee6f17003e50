package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** View binding of activity_landing (hand-written): the landing screens to choose from and Done. */
class ActivityLandingBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val llLandingScreens: LinearLayout = root.findViewById(R.id.llLandingScreens)!!
    val btnDone: View = root.findViewById(R.id.btnDone)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityLandingBinding(inflater.inflate(R.layout.activity_landing, null, false))
    }
}
