/*
 * Wraps the inflated activity_create_group tree and looks up sixteen views by id, once, when the
 * object is built. After that a screen reads them as plain fields. The only way in is inflate,
 * which inflates the layout detached and passes its root to the private constructor. The property
 * initializers then run from top to bottom, so the first missing id stops construction.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** View binding of activity_create_group (hand-written): a new group chat or a group's participants. */
class ActivityCreateGroupBinding private constructor(val root: View) {
    /**
     * Each lookup ends in !!, so an id that is absent from the layout makes construction throw. A
     * view whose class does not match the declared type, here Toolbar, fails Kotlin's cast with
     * ClassCastException.
     */
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val rvParticipants: RecyclerView = root.findViewById(R.id.rvParticipants)!!
    val etGroupName: EditText = root.findViewById(R.id.etGroupName)!!
    val ivGroupIcon: ImageView = root.findViewById(R.id.ivGroupIcon)!!
    val tvEdit: TextView = root.findViewById(R.id.tvEdit)!!
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)!!
    val tvAddParticipants: TextView = root.findViewById(R.id.tvAddParticipants)!!
    val tvParticipantsCount: TextView = root.findViewById(R.id.tvParticipantsCount)!!
    val btnDone: View = root.findViewById(R.id.btnDone)!!
    val layoutDone: View = root.findViewById(R.id.layoutDone)!!
    val llGroupName: View = root.findViewById(R.id.llGroupName)!!
    val llParticipantList: View = root.findViewById(R.id.llParticipantList)!!
    val llSearch: View = root.findViewById(R.id.llSearch)!!
    val llAddParticipants: View = root.findViewById(R.id.llAddParticipants)!!
    val llParticipants: View = root.findViewById(R.id.llParticipants)!!
    val llNoParticipants: View = root.findViewById(R.id.llNoParticipants)!!

    companion object {
        /**
         * Inflates with a null parent, so layout_ attributes on the XML root get no LayoutParams.
         * The root stays detached until the caller attaches it, for example as the content view.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityCreateGroupBinding(inflater.inflate(R.layout.activity_create_group, null, false))
    }
}
