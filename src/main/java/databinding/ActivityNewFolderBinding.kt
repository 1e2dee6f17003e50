/*
 * Looks up the new folder screen's toolbar, name field, tags label and the two tag containers in
 * activity_new_folder. inflate inflates it detached and hands the root to the private constructor.
 * The constructor resolves all five views at once and throws if any id is absent.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** View binding of activity_new_folder (hand-written): a folder's name and tags. */
class ActivityNewFolderBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val etFolderName: EditText = root.findViewById(R.id.etFolderName)!!
    val tvTags: TextView = root.findViewById(R.id.tvTags)!!
    val layoutTags: View = root.findViewById(R.id.layoutTags)!!
    val tagsSection: View = root.findViewById(R.id.tagsSection)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityNewFolderBinding(inflater.inflate(R.layout.activity_new_folder, null, false))
    }
}
