package co.valmera.app.ui.tutor.studentDetails.addparent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** The contact picker of the add-parent screen (extra PICK_PARENT); for now only its title. */
class AddParentFromContactsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        setTitle(R.string.web_contacts_title)
    }

    companion object {
        fun newIntent(context: Context, pickParent: Boolean): Intent =
            Intent(context, AddParentFromContactsActivity::class.java).putExtra("PICK_PARENT", pickParent)
    }
}
