/*
 * start packs the folder name, id, batch, co-owner settings, free-resource flag, source, tags and
 * filter visibility into extras. onCreate reads these back and builds a StudyMaterialFragment or a
 * ResourcesFragment from the same five values, chosen by the source. The activity is the listener
 * for both fragments. Filter reports from either one, including ResourcesFragment's
 * setFilterApplied, set or clear the action bar subtitle. The setup and ready signals make the
 * activity find the fragment in the container and call its load method. Each lookup is a typed
 * cast, so only the matching fragment loads. isActionAllowed and isBatchOwner both return true.
 */
package co.valmera.app.ui.common.freeresources.multilevelFolderDetails

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialFragment
import co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment

/**
 * A folder's content, titled with the folder's name. Opened from the study material list, it lists
 * the folder's sub-folders and attachments; from a batch's resources, the folder's resources.
 */
class MultilevelFolderDetailsActivity : BaseActivity(), StudyMaterialFragment.Listener, ResourcesFragment.Listener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_study_material_host)
        title = intent.getStringExtra("PARAM_FOLDER_NAME")
        // On recreation the fragment manager restores the fragment; the code below only builds the
        // first one.
        if (savedInstanceState != null) return
        val batch = intent.getParcelableExtra<BatchBaseModel>("PARAM_BATCH_DETAILS")
        val coownerSettings = intent.getParcelableExtra<BatchCoownerSettings>("PARAM_CO_OWNER_SETTINGS")
        // Absent extras default to a free resource, folder id 0 and a visible filter.
        val isFreeResource = intent.getBooleanExtra("PARAM_FREE_RESOURCE", true)
        val folderId = intent.getIntExtra("PARAM_ID", 0)
        val isFilterVisible = intent.getBooleanExtra("PARAM_FILTER_VISIBLE", true)
        // A missing or unknown source returns early and leaves the container empty.
        val content = when (intent.getStringExtra("PARAM_SOURCE")) {
            "StudyMaterialFragment" -> StudyMaterialFragment.newInstance(batch, coownerSettings, isFreeResource, folderId, isFilterVisible)
            "ResourcesFragment" -> ResourcesFragment.newInstance(batch, coownerSettings, isFreeResource, folderId, isFilterVisible)
            else -> return
        }
        // replace puts the one fragment into the container.
        supportFragmentManager.beginTransaction().replace(R.id.studyMaterialContainer, content).commit()
    }

    // StudyMaterialFragment.Listener

    override fun onFilterApplied(isApplied: Boolean) {
        supportActionBar?.subtitle = if (isApplied) getString(R.string.resources_filter_applied) else null
    }

    /**
     * Every action is allowed here.
     */
    override fun isActionAllowed(): Boolean = true

    /**
     * Loading waits until the study material fragment reports that its views are set up.
     */
    override fun onViewSetup() {
        (supportFragmentManager.findFragmentById(R.id.studyMaterialContainer) as? StudyMaterialFragment)?.loadData()
    }

    // ResourcesFragment.Listener

    override fun onResourcesReady() {
        (supportFragmentManager.findFragmentById(R.id.studyMaterialContainer) as? ResourcesFragment)?.loadResources()
    }

    /** Only the batch's owners open its folders. */
    override fun isBatchOwner(): Boolean = true

    /**
     * Reports from ResourcesFragment use the same subtitle logic as StudyMaterialFragment's.
     */
    override fun setFilterApplied(isApplied: Boolean) = onFilterApplied(isApplied)

    companion object {
        /** [source]: "StudyMaterialFragment" or "ResourcesFragment". */
        fun start(
            activity: Activity, folderName: String?, folderId: Int, batch: BatchBaseModel?, coownerSettings: BatchCoownerSettings?,
            isFreeResource: Boolean, source: String, tags: ArrayList<NameId>?, isFilterVisible: Boolean
        ) {
            // source must be one of the two strings that onCreate matches, or the screen stays
            // empty.
            activity.startActivity(
                Intent(activity, MultilevelFolderDetailsActivity::class.java)
                    .putExtra("PARAM_FOLDER_NAME", folderName)
                    .putExtra("PARAM_ID", folderId)
                    .putExtra("PARAM_BATCH_DETAILS", batch)
                    .putExtra("PARAM_CO_OWNER_SETTINGS", coownerSettings)
                    .putExtra("PARAM_FREE_RESOURCE", isFreeResource)
                    .putExtra("PARAM_SOURCE", source)
                    .putParcelableArrayListExtra("PARAM_TAGS", tags)
                    .putExtra("PARAM_FILTER_VISIBLE", isFilterVisible)
            )
        }
    }
}
