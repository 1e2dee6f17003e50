/*
 * Sends the title and link the tutor typed, both trimmed, to the data manager's addResource call
 * when Add is pressed. The request runs on the io scheduler and its result arrives on the ui
 * scheduler. On success, the shareabilityDialog member of the returned JSON object is parsed with
 * Gson into share data, which goes back to the caller before the screen closes. On failure, the
 * server's message is shown when the error is a RetrofitException, and the exception's own message
 * otherwise.
 */
package co.valmera.app.ui.tutor.batchdetails.resources.addresource

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import com.google.gson.Gson
import io.reactivex.disposables.CompositeDisposable

/**
 * Adds a video, by its title and link, to the resources of the batch `param_batch_details` (the free resources when
 * `PARAM_FREE_RESOURCE`) at the server, then returns RESULT_OK with the new video's share data (`SHAREABILITY_DIALOG_DATA`).
 */
class AddResourceActivity : BaseActivity() {

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_resource)
        setTitle(R.string.new_video)
        val batch = intent.getParcelableExtra<BatchBaseModel>("param_batch_details")
        // The free-resource flag takes precedence and sends batch id 0; without it, a missing
        // batch also gives 0.
        val batchId = if (intent.getBooleanExtra("PARAM_FREE_RESOURCE", false)) 0 else batch?.batchId ?: 0
        requireViewById<View>(R.id.btnAdd).setOnClickListener {
            val app = (application as ValmeraApplication).applicationComponent
            // The fields are read at press time, and each press adds a separate request.
            disposables.add(app.dataManager().addResource(batchId, requireViewById<EditText>(R.id.etTitle).text.toString().trim(),
                requireViewById<EditText>(R.id.etLink).text.toString().trim())
                .subscribeOn(app.schedulerProvider().io()).observeOn(app.schedulerProvider().ui())
                .subscribe({
                    setResult(Activity.RESULT_OK, Intent().putExtra("SHAREABILITY_DIALOG_DATA",
                        Gson().fromJson(it.get("shareabilityDialog"), AppSharingData::class.java)))
                    finish()
                }, { showMessage((it as? RetrofitException)?.getErrorMessage() ?: it.message) }))
        }
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
