package co.valmera.app.ui.common.attachment

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.notices.history.Attachment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import data.DataManager
import helpers.ActivityUtils
import helpers.S3Uploader
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Sends a notification in the background. Started with the extra `PARAM_BUNDLE`: the local photo in `PARAM_PHOTOS` is
 * put to a signed upload URL (as the announcements' files are) and its url and name go into the JSON of
 * `PARAM_JSON_OBJECT`, which is then posted to the call `PARAM_API_TAG` names (an edit takes the id in `PARAM_ID`).
 */
class AttachmentUploadService : Service() {

    private lateinit var dataManager: DataManager

    override fun onCreate() {
        super.onCreate()
        dataManager = (application as ValmeraApplication).getDataManager()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val data = intent?.getBundleExtra("PARAM_BUNDLE") ?: return START_NOT_STICKY.also { stopSelf(startId) }
        Single.fromCallable { send(data) }
            .subscribeOn(Schedulers.io())
            .subscribe({ stopSelf(startId) }, { ActivityUtils.logException(it); stopSelf(startId) })
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun send(data: Bundle) {
        val json = JsonParser.parseString(data.getString("PARAM_JSON_OBJECT") ?: "{}").asJsonObject
        // A photo that could not be uploaded is left out; the notification goes without it.
        data.getStringArrayList("PARAM_PHOTOS")?.firstOrNull()
            ?.let { path -> S3Uploader.uploadWithSignedUrl(File(path), dataManager, true)?.let { attach(json, it) } }
        when (data.getString("PARAM_API_TAG")) {
            API_CREATE_NEW_NOTIFICATION -> dataManager.createNotification(json).blockingGet()
            API_CREATE_EDIT_NEW_NOTIFICATION -> dataManager.editNotification(data.getString("PARAM_ID").orEmpty(), json).blockingGet()
        }
    }

    private fun attach(json: JsonObject, attachment: Attachment) {
        json.addProperty("imageUrl", attachment.url)
        json.addProperty("imageName", attachment.getFileName())
    }

    companion object {
        const val API_CREATE_NEW_NOTIFICATION = "API_CREATE_NEW_NOTIFICATION"
        const val API_CREATE_EDIT_NEW_NOTIFICATION = "API_CREATE_EDIT_NEW_NOTIFICATION"
    }
}
