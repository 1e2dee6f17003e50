package databinding

import android.view.View
import androidx.appcompat.widget.SearchView
import co.valmera.app.R

/** View binding of search (hand-written), included in study_material. */
class SearchBinding(val root: View) {
    val layoutSearch: View = root
    val searchView: SearchView = root.findViewById(R.id.searchView)!!
    val tvSearch: View = root.findViewById(R.id.tvSearch)!!
}
