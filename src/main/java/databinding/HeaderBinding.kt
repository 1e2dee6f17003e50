package databinding

import android.view.View
import android.widget.TextView
import co.valmera.app.R

/** View binding of header (hand-written), included in study_material: who sees the files, and add. */
class HeaderBinding(val root: View) {
    val llAdd: View = root.findViewById(R.id.llAdd)!!
    val tvHeaderInfo: TextView = root.findViewById(R.id.tvHeaderInfo)!!
}
