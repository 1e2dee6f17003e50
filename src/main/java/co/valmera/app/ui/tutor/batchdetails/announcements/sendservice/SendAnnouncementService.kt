package co.valmera.app.ui.tutor.batchdetails.announcements.sendservice

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.Single
import java.io.File

/**
 * Sends announcements in the background: runs a [SendAnnouncementTask] with the Message it is
 * started with ([start]), sends what the task hands over once the files are uploaded, and reports
 * completion with the local broadcast [ACTION_SEND_COMPLETE] (extra [EXTRA_TYPE], the Message's arg1;
 * [EXTRA_FAILED] true when an upload or a send failed).
 */
class SendAnnouncementService : Service() {

    private lateinit var dataManager: DataManager
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        dataManager = (application as ValmeraApplication).getDataManager()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val message = intent?.getParcelableExtra<Message>(EXTRA_MESSAGE)
        if (message == null) return START_NOT_STICKY.also { stopSelf(startId) }
        // The task's bundle holds the app's Parcelables (batches, attachments): it reads them with the app's class loader.
        message.data.classLoader = classLoader
        // On the pool, not the serial executor: a library's stuck task there (Razorpay's advertising-id lookup) would hold every send.
        SendAnnouncementTask(dataManager).apply { setListener(Sender(startId, this)) }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** The listener of one task; its calls arrive on the task's worker thread, so the sends wait for their answers. */
    private inner class Sender(private val startId: Int, private val task: SendAnnouncementTask) : SendAnnouncementTask.SendAnnouncementListener {

        private var failed = false

        /** Photos are uploaded as they are. */
        override fun compressFile(file: File): File = file

        override fun onFileUploadStarted(bool: Boolean, addded: Int, type: Int, batches: ArrayList<BatchBaseModel>?, photos: ArrayList<String>?,
                                         docs: ArrayList<String>?, audios: ArrayList<String>?, message: String?, sendOptions: JsonArray?) {
        }

        override fun onBatchesSend(type: Int, batches: ArrayList<BatchBaseModel>, photos: ArrayList<String>?, docs: ArrayList<String>?,
                                   audios: ArrayList<String>?, message: String?, sendOptions: JsonArray, isQuiz: Boolean) {
            batches.forEach { send(dataManager.sendAnnouncement(it.batchId, body(message, sendOptions, isQuiz))) }
        }

        /** A single batch: the task passes its id as [courseId]. */
        override fun onCourseSend(type: Int, courseId: Int, photos: ArrayList<String>?, docs: ArrayList<String>?, audios: ArrayList<String>?,
                                  message: String?, sendOptions: JsonArray, isQuiz: Boolean) {
            send(dataManager.sendAnnouncement(courseId, body(message, sendOptions, isQuiz)))
        }

        override fun onOnlineCourseSend(type: Int, courseId: Int, photos: ArrayList<String>?, docs: ArrayList<String>?, audios: ArrayList<String>?,
                                        message: String?, sendOptions: JsonArray, isQuiz: Boolean) {
            send(dataManager.sendCourseAnnouncement(courseId, body(message, sendOptions, isQuiz)))
        }

        /** An edit: the announcement keeps [prefilledAttachments] and gains the files just uploaded. */
        override fun onAttachmentsSend(type: Int, batchId: Int, photos: ArrayList<String>?, docs: ArrayList<String>?, audios: ArrayList<String>?,
                                       prefilledAttachments: ArrayList<Attachment>?, message: String?, sendOptions: JsonArray, isQuiz: Boolean,
                                       metaAnnouncementId: Int) {
            send(dataManager.editAnnouncement(metaAnnouncementId, message.orEmpty(), prefilledAttachments, sendOptions))
        }

        override fun onSendComplete(type: Int) {
            mainHandler.post {
                LocalBroadcastManager.getInstance(this@SendAnnouncementService)
                    .sendBroadcast(Intent(ACTION_SEND_COMPLETE).putExtra(EXTRA_TYPE, type).putExtra(EXTRA_FAILED, failed || task.uploadFailed))
                stopSelf(startId)
            }
        }

        private fun body(message: String?, attachments: JsonArray, sendSms: Boolean) = JsonObject().apply {
            addProperty("message", message)
            add("attachments", attachments)
            addProperty("sendSMS", sendSms)
        }

        private fun send(request: Single<*>) {
            try {
                request.blockingGet()
            } catch (e: RuntimeException) {
                ActivityUtils.logException(e)
                failed = true
            }
        }
    }

    companion object {
        const val ACTION_SEND_COMPLETE = "co.valmera.app.ANNOUNCEMENT_SEND_COMPLETE"
        const val EXTRA_MESSAGE = "EXTRA_MESSAGE"
        const val EXTRA_TYPE = "EXTRA_TYPE"
        const val EXTRA_FAILED = "EXTRA_FAILED"

        /** Sends the announcement [message] describes (arg1 its type, data the task's bundle keys). */
        fun start(context: Context, message: Message) {
            context.startService(Intent(context, SendAnnouncementService::class.java).putExtra(EXTRA_MESSAGE, message))
        }
    }
}
