/*
 * Loads a batch by the code in PARAM_BATCH_CODE, then shows its name as the title, a
 * ResourcesFragment for its resources, and tutor actions only to an owner or co-owner. Every later
 * step shares the loaded batch and its co-owner settings: the action buttons do nothing until
 * these are set. The fragment asks the activity through ResourcesFragment.Listener whether the
 * user owns the batch and tells it when a filter is applied. Join requests, study material and
 * adding a student each open another screen with the batch's details as extras.
 */
package co.valmera.app.ui.student.batchdetails

import android.content.Intent
import android.os.Bundle
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.ui.common.freeresources.multilevelFolderDetails.MultilevelFolderDetailsActivity
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment
import co.valmera.app.ui.tutor.batchdetails.students.RequestedStudentsActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually.AddContactManuallyActivity
import com.google.gson.Gson
import data.DataManager
import extensions.toVisibility
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * A batch (extra PARAM_BATCH_CODE; PARAM_BATCH_TAB_NAME and PARAM_VIDEO_ID are passed along by
 * the navigator): its resources, and for its tutors the join requests and adding a student.
 */
class BatchDetailsActivity : BaseActivity(), ResourcesFragment.Listener {

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    private val disposables = CompositeDisposable()
    private var batch: BatchBaseModel? = null
    private var coownerSettings: BatchCoownerSettings? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_details)
        activityComponent.inject(this)
        findViewById<View>(R.id.tvJoinRequests)!!.setOnClickListener { openJoinRequests() }
        findViewById<View>(R.id.tvAddStudent)!!.setOnClickListener { openAddStudent() }
        findViewById<View>(R.id.tvStudyMaterial)!!.setOnClickListener { openStudyMaterial() }
        // A missing code is sent as an empty string.
        loadBatch(intent.getStringExtra("PARAM_BATCH_CODE") ?: "")
    }

    private fun loadBatch(code: String) {
        showProgress()
        disposables.add(dataManager.fetchBatchDetails(code).subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ data ->
                hideProgress()
                val gson = Gson()
                // The whole answer is read as a BatchList. coownerSettings is read from the same
                // object and stays null when the key is absent or JSON null.
                batch = gson.fromJson(data, BatchList::class.java)
                coownerSettings = data.get("coownerSettings")?.takeUnless { it.isJsonNull }
                    ?.let { gson.fromJson(it, BatchCoownerSettings::class.java) }
                // This runs after coownerSettings is set, because showBatch passes it to the
                // fragment and isBatchOwner reads it.
                showBatch(batch!!)
            }, {
                hideProgress()
                showError((it as? RetrofitException)?.getErrorMessage() ?: it.message)
            }))
    }

    private fun showBatch(batch: BatchBaseModel) {
        title = batch.name
        // isBatchOwner is true for the user whose id equals ownerId, and for anyone when the
        // answer carried co-owner settings.
        findViewById<View>(R.id.llTutorActions)!!.visibility = isBatchOwner().toVisibility()
        // The fragment is added only when the container is empty, so a reload, or a fragment
        // restored after recreation, does not get a second one.
        if (supportFragmentManager.findFragmentById(R.id.batchDetailsContainer) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.batchDetailsContainer, ResourcesFragment.newInstance(batch, coownerSettings, false, 0))
                .commit()
        }
    }

    private fun openJoinRequests() {
        // Like the other open methods, this returns without doing anything until loadBatch has set
        // the batch.
        val batch = batch ?: return
        // PARAM_IS_BATCH_PREMIUM is true only when ownerPremiumStatus is exactly 1; values such as
        // 0 or 2 give false.
        startActivity(Intent(this, RequestedStudentsActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", batch.batchCode)
            .putExtra("PARAM_BATCH_NAME", batch.name)
            .putExtra("PARAM_BATCH_ID", batch.batchId)
            .putExtra("PARAM_BATCH_OWNER_ID", batch.ownerId)
            .putExtra("param_coowner_settings", coownerSettings)
            .putExtra("PARAM_IS_BATCH_PREMIUM", batch.ownerPremiumStatus == 1))
    }

    /** The batch's study material: its top level (folder 0) in the folder screen. */
    private fun openStudyMaterial() {
        val batch = batch ?: return
        MultilevelFolderDetailsActivity.start(this, getString(R.string.material_study_material), 0, batch, coownerSettings,
            false, "StudyMaterialFragment", null, isBatchOwner())
    }

    private fun openAddStudent() {
        val batch = batch ?: return
        startActivityForResult(Intent(this, AddContactManuallyActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", batch.batchCode)
            .putExtra("param_add_type", 4), REQUEST_ADD_STUDENT)
    }

    // ResourcesFragment.Listener

    override fun onResourcesReady() {
        (supportFragmentManager.findFragmentById(R.id.batchDetailsContainer) as? ResourcesFragment)?.loadResources()
    }

    /** The owner, or a co-owner. */
    override fun isBatchOwner(): Boolean = batch?.ownerId == dataManager.getUserId() || coownerSettings != null

    /**
     * Called by the fragment: shows a subtitle while a filter is applied and clears it otherwise.
     */
    override fun setFilterApplied(isApplied: Boolean) {
        supportActionBar?.subtitle = if (isApplied) getString(R.string.resources_filter_applied) else null
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        private const val REQUEST_ADD_STUDENT = 4
    }
}
