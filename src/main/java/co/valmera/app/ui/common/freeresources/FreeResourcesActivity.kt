/*
 * Hosts a StudyMaterialFragment, created with filtering on, in the shared study material layout,
 * and acts as its listener. When the fragment reports a filter change, the action bar subtitle
 * shows or clears the filter note. When it reports that its views are set up, the activity finds
 * it in the container and tells it to load, so loading waits for that signal.
 */
package co.valmera.app.ui.common.freeresources

import android.content.Context
import android.content.Intent
import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialFragment

/** The free study material screen (extras PARAM_TAB_NAME, PARAM_VIDEO_ID): the free study material list. */
class FreeResourcesActivity : BaseActivity(), StudyMaterialFragment.Listener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_study_material_host)
        setTitle(R.string.home_free_resources)
        // On recreation the restored fragment is kept; replacing it would start a fresh list.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.studyMaterialContainer, StudyMaterialFragment.newInstanceWithFilter(true))
                .commit()
        }
    }

    // StudyMaterialFragment.Listener

    override fun onFilterApplied(isApplied: Boolean) {
        // A null subtitle removes the note.
        supportActionBar?.subtitle = if (isApplied) getString(R.string.resources_filter_applied) else null
    }

    /**
     * Every action is allowed on this screen.
     */
    override fun isActionAllowed(): Boolean = true

    /** The list loads once its views are set up. */
    override fun onViewSetup() {
        (supportFragmentManager.findFragmentById(R.id.studyMaterialContainer) as? StudyMaterialFragment)?.loadData()
    }

    companion object {
        /**
         * Puts the tab name and video id into the extras; either may be null.
         */
        fun start(context: Context, tabName: String?, videoId: String?) {
            context.startActivity(
                Intent(context, FreeResourcesActivity::class.java)
                    .putExtra("PARAM_TAB_NAME", tabName)
                    .putExtra("PARAM_VIDEO_ID", videoId)
            )
        }
    }
}
