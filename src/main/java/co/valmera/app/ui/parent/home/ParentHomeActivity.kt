package co.valmera.app.ui.parent.home

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/** The parent's home (plain for now: its title). */
class ParentHomeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.parent_home_title)
    }
}
