package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** View binding of activity_student_groups (hand-written): the toolbar over the group chats list (frameLayout). */
class ActivityStudentGroupsBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityStudentGroupsBinding(inflater.inflate(R.layout.activity_student_groups, null, false))
    }
}
