/*
 * Shows the contacts that failed to be added. A missing list extra becomes an empty list, and each
 * row shows the item's toString() through a plain ArrayAdapter. The header and footer text come
 * straight from their string extras.
 */
package co.valmera.app.ui.tutor.batchdetails.students.bau

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.ui.base.BaseActivity

/** The contacts that could not be added, each with its reason (extra_param_error_list), under extra_param_header, above extra_param_footer. */
class StudentErrorListInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_error_list)
        setTitle(R.string.students_not_added_title)
        val errors = intent.getParcelableArrayListExtra<ContactErrorModel>("extra_param_error_list") ?: arrayListOf()
        requireViewById<TextView>(R.id.tvErrorHeader).text = intent.getStringExtra("extra_param_header")
        // The adapter shows the list it is given, so rows keep the order in which the sender put
        // the items.
        requireViewById<ListView>(R.id.lvErrors).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, errors)
        requireViewById<TextView>(R.id.tvErrorFooter).text = intent.getStringExtra("extra_param_footer")
    }
}
