/*
 * Resolves the recommend_course form once, from the parentless tree that inflate produces:
 * toolbar, recipients label and list, title and message fields, a count progress view, an SMS
 * switch and the recommend button. Each lookup is forced with !!, so a missing id throws in the
 * constructor.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.utils.CountProgressView

/** View binding of recommend_course (hand-written): recipients, title, message with its counter, SMS switch. */
class RecommendCourseBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val tvRecipients: TextView = root.findViewById(R.id.tvRecipients)!!
    val rvRecipients: RecyclerView = root.findViewById(R.id.rvRecipients)!!
    val etTitle: EditText = root.findViewById(R.id.etTitle)!!
    val etMessage: EditText = root.findViewById(R.id.etMessage)!!
    val progressCharCount: CountProgressView = root.findViewById(R.id.progressCharCount)!!
    /**
     * Typed as CompoundButton, so any checkable subclass, such as a Switch or CheckBox, fits this
     * id.
     */
    val sendSMS: CompoundButton = root.findViewById(R.id.sendSMS)!!
    val btnRecommend: Button = root.findViewById(R.id.btnRecommend)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = RecommendCourseBinding(inflater.inflate(R.layout.recommend_course, null, false))
    }
}
