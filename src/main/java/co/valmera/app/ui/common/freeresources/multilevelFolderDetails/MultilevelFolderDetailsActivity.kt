package co.valmera.app.ui.common.freeresources.multilevelFolderDetails

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.base.BaseActivity

/** A folder's content; for now only its title (the folder's name). */
class MultilevelFolderDetailsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        title = intent.getStringExtra("PARAM_FOLDER_NAME")
    }

    companion object {
        /** [source]: "StudyMaterialFragment" or "ResourcesFragment". */
        fun start(
            activity: Activity, folderName: String?, folderId: Int, batch: BatchBaseModel?, coownerSettings: BatchCoownerSettings?,
            isFreeResource: Boolean, source: String, tags: ArrayList<NameId>?, isFilterVisible: Boolean
        ) {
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
