/*
 * Inflates the language-change layout and binds its toolbar and the list of languages; a missing
 * id or a view of another type fails when the binding is built, not later.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** View binding of layout/activity_change_langauge (hand-written; the spelling is the layout's). */
class ActivityChangeLangaugeBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val rvLanguages: RecyclerView = root.findViewById(R.id.rvLanguages)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityChangeLangaugeBinding(inflater.inflate(R.layout.activity_change_langauge, null, false))
    }
}
