/*
 * Sets up the tutor's home screen on top of the drawer base. It binds the layout, installs the
 * toolbar as the action bar, sets the title, and hands the drawer binding to DrawerBaseActivity
 * before setupDrawer wires the root and toolbar.
 */
package co.valmera.app.ui.tutor.home

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ui.common.drawer.DrawerBaseActivity
import databinding.ActivityDrawerHomeBinding
import viewmodels.MainViewModel

/** The tutor's home (plain for now: its title and the side drawer). */
class HomeActivity : DrawerBaseActivity() {

    private lateinit var binding: ActivityDrawerHomeBinding
    private lateinit var viewModel: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel is created first so getViewModel can answer; reading it before onCreate
        // throws, because it is lateinit.
        viewModel = ViewModelProvider(this, viewModelFactory)[MainViewModel::class.java]
        binding = ActivityDrawerHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The toolbar must become the action bar before setTitle, so the title appears on it.
        setSupportActionBar(binding.toolbar)
        setTitle(R.string.tutor_home_title)
        // The drawer binding is handed over before setupDrawer runs on the root and toolbar.
        setDrawerBinding(binding.drawer)
        setupDrawer(binding.root, binding.toolbar)
    }

    override fun getViewModel(): MainViewModel = viewModel
}
