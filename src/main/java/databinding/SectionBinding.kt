package databinding

import android.view.View
import android.widget.TextView
import co.valmera.app.R

/** View binding of section (hand-written), included in study_material: total, sort, tag filter. */
class SectionBinding(val root: View) {
    val banner: View = root.findViewById(R.id.banner)!!
    val tvTotal: TextView = root.findViewById(R.id.tvTotal)!!
    val llSortType: View = root.findViewById(R.id.llSortType)!!
    val llFilter: View = root.findViewById(R.id.llFilter)!!
    val ivFilter: View = root.findViewById(R.id.ivFilter)!!
}
