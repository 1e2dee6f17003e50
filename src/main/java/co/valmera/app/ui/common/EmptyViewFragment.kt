package co.valmera.app.ui.common

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment

/**
 * A home page with nothing to show yet: an empty-state text. The home pages extend it: a [loadData]
 * asked before the page has its view runs [load] once the view exists.
 */
open class EmptyViewFragment : BaseFragment() {

    private var loadRequested = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(context).apply {
            setText(R.string.home_empty_page)
            gravity = Gravity.CENTER
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (loadRequested) load()
    }

    final override fun loadData() {
        loadRequested = true
        if (view != null) load()
    }

    /** Loads the page's content; the page then counts as loaded. */
    protected open fun load() = setDataLoaded(true)
}
