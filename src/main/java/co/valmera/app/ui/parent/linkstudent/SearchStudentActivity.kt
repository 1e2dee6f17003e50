package co.valmera.app.ui.parent.linkstudent

import android.os.Bundle
import android.view.MenuItem
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** Where a parent finds a student to link (plain: its title; `param_can_go_back` shows the back arrow). */
class SearchStudentActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.drawer_search_student_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(intent.getBooleanExtra("param_can_go_back", false))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
