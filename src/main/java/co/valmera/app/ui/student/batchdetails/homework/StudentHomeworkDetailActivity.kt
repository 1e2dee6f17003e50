/*
 * Shows one homework assignment to a student or parent and lets the student attach images,
 * documents and voice memos, then submit or resubmit them. After injection, the presenter fetches
 * the detail and calls back showHomeworkDetail, which fills the header, notes, remarks, attachment
 * lists and answers, and uses the status text to pick pending, submitted or closed mode. New files
 * live in three local lists by type, while server answers live in answers; refreshAnswersList
 * merges them into one adapter. Submitting runs onSubmitClicked, then validateAndUpload, then
 * AttachmentUploader for entries without a url, then submitHomework to the presenter. The
 * isSubmitting flag and the disabled submit button block repeat taps until onSubmitFinished runs.
 */
package co.valmera.app.ui.student.batchdetails.homework

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.homework.AssignmentStudentDetail
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.tutor.batchdetails.homework.detail.AttachmentsAdapter
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.FileUtils
import co.valmera.app.utils.ImageUtils
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.xprep.library.doodling.DoodleActivity
import com.xprep.library.doodling.models.SelectedFile
import utils.ViewUtils
import androidx.core.view.ViewCompat
import databinding.ActivityHomeworkDetailBinding
import dialogs.ConfirmDialog
import helpers.ActivityUtils
import helpers.AudioFileUtils
import helpers.DateUtils2
import helpers.PermissionUseCase
import homeworkdetail.HomeworkDetailPresenter
import homeworkdetail.HomeworkDetailView
import picker.PickerBuilder
import sorting.SortType
import uploads.AttachmentUploader
import java.io.File
import java.util.Locale
import javax.inject.Inject

/**
 * Acts as the HomeworkDetailView for the presenter and as the AttachmentListener for the answers
 * adapter, so removals in the answers list come back through onAttachmentRemoved.
 */
class StudentHomeworkDetailActivity : BaseActivity(), HomeworkDetailView, AttachmentsAdapter.AttachmentListener {

    companion object {

        /**
         * Intent extra keys. onCreate needs both to be present, or it finishes without injecting
         * the presenter.
         */
        const val PARAM_HOMEWORK_ID = "PARAM_HOMEWORK_ID"
        const val PARAM_BATCH_ID = "PARAM_BATCH_ID"

        /**
         * onActivityResult uses these codes to tell photo picks apart from document picks.
         */
        const val REQ_PICK_PHOTOS = 233
        const val REQ_PICK_DOCS = 234

    }
    /**
     * Non-null only from a startRecording call until stopRecording, a cancelled touch or a failed
     * prepare/start releases it and clears it.
     */
    private var audioRecorder: MediaRecorder? = null
     /**
      * Becomes true only after prepare() and start() succeed. ACTION_UP stops and keeps the
      * recording only while this is true.
      */
     private var isRecording = false


    /**
     * Taken from the dialog each time showRecordingDialog runs, so it always points at the
     * animation in the latest dialog.
     */
    private var voiceAnimationView: LottieAnimationView? = null

    /**
     * View binding for the layout. onCreate assigns it before any other method touches the views.
     */
    private lateinit var binding: ActivityHomeworkDetailBinding

    /**
     * Supplied by activityComponent.inject in attachViews. If the launch extras are missing it is
     * never set, which is why onDestroy checks isInitialized.
     */
    @Inject
    lateinit var presenter: HomeworkDetailPresenter<HomeworkDetailView>

    /**
     * Holds the student's answers: server answers first, then local documents, images and audio,
     * as refreshAnswersList rebuilds them. Several 20-file limits read its itemCount.
     */
    private lateinit var answersAdapter: AttachmentsAdapter

    /**
     * Both ids stay 0 until onCreate reads them from the intent. setupViews passes them to each
     * adapter as strings.
     */
    private var homeworkId = 0
    private var batchId = 0

    /**
     * Nullable adapters for the assignment's own files and for the tutor's remark files.
     * showHomeworkDetail hides a section when its adapter is null.
     */
    private var attachmentsAdapter: AttachmentsAdapter? = null
    private var remarksAdapter: AttachmentsAdapter? = null

    /**
     * Built once in setupAttachSheet and reused each time the add-attachment button shows it.
     */
    private var attachSheet: BottomSheetDialog? = null

    /**
     * New, not yet submitted files picked or recorded here, kept apart by type. An entry counts as
     * uploaded once its url is non-blank, so only blank-url entries are sent to the uploader.
     */
    private var imageAttachments = arrayListOf<Attachment>()
    private var docAttachments = arrayListOf<Attachment>()
    private var audioAttachments = arrayListOf<Attachment>()

    /**
     * answers holds the server's submitted answers. answersBackup is a snapshot taken when editing
     * starts, so Cancel can restore it. deletedAttachments collects removed server answers to pass
     * on a resubmission.
     */
    private var answers = arrayListOf<Attachment>()
    private var answersBackup = arrayListOf<Attachment>()
    private var deletedAttachments = arrayListOf<Attachment>()

    /**
     * Set by setSubmitting and cleared by onSubmitFinished. While it is true, onSubmitClicked
     * ignores taps.
     */
    private var isSubmitting = false
    /**
     * Chosen by the status in showHomeworkDetail: "submitted" sets it and "pending" clears it.
     * submitHomework uses it to pick between the resubmit and submit presenter calls.
     */
    private var isResubmission = false
    /**
     * Holds the attachment for the file being recorded until stopRecording decides whether it is
     * long enough to keep.
     */
    private var pendingRecording: Attachment? = null
    /**
     * Wall-clock start of the current recording. stopRecording subtracts it from the stop time to
     * reject clips of one second or less.
     */
    private var recordingStartMillis: Long = 0L


    /**
     * Returns a fresh list in the order images, audio, documents, built only from local lists.
     * Server answers in answers are not included.
     */
    private fun getAllAttachments(): ArrayList<Attachment> {
        val attachments = arrayListOf<Attachment>()

        attachments.addAll(imageAttachments)
        attachments.addAll(audioAttachments)
        attachments.addAll(docAttachments)

        return attachments
    }

    /**
     * Injection must come before presenter.onAttach, and both must come before setupViews, because
     * setupViews calls presenter methods.
     */
    private fun attachViews() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Collects local paths only for entries whose url is still blank. A retry after a partial
     * failure therefore uploads only the files that have no url yet.
     */
    private fun getAllAttachmentPaths(): ArrayList<String> {
        val attachmentPaths = arrayListOf<String>()

        attachmentPaths.addAll(getBlankUrlPaths(imageAttachments))
        attachmentPaths.addAll(getBlankUrlPaths(audioAttachments))
        attachmentPaths.addAll(getBlankUrlPaths(docAttachments))

        return attachmentPaths
    }

    /**
     * Sets the back arrow and title. The home tap is handled in onOptionsItemSelected.
     */
    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(getString(R.string.assignment))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Stops at the first existing file that ActivityUtils.isFileSizeValid rejects. Paths with no
     * file on disk count as valid. For example, [missing, ok, too big] returns false at the third
     * path, and an empty list returns true.
     */
    private fun areFilesSizeValid(paths: ArrayList<String>): Boolean {
        var status = true

        paths.forEach {
            val file = File(it)

            status = if (file.exists()) {
                ActivityUtils.isFileSizeValid(file)
            } else {
                true
            }

            if (!status) {
                return false
            }
        }

        return true
    }

    /**
     * Builds the three adapters before presenter.fetchHomeworkDetail, so showHomeworkDetail can
     * fill them when the data arrives. Nested scrolling is turned off on each list so they scroll
     * with the outer page.
     */
    private fun setupViews() {
        setupToolbar()

        // Hide the header's loading view
        binding.layoutHeader.viewLoading.visibility = View.GONE

        // Setup the homework attachments
        ViewCompat.setNestedScrollingEnabled(binding.rvAttachments, false)
        // The three adapters are built the same way: the batch id goes to the constructor and the
        // homework id to the events listener.
        attachmentsAdapter = AttachmentsAdapter(this, arrayListOf(), batchId.toString(), this)
            .also { it.setEventsListener(homeworkId.toString(), null) }
        binding.rvAttachments.layoutManager = LinearLayoutManager(this)
        binding.rvAttachments.adapter = attachmentsAdapter

        // Setup the remarks attachments
        ViewCompat.setNestedScrollingEnabled(binding.rvRemarksAttachments, false)
        remarksAdapter = AttachmentsAdapter(this, arrayListOf(), batchId.toString(), this)
            .also { it.setEventsListener(homeworkId.toString(), null) }
        binding.rvRemarksAttachments.layoutManager = LinearLayoutManager(this)
        binding.rvRemarksAttachments.adapter = remarksAdapter

        // Setup the answers view
        ViewCompat.setNestedScrollingEnabled(binding.rvAnswers, false)
        answersAdapter = AttachmentsAdapter(this, arrayListOf(), batchId.toString(), this)
            .also { it.setEventsListener(homeworkId.toString(), null) }
        // Routes removals from the answers list to onAttachmentRemoved.
        answersAdapter.setAttachmentListener(this)
        binding.rvAnswers.layoutManager = LinearLayoutManager(this)
        binding.rvAnswers.adapter = answersAdapter

        // Builds the sheet before the click listeners are bound, because the add-attachment button
        // only shows an existing sheet.
        setupAttachSheet()

        // Runs with an empty status so a parent's edit, add and chat controls are hidden before
        // the detail loads.
        updateAnswerStatus("")

        presenter.fetchHomeworkDetail(homeworkId)

        bindClickListeners()
    }

    /**
     * Acts only for a parent. It hides every control that changes answers and sets the answer
     * count from answers.size. The not-submitted notice is shown only when status exactly equals
     * the label_pending string resource, and the match is case-sensitive.
     */
    private fun updateAnswerStatus(status: String) {
        if (presenter.isParent()) {
            binding.llEditActions.visibility = View.GONE
            binding.btnEditAnswers.visibility = View.GONE
            binding.btnAddAttachment.visibility = View.GONE
            binding.btnChat.visibility = View.GONE

            if (status == getString(R.string.label_pending)) {
                binding.tvNotSubmitted.setText(R.string.not_submitted)
                binding.tvNotSubmitted.visibility = View.VISIBLE
            }

            binding.tvAnswersCount.text = getString(R.string.label_your_child_answer, answers.size)
        }
    }

    /**
     * Does nothing if AudioFileUtils.createAudioFile returns null. The recorder is set up as mono
     * AAC in an MPEG-4 container at 16000 bit/s and 48 kHz. Its max duration is 300000 ms, which
     * is 5 minutes.
     */
    private fun startRecording() {
        val file = AudioFileUtils.createAudioFile(this)

        file?.let {
            audioRecorder = MediaRecorder()
            audioRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            // MediaRecorder needs the source and output format set before the output file and
            // encoder, so these setters have to stay in this order.
            audioRecorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)

            audioRecorder?.setOutputFile(file.path)
            audioRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            audioRecorder?.setAudioChannels(1) // Mono
            audioRecorder?.setMaxDuration(300000) // Stop recording automatically after 5 minutes

            audioRecorder?.setAudioEncodingBitRate(16000)
            audioRecorder?.setAudioSamplingRate(48000) // SR = 48kHz

            // prepare() has to succeed before start(). If either throws, the catch below releases
            // the recorder and isRecording stays false.
            try {
                audioRecorder?.prepare()
                audioRecorder?.start()

                recordingStartMillis = System.currentTimeMillis()
                isRecording = true
                val attachment = Attachment()
                attachment.localPath = file.path
                // The path is remembered now but added to audioAttachments only in stopRecording,
                // once the length check passes.
                pendingRecording = attachment

                voiceAnimationView?.playAnimation()

                // Vibrate to signal that recording has started
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

                // VibrationEffect exists only from API 26 (O). Older devices use the deprecated
                // vibrate(long) with the same 100 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
                else
                    vibrator.vibrate(100)

                showToast(R.string.recording_started)
            } catch (e: Exception) {
                showToast(R.string.recording_failed)
                Log.e("AUDIO", "prepare() failed " + e.message)
                audioRecorder?.release()
                audioRecorder = null
            }
        }
    }

    /**
     * A new Dialog is built on each call. Recording is press-and-hold: pressing the button starts
     * it and lifting the finger stops it.
     */
    private fun showRecordingDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.layout_dialog_audio_record)

        voiceAnimationView = dialog.findViewById(R.id.lavVoice)

        val btnStartStopRecording: Button = dialog.findViewById(R.id.btnStartStopRecording)

        // Returning true for down, up and cancel consumes the touch. All other actions return false.
        btnStartStopRecording.setOnTouchListener { view, event ->
            when (event.action) {
                // Each press calls startRecording, which creates a new file and a new recorder.
                MotionEvent.ACTION_DOWN -> {
                    startRecording()
                    true
                }

                // Lifting the finger stops only if recording really started, so a failed start
                // just consumes the release. The dialog is closed before stopRecording adds the
                // clip.
                MotionEvent.ACTION_UP -> {
                    if (isRecording) {
                        if (dialog.isShowing()) dialog.dismiss()
                        stopRecording()
                    }
                    true
                }

                MotionEvent.ACTION_CANCEL -> {
                    // A cancelled touch keeps nothing and frees the microphone.
                    isRecording = false
                    audioRecorder?.release()
                    audioRecorder = null
                    true
                }

                else -> false
            }
        }

        dialog.show()
    }

    /**
     * Clears isRecording and the animation first, then stops the recorder. stop() can throw a
     * runtime exception, for example when too little data was captured, so it is caught and the
     * recorder is always released and cleared in finally.
     */
    private fun stopRecording() {
        isRecording = false

        voiceAnimationView?.cancelAnimation()

        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(100)

        try {
            audioRecorder?.stop()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } finally {
            audioRecorder?.release()
            audioRecorder = null
        }

        // Worked example: started at t=10000 and stopped at t=10800, the difference of 800 is ≤
        // 1000, so the clip is dropped and nothing is added.
        if (System.currentTimeMillis() - recordingStartMillis <= 1000) {
            showToast(R.string.recording_too_short)
            pendingRecording = null
        }

        // A recording that survived the length check joins the audio list. The merged answers view
        // and its count are then rebuilt.
        pendingRecording?.let {
            audioAttachments.add(it)
            refreshAnswersList()
            showToast(R.string.recording_completed)
        }
    }


    /**
     * Sends only the local attachments from getAllAttachments. The resubmit call also carries the
     * server answers removed during editing.
     */
    private fun submitHomework() {
        if (isResubmission) {
            presenter.resubmitAssignment(homeworkId, getAllAttachments(), deletedAttachments)
        } else {
            presenter.submitAssignment(homeworkId, getAllAttachments())
        }
    }

    /**
     * When failedAllFiles is true the message is a fixed sentence. Otherwise the count is prefixed
     * to a resource string, for example 2 plus the x_files_failed_to_upload text.
     */
    fun showUploadFailedDialog(count: Int, failedAllFiles: Boolean) {
        val message: String

        if (failedAllFiles) {
            message = getString(R.string.selected_files_failed_to_upload)
        } else {
            message = "$count${getString(R.string.x_files_failed_to_upload)}"
        }

        ConfirmDialog(
            this,
            3,
            R.drawable.ic_error,
            getString(R.string.failed_to_upload),
            message,
            getString(R.string.try_again_caps),
            object : ConfirmDialog.ConfirmDialogListener {

                // Try Again sets the submitting state again and goes through uploadAndSubmit.
                // Entries that already got a url are skipped by getAllAttachmentPaths.
                override fun onPositiveClick(no: Int) {
                    setSubmitting()
                    uploadAndSubmit()
                }

                override fun onNegativeClick(no: Int) {}

            },
            true,
            getString(R.string.dismiss),
            true
        ).show()
    }


    /**
     * Matches on localPath and updates only the first matching row in the answers adapter. It then
     * applies the same replacement to the typed local list, so the url from the upload is kept for
     * later submits.
     */
    private fun replaceAttachment(it: Attachment) {
        val items = answersAdapter.getItems()
        for (index in items.indices) {
            if (items[index].localPath == it.localPath) {
                answersAdapter.updateItem(index, it)
                break
            }
        }

        updateAttachmentInList(it)
    }

    /**
     * Every returned attachment replaces its local entry, failed ones too. Only entries whose
     * isUploaded equals UPLOAD_FAILED add to the returned count.
     */
    private fun replaceUploadedAttachments(attachmentsArray: ArrayList<Attachment>): Int {
        var failedFilesCount = 0

        attachmentsArray.forEach {
            if (it.isUploaded == AppConstants.UploadStatus.UPLOAD_FAILED.value) {
                failedFilesCount++
            }

            replaceAttachment(it)
        }

        return failedFilesCount
    }

    /**
     * Rebuilds the adapter from scratch in the order server answers, documents, images, audio. The
     * count label uses the adapter's itemCount, which includes both server and local entries.
     */
    private fun refreshAnswersList() {
        answersAdapter.clearItems()

        answersAdapter.addItems(answers)
        answersAdapter.addItems(docAttachments)
        answersAdapter.addItems(imageAttachments)
        answersAdapter.addItems(audioAttachments)

        binding.tvAnswersCount.text = getString(R.string.label_Your_Answer, answersAdapter.itemCount)
    }

    
    /**
     * The dialog's button finishes the screen with RESULT_OK. The dismiss listener re-enables the
     * submit button, so closing the dialog without the button leaves the screen usable.
     */
    override fun showSubmitResultDialog(isResubmission: Boolean) {
        val title: String
        val message: String

        if (isResubmission) {
            title = getString(R.string.label_assignment_resubmitted)
            message = getString(R.string.label_msg_assignment_resubmitted)
        } else {
            title = getString(R.string.label_assignment_submitted)
            message = getString(R.string.label_msg_assignment_submitted)
        }

        val confirmDialog = ConfirmDialog(this,
            3,
            R.drawable.ic_blue_circle_tick,
            title,
            message,
            getString(R.string.dismiss),
            object : ConfirmDialog.ConfirmDialogListener {

                override fun onPositiveClick(no: Int) {
                    finishWithResult()
                }

                override fun onNegativeClick(no: Int) {}

            }, false, "", false)

        confirmDialog.show()
        confirmDialog.setOnDismissListener {
            onSubmitFinished()
        }
    }

    /**
     * Picks the typed list from the mime type of localPath, then replaces the first entry with the
     * same localPath. forEachIndexed is inline, so the bare return exits this method and not just
     * the loop. A path matching none of the three types changes nothing.
     */
    private fun updateAttachmentInList(it: Attachment) {
        val uri = presenter.getMimeType(it.localPath)

        if (FileUtils.isImage(uri)) {
            imageAttachments.forEachIndexed { index, attachment ->
                if (attachment.localPath == it.localPath) {
                    imageAttachments[index] = it
                    return
                }
            }
        } else if (FileUtils.isDocument(uri)) {
            docAttachments.forEachIndexed { index, attachment ->
                if (attachment.localPath == it.localPath) {
                    docAttachments[index] = it
                    return
                }
            }
        } else if (FileUtils.isAudio(uri)) {
            audioAttachments.forEachIndexed { index, attachment ->
                if (attachment.localPath == it.localPath) {
                    audioAttachments[index] = it
                    return
                }
            }
        }
    }

    /**
     * An entry is blank when its url is empty after trimming every char ≤ ' '. For example, a url
     * of "  " counts as blank and its localPath is collected.
     */
    private fun getBlankUrlPaths(list: ArrayList<Attachment>): ArrayList<String> {
        val arrayList = arrayListOf<String>()

        list.forEach {
            if (TextUtils.isEmpty(it.url.trim { c -> c <= ' ' })) {
                arrayList.add(it.localPath)
            }
        }

        return arrayList
    }

    /**
     * Runs only on the first submit tap. Sizes are checked before anything is uploaded. If there
     * are no blank-url entries, it submits straight away without showing the uploader.
     */
    @Synchronized
    private fun validateAndUpload() {
        val attachmentPaths = getAllAttachmentPaths()

        if (attachmentPaths.size > 0) {
            if (areFilesSizeValid(attachmentPaths)) {
                // Kept so the completion callback can tell whether every file failed. For example,
                // 3 paths and 3 failures gives failedAllFiles true, while 1 failure gives false.
                val allFilesUploading = attachmentPaths.size

                AttachmentUploader(this, attachmentPaths, presenter.getDataManager(), object : AttachmentUploader.AttachmentUploadCallback {
                    override fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) {
                        val failedFilesCount = replaceUploadedAttachments(attachmentsArray)

                        if (failedFilesCount > 0) {
                            showUploadFailedDialog(failedFilesCount, failedFilesCount == allFilesUploading)
                            // After failures, the submit state is cleared at once so the button
                            // works again while the retry dialog is showing.
                            onSubmitFinished()
                        } else {
                            submitHomework()
                        }
                    }

                    override fun onUploadCancelled() {
                        onSubmitFinished()
                        showToast(R.string.attachment_upload_cancelled)
                    }
                }, false).show()
            } else {
                // A size failure leaves every file in place and only re-enables the submit button.
                showToast(R.string.file_should_be_1kb_40mb)
                onSubmitFinished()
            }

        } else {
            submitHomework()
        }
    }

    /**
     * Each granted use case goes on to the action that asked for it: camera to the image picker,
     * storage to the file picker, microphone to the recording dialog. A denial shows a message.
     * The base class still receives every result afterwards.
     */
    override fun onPermissionResult(permissionUseCase: PermissionUseCase) {
        if (permissionUseCase is PermissionUseCase.CameraPermissionUseCase) {
            if (permissionUseCase.isGranted()) {
                openImagePicker()
            } else {
                showMessage(getString(R.string.camera_storage_permission_required))
            }
        } else if (permissionUseCase is PermissionUseCase.StoragePermissionUseCase) {
            if (permissionUseCase.isGranted()) {
                openFilePicker()
            } else {
                showMessage(getString(R.string.storage_permission_required))
            }
        } else if (permissionUseCase is PermissionUseCase.MicrophonePermissionUseCase) {
            if (permissionUseCase.isGranted()) {
                showRecordingDialog()
            }
            else {
                showMessage(getString(R.string.microphone_storage_permission_required))
            }
        }

        super.onPermissionResult(permissionUseCase)
    }

    /**
     * Both the adapter count and the local list total must be under 20. For example, 12 server
     * answers plus 9 local files gives itemCount 21, so the sheet stays closed.
     */
    private fun showAttachSheet() {
        if (answersAdapter.itemCount < 20 && imageAttachments.size + docAttachments.size + audioAttachments.size < 20) {
            attachSheet?.show()
        } else {
            showToast(R.string.cant_add_more_than_20_file)
        }
    }

    /**
     * Collapse and expand swap the two labels and toggle the adapter's show-all mode.
     */
    private fun collapseAnswers() {
        binding.tvAnswersViewMore.visibility = View.VISIBLE
        binding.tvAnswersViewLess.visibility = View.GONE
        answersAdapter.setShowAll(false)
    }

    private fun expandAnswers() {
        binding.tvAnswersViewMore.visibility = View.GONE
        binding.tvAnswersViewLess.visibility = View.VISIBLE
        answersAdapter.setShowAll(true)
    }

    /**
     * Recording needs both RECORD_AUDIO and WRITE_EXTERNAL_STORAGE. If either is missing, one
     * request asks for both, and onPermissionResult opens the dialog once they are granted.
     */
    private fun requestVoiceRecording() {
        if (answersAdapter.itemCount >= 20) {
            showToast(R.string.cant_add_more_than_20_file)
        } else {
            if (hasPermission(Manifest.permission.RECORD_AUDIO) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRecordingDialog()
            } else {
                askPermission(PermissionUseCase.MicrophonePermissionUseCase(1016, presenter.getPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)))
            }
        }
    }


    /**
     * Closes the keyboard, then opens the file picker or asks for storage permission. A grant is
     * handled by onPermissionResult.
     */
    private fun requestDocPick() {
        hideKeyboard()
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openFilePicker()
        } else {
            askPermission(PermissionUseCase.StoragePermissionUseCase(1015, presenter.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
        }
    }

    /**
     * Image picking needs both the camera and storage permissions. A request is made for both when
     * either is missing.
     */
    private fun requestImagePick() {
        hideKeyboard()

        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA)) {
            openImagePicker()
        } else {
            askPermission(PermissionUseCase.CameraPermissionUseCase(1014, presenter.getPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)))
        }
    }

    /**
     * Entries with an id other than -1 came from the server: they are queued for deletion on
     * resubmit and dropped from answers. Local entries are removed from the documents or images
     * list, and anything else is removed from the audio list. The label shows itemCount minus one,
     * floored at 0: 4 items shows 3, and 1 item shows 0.
     */
    override fun onAttachmentRemoved(attachment: Attachment) {
        if (attachment.id != -1) {
            deletedAttachments.add(attachment)
            answers.remove(attachment)
        } else {
            if (docAttachments.contains(attachment)) {
                docAttachments.remove(attachment)
            } else if (imageAttachments.contains(attachment)) {
                imageAttachments.remove(attachment)
            } else {
                audioAttachments.remove(attachment)
            }
        }

        if (answersAdapter.itemCount > 1) {
            binding.tvAnswersCount.text = getString(R.string.label_Your_Answer, answersAdapter.itemCount - 1)
        } else {
            binding.tvAnswersCount.text = getString(R.string.label_Your_Answer, 0)
        }
    }

    /**
     * Restores the server answers from the snapshot and forgets any queued deletions. Local files
     * added while editing stay in their lists and are shown again by refreshAnswersList.
     */
    private fun cancelAnswerEdit() {
        answersAdapter.setEditable(false)

        binding.btnCancelEdit.visibility = View.GONE
        binding.btnEditAnswers.visibility = View.VISIBLE
        binding.btnAddAttachment.visibility = View.GONE

        answers.clear()
        deletedAttachments.clear()

        answers.addAll(answersBackup)

        refreshAnswersList()

        // With more than 2 items, the list is left expanded with only the View Less label showing.
        // Otherwise both labels are hidden.
        if (answersAdapter.itemCount > 2) {
            binding.tvAnswersViewMore.visibility = View.GONE
            binding.tvAnswersViewLess.visibility = View.VISIBLE
        } else {
            binding.tvAnswersViewMore.visibility = View.GONE
            binding.tvAnswersViewLess.visibility = View.GONE
        }
    }

    /**
     * The snapshot has to be taken before any removal, because onAttachmentRemoved changes answers
     * directly.
     */
    private fun startAnswerEdit() {
        answersAdapter.setEditable(true)

        answersBackup.clear()
        answersBackup.addAll(answers)

        binding.btnCancelEdit.visibility = View.VISIBLE
        binding.btnEditAnswers.visibility = View.GONE
        binding.tvAnswersViewMore.visibility = View.GONE
        binding.tvAnswersViewLess.visibility = View.GONE
        binding.btnAddAttachment.visibility = View.VISIBLE
    }

    /**
     * Collapse limits the remarks to 2 lines with an end ellipsis. Expand removes the limit.
     */
    private fun collapseRemarks() {
        binding.tvRemarks.ellipsize = TextUtils.TruncateAt.END
        binding.tvRemarks.maxLines = 2
        binding.tvRemarksReadLess.visibility = View.GONE
        binding.tvRemarksReadMore.visibility = View.VISIBLE
    }

    private fun expandRemarks() {
        binding.tvRemarks.ellipsize = null
        binding.tvRemarks.maxLines = Integer.MAX_VALUE
        binding.tvRemarksReadLess.visibility = View.VISIBLE
        binding.tvRemarksReadMore.visibility = View.GONE
    }

    /**
     * These run only from the remark-attachment labels. The adapter is nullable, so a missing
     * adapter just skips the show-all change.
     */
    private fun collapseRemarkAttachments() {
        binding.tvRemarksAttachmentsViewMore.visibility = View.VISIBLE
        binding.tvRemarksAttachmentsViewLess.visibility = View.GONE
        remarksAdapter?.setShowAll(false)
    }

    private fun expandRemarkAttachments() {
        binding.tvRemarksAttachmentsViewMore.visibility = View.GONE
        binding.tvRemarksAttachmentsViewLess.visibility = View.VISIBLE
        remarksAdapter?.setShowAll(true)
    }

    /**
     * Looks up b_submit by id. That is the same view as binding.bSubmit, because view binding
     * turns b_submit into bSubmit.
     */
    private fun setSubmitting() {
        isSubmitting = true
        findViewById<View>(R.id.b_submit).isEnabled = false
    }

    /**
     * The chat screen receives the participant and the batch id under its own extra keys.
     */
    private fun openChatWindow(conversationId: String, dbParticipant: DbParticipant) {
        startActivity(Intent(this, ChatWindowActivity::class.java)
            .putExtra("Participant_Parcel", dbParticipant)
            .putExtra("CONVERSATION_SOURCE", 1)
            .putExtra("CONVERSATION_SOURCE_ID", batchId)
        )
    }

    /**
     * Sends the picked images to the drawing editor. Its result comes back under request code
     * 12345 in onActivityResult.
     */
    private fun openDoodleEditor(imageFiles: ArrayList<SelectedFile>) {
        val intent = Intent(this, DoodleActivity::class.java)
        intent.putParcelableArrayListExtra("FILE_PATHS_LIST", imageFiles)
        startActivityForResult(intent, 12345)
    }

    /**
     * The picker starts with the current images and documents already selected. Its cap is 20 -
     * itemCount + images + docs: for 5 rows of which 2 are images and 1 is a document, it allows
     * 18 selections.
     */
    private fun openFilePicker() {
        if (answersAdapter.itemCount >= 20) {
            showToast(R.string.cant_add_more_than_20_file)
        } else {
            val selectedFiles = ArrayList<Uri>()
            selectedFiles.addAll(FileUtils.getUris(imageAttachments))
            selectedFiles.addAll(FileUtils.getUris(docAttachments))

            PickerBuilder.instance.setMaxCount(20 - answersAdapter.itemCount + imageAttachments.size + docAttachments.size).setSelectedFiles(selectedFiles).enableCameraSupport(true).sortDocumentsBy(SortType.NAME).setActivityTheme(R.style.FilePickerTheme).pickFile(this)
        }
    }

    /**
     * Unlike openFilePicker, the 20-file check here counts only the three local lists. The picker
     * cap uses the same formula.
     */
    private fun openImagePicker() {
        if (imageAttachments.size + docAttachments.size + audioAttachments.size >= 20) {
            showToast(R.string.cant_add_more_than_20_file)
        } else {
            val selectedFiles = ArrayList<Uri>()
            selectedFiles.addAll(FileUtils.getUris(imageAttachments))
            selectedFiles.addAll(FileUtils.getUris(docAttachments))

            PickerBuilder.instance.setMaxCount(20 - answersAdapter.itemCount + imageAttachments.size + docAttachments.size).setSelectedFiles(selectedFiles).enableCameraSupport(true).sortDocumentsBy(SortType.NAME).setActivityTheme(R.style.FilePickerTheme).pickPhoto(this)
        }
    }

    /**
     * The retry path after failed uploads. It sends only entries that still have no url, skips the
     * size check, and always reports the failure as partial.
     */
    @Synchronized
    private fun uploadAndSubmit() {
        val attachmentPaths = getAllAttachmentPaths()

        if (attachmentPaths.size > 0) {
            AttachmentUploader(this, attachmentPaths, presenter.getDataManager(), object : AttachmentUploader.AttachmentUploadCallback {
                override fun onUploadComplete(attachmentsArray: ArrayList<Attachment>) {
                    val failedFilesCount = replaceUploadedAttachments(attachmentsArray)

                    if (failedFilesCount > 0) {
                        showUploadFailedDialog(failedFilesCount, false)
                        onSubmitFinished()
                    } else {
                        submitHomework()
                    }
                }

                override fun onUploadCancelled() {
                    showToast(R.string.attachment_upload_cancelled)
                    onSubmitFinished()
                }
            }, false).show()
        } else {
            submitHomework()
        }
    }

    /**
     * The voice memo row is wired and made visible only when getVoiceMemoStatus equals
     * TriState.YES. Otherwise it keeps the visibility set in the layout. Every option closes the
     * sheet before starting its own flow.
     */
    private fun setupAttachSheet() {
        attachSheet = BottomSheetDialog(this)
        val layoutView = layoutInflater.inflate(R.layout.layout_bottom_sheet_attach_new, null)

        val llVoiceMemo = layoutView.findViewById<LinearLayout>(R.id.ll_voice_memo)
        val llDoc = layoutView.findViewById<LinearLayout>(R.id.ll_doc)
        val llImage = layoutView.findViewById<LinearLayout>(R.id.ll_image)
        val tvCancel = layoutView.findViewById<Button>(R.id.tv_cancel)
        val ivCLose = layoutView.findViewById<ImageView>(R.id.iv_close)

        if (presenter.getVoiceMemoStatus() == AppConstants.TriState.YES.value) {
            llVoiceMemo.visibility = View.VISIBLE
            llVoiceMemo.setOnClickListener {
                attachSheet?.dismiss()
                requestVoiceRecording()
            }
        }

        llDoc.setOnClickListener {
            attachSheet?.dismiss()
            requestDocPick()
        }

        llImage.setOnClickListener {
            attachSheet?.dismiss()
            requestImagePick()
        }

        ivCLose.setOnClickListener { attachSheet?.dismiss() }

        tvCancel.setOnClickListener { attachSheet?.dismiss() }

        attachSheet?.setContentView(layoutView)
    }

    /**
     * Resets the guard and the button that setSubmitting changed. It is called after a failure, a
     * cancelled upload, a size rejection, or the result dialog being dismissed.
     */
    override fun onSubmitFinished() {
        isSubmitting = false
        findViewById<View>(R.id.b_submit).isEnabled = true
    }

    /**
     * RESULT_OK tells the caller that a submission finished.
     */
    private fun finishWithResult() {
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Binds the fixed controls once. The chat button is bound later in showHomeworkDetail, because
     * it needs the loaded detail.
     */
    private fun bindClickListeners() {
        binding.tvNotesReadMore.setOnClickListener { onReadMoreClicked() }
        binding.tvNotesReadLess.setOnClickListener { onReadLessClicked() }

        binding.tvRemarksReadMore.setOnClickListener { expandRemarks() }
        binding.tvRemarksReadLess.setOnClickListener { collapseRemarks() }

        binding.btnCancelEdit.setOnClickListener { cancelAnswerEdit() }
        binding.btnEditAnswers.setOnClickListener { startAnswerEdit() }

        binding.btnAddAttachment.setOnClickListener { showAttachSheet() }

        binding.tvRemarksAttachmentsViewLess.setOnClickListener { collapseRemarkAttachments() }
        binding.tvRemarksAttachmentsViewMore.setOnClickListener { expandRemarkAttachments() }

        binding.tvAnswersViewLess.setOnClickListener { collapseAnswers() }
        binding.tvAnswersViewMore.setOnClickListener { expandAnswers() }

        binding.tvAttachmentsViewLess.setOnClickListener { onAttachmentViewLessClicked() }
        binding.tvAttachmentsViewMore.setOnClickListener { onAttachmentViewMoreClicked() }

        binding.bSubmit.setOnClickListener { onSubmitClicked() }
    }

    /**
     * Fills the screen from the loaded detail and then applies the status rules. Sections with
     * null or empty data are hidden. Each attachment list shows its view-more toggle only with 3
     * or more items. Status text and canSubmit decide which edit and submit controls appear.
     */
    override fun showHomeworkDetail(homeworkDetail: AssignmentStudentDetail) {
        // Show the homework information
        binding.layoutHeader.tvTopic.maxLines = 5
        binding.layoutHeader.tvTopic.text = homeworkDetail.topic
        binding.layoutHeader.tvTutorName.text = getString(R.string.by_person, homeworkDetail.tutorName)
        // A null due date sets the text to null, which leaves the view empty.
        binding.layoutHeader.tvDueDate.text = homeworkDetail.submissionDate?.let { DateUtils2.formatDate(it) }

        // Show the homework status
        binding.layoutHeader.tvStatus.visibility = View.VISIBLE
        binding.layoutHeader.tvStatus.text = homeworkDetail.statusValueToShow
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // statusColor must be a valid color string.
        ImageUtils.setDrawableColor(binding.layoutHeader.tvStatus.background, Color.parseColor(homeworkDetail.statusColor))

        // Show the submission time
        val submittedOn = homeworkDetail.submittedOn
        val submissionDate = homeworkDetail.submissionDate
        // The submitted-on row needs both dates. A submission after the due date gets the
        // late-submission text and its colours.
        if (submittedOn == null || submissionDate == null) {
            binding.llSubmittedOn.visibility = View.GONE
        } else {
            binding.llSubmittedOn.visibility = View.VISIBLE

            if (submittedOn > (submissionDate)) {
                binding.tvSubmittedOn.text = getString(R.string.date_late_submission,
                    DateUtils2.formatDate(submittedOn))

                ImageUtils.setTextViewColors(binding.tvSubmittedOn,
                    "#FF4058",
                    "#FF4058")
            } else {
                binding.tvSubmittedOn.text = DateUtils2.formatDate(submittedOn)

                ImageUtils.setTextViewColors(binding.tvSubmittedOn,
                    "#DE000000",
                    "#DE000000")
            }
        }

        // Show the homework notes
        if (TextUtils.isEmpty(homeworkDetail.notes)) {
            binding.llNotes.visibility = View.GONE
        } else {
            binding.llNotes.visibility = View.VISIBLE
            binding.tvNotesReadLess.visibility = View.GONE
            binding.tvNotes.text = homeworkDetail.notes?.trim { it <= ' ' }

            // Show the ReadMore button only when the notes are truncated
            if (ImageUtils.isTextTruncated(binding.tvNotes)) {
                binding.tvNotesReadMore.visibility = View.VISIBLE
            } else {
                binding.tvNotesReadMore.visibility = View.GONE
            }
        }

        // Show the remarks
        if (TextUtils.isEmpty(homeworkDetail.tutorRemarks)) {
            binding.llRemarks.visibility = View.GONE
        } else {
            binding.llRemarks.visibility = View.VISIBLE
            binding.tvRemarksReadLess.visibility = View.GONE
            binding.tvRemarks.text = homeworkDetail.tutorRemarks?.trim { it <= ' ' }

            if (ImageUtils.isTextTruncated(binding.tvRemarks)) {
                binding.tvRemarksReadMore.visibility = View.VISIBLE
            } else {
                binding.tvRemarksReadMore.visibility = View.GONE
            }
        }

        // Show the homework attachments
        if (homeworkDetail.attachments == null) {
            binding.llAttachments.visibility = View.GONE
        } else {
            // An empty list is treated like null: the section is hidden.
            if (homeworkDetail.attachments.size < 1) {
                binding.llAttachments.visibility = View.GONE
            } else {
                binding.llAttachments.visibility = View.VISIBLE

                binding.tvAttachmentsCount?.let {
                    it.text = getString(R.string.attachments_counts, homeworkDetail.attachments.size)
                }

                binding.tvAttachmentsViewMore.visibility = View.VISIBLE
                binding.tvAttachmentsViewLess.visibility = View.GONE

                // With fewer than 3 items, neither toggle is shown. For example, 2 attachments
                // hides both View More and View Less.
                if (homeworkDetail.attachments.size < 3) {
                    binding.tvAttachmentsViewMore.visibility = View.GONE
                    binding.tvAttachmentsViewLess.visibility = View.GONE
                }

                // A null adapter hides the whole section even though data exists.
                attachmentsAdapter?.let {
                    it.clearItems()
                    it.setShowAll(false)
                    it.addItems(homeworkDetail.attachments)
                } ?: kotlin.run {
                    binding.llAttachments.visibility = View.GONE
                }
            }
        }

        // Show remarks attachments
        if (homeworkDetail.remarksAttachments == null) {
            binding.llRemarksAttachments.visibility = View.GONE
        } else {
            if (homeworkDetail.remarksAttachments.size < 1) {
                binding.llRemarksAttachments.visibility = View.GONE
            } else {
                binding.llRemarksAttachments.visibility = View.VISIBLE

                binding.tvRemarksAttachmentsCount.text = getString(R.string.remarks_attachments_counts, homeworkDetail.remarksAttachments.size)

                binding.tvRemarksAttachmentsViewMore.visibility = View.VISIBLE
                binding.tvRemarksAttachmentsViewLess.visibility = View.GONE

                if (homeworkDetail.remarksAttachments.size < 3) {
                    binding.tvRemarksAttachmentsViewMore.visibility = View.GONE
                    binding.tvRemarksAttachmentsViewLess.visibility = View.GONE
                }

                remarksAdapter?.let {
                    it.clearItems()
                    it.setShowAll(false)
                    it.addItems(homeworkDetail.remarksAttachments)
                } ?: kotlin.run { binding.llRemarksAttachments.visibility = View.GONE }
            }
        }

        // Show student answers
        if (homeworkDetail.answers == null) {
            binding.tvAnswersViewMore.visibility = View.GONE
            binding.tvAnswersViewLess.visibility = View.GONE
        } else {
            if (homeworkDetail.answers.size < 1) {
                binding.tvAnswersViewMore.visibility = View.GONE
                binding.tvAnswersViewLess.visibility = View.GONE
            } else {
                binding.tvAnswersCount.text = getString(R.string.label_Your_Answer, homeworkDetail.answers.size)

                binding.tvAnswersViewMore.visibility = View.VISIBLE
                binding.tvAnswersViewLess.visibility = View.GONE

                if (homeworkDetail.answers.size < 3) {
                    binding.tvAnswersViewMore.visibility = View.GONE
                    binding.tvAnswersViewLess.visibility = View.GONE
                }

                // The adapter is replaced with the server answers, while answers gets them
                // appended, so answers stays the source for refreshAnswersList and for the Cancel
                // snapshot.
                answersAdapter.clearItems()
                answersAdapter.setShowAll(false)
                answersAdapter.addItems(homeworkDetail.answers)

                if (homeworkDetail.answers != null) {
                    answers.addAll(homeworkDetail.answers)
                } else {
                    binding.tvAnswersViewMore.visibility = View.GONE
                    binding.tvAnswersViewLess.visibility = View.GONE
                }
            }
        }

        // Open a chat with the owner of the batch
        binding.btnChat.setOnClickListener {
            // The participant is built on each tap from the batch owner and the conversation id in
            // the detail.
            val participant = DbParticipant().apply {
                this.userId = homeworkDetail.batchOwnerUserId
                this.conversationId = homeworkDetail.conversationId.toString()
            }

            openChatWindow(homeworkDetail.conversationId, participant)
        }

        // Update the views based on the submission status
        val statusText: String? = homeworkDetail.status

        // Status matching ignores case. "pending" opens an editable first submission, and
        // "submitted" turns the button into Resubmit with edit allowed. "not submitted",
        // "approved" and "rejected" close editing. Any other status leaves the views as set above.
        if (statusText != null) {
            if (statusText.equals("pending", ignoreCase = true)) {
                binding.llSubmittedOn.visibility = View.GONE
                binding.tvAnswersCount.text = getString(R.string.label_your_answer, 0)
                binding.btnEditAnswers.visibility = View.GONE
                binding.btnAddAttachment.visibility = View.VISIBLE
                binding.bSubmit.setText(R.string.activity_homework_detail_student_b_submit_text)
                isResubmission = false
                answersAdapter.setEditable(true)

                binding.tvNotSubmitted.visibility = View.GONE
            } else if (statusText.equals("not submitted", ignoreCase = true)) {
                binding.llSubmittedOn.visibility = View.GONE
                binding.tvNotSubmitted.visibility = View.VISIBLE
                binding.btnEditAnswers.visibility = View.GONE
                binding.btnAddAttachment.visibility = View.GONE
                binding.llEditActions.visibility = View.GONE
                binding.tvAnswersCount.text = getString(R.string.label_your_answer, 0)
                binding.tvAnswersCount.visibility = View.VISIBLE
                binding.tvNotSubmitted.visibility = View.VISIBLE
                binding.btnChat.visibility = View.GONE
            } else if (statusText.equals("approved", ignoreCase = true) || statusText.equals("rejected", ignoreCase = true)) {
                binding.llSubmittedOn.visibility = View.VISIBLE
                binding.btnEditAnswers.visibility = View.GONE
                binding.btnAddAttachment.visibility = View.GONE
                binding.llEditActions.visibility = View.GONE
                binding.tvNotSubmitted.visibility = View.GONE
            } else if (statusText.equals("submitted", ignoreCase = true)) {
                binding.llSubmittedOn.visibility = View.VISIBLE
                binding.btnEditAnswers.visibility = View.VISIBLE
                binding.btnAddAttachment.visibility = View.GONE
                binding.bSubmit.setText(R.string.label_resubmit_assignment)
                isResubmission = true

                binding.tvNotSubmitted.visibility = View.GONE
            }
        }

        // canSubmit alone decides whether the submit button is visible, whatever the status.
        if (homeworkDetail.canSubmit) {
            binding.bSubmit.visibility = View.VISIBLE
        } else {
            binding.bSubmit.visibility = View.GONE
        }

        if (statusText != null) {
            // The status is lowercased before updateAnswerStatus, which acts on it only when a
            // parent is signed in.
            updateAnswerStatus(statusText.lowercase(Locale.getDefault()))
        }
    }

    /**
     * Photo picks keep only images, drop those whose pathUri is already attached, and send the
     * rest to the doodle editor. Document picks replace the local document set with the new
     * selection. Doodle results either reopen the photo picker or add the edited images.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // If image is taken from picker
        if (requestCode == REQ_PICK_PHOTOS) {
            val imagePathArray = data?.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")

            if (resultCode == RESULT_OK && imagePathArray != null && imagePathArray.size > 0) {
                val selectedImages = HashSet<Uri>()

                imagePathArray.forEach {
                    val rawPath = FileUtils.getPath(this, it.toString())
                    val path = presenter.getMimeType(rawPath)

                    if (FileUtils.isImage(path)) {
                        selectedImages.add(it)
                    }
                }

                // Removes already attached images from the set, so the editor gets only new ones.
                // For example, picking A, B and C with A attached sends B and C.
                imageAttachments.forEach {
                    if (ViewUtils.isNotEmpty(it.localPath) && selectedImages.contains(it.pathUri)) {
                        selectedImages.remove(it.pathUri)
                    }
                }

                val imageFiles = arrayListOf<SelectedFile>()
                selectedImages.forEach {
                    val path = File(FileUtils.getPath(this, it.toString())).absolutePath
                    imageFiles.add(SelectedFile(path, it))
                }

                openDoodleEditor(imageFiles)
            }

        } else if (requestCode == REQ_PICK_DOCS) {
            val imagePathArray = data?.getParcelableArrayListExtra<Uri>("SELECTED_DOCS")

            if (RESULT_OK == resultCode && imagePathArray != null && imagePathArray.size > 0) {
                val selectedDocs = HashSet<Uri>()

                imagePathArray.forEach {
                    val rawPath = FileUtils.getPath(this, it.toString())
                    val path = presenter.getMimeType(rawPath)

                    if (FileUtils.isDocument(path)) {
                        selectedDocs.add(it)
                    }
                }

                // The picker came back with every current document preselected. Local documents
                // missing from the new selection were unticked and are removed here, and the ones
                // still selected are not added twice.
                val itemsToRemove = arrayListOf<Attachment>()

                docAttachments.forEach {
                    if (!TextUtils.isEmpty(it.localPath)) {
                        if (selectedDocs.contains(it.pathUri)) {
                            selectedDocs.remove(it.pathUri)
                        } else {
                            itemsToRemove.add(it)
                        }
                    }
                }

                docAttachments.removeAll(itemsToRemove)

                // Only documents that are new to the list get an attachment created from their
                // URI.
                selectedDocs.forEach { docAttachments.add(FileUtils.createAttachment(it.toString(), this)) }

                refreshAnswersList()
            }
        } else if (requestCode == 12345) {
            if (resultCode == RESULT_OK && data != null) {
                val imagFilesList = data.getParcelableArrayListExtra<SelectedFile>("EDITED_IMAGE_PATHS")
                val isMoreImageRequest = data.getBooleanExtra("IS_MORE_IMAGES_REQUEST", false)

                // The editor asked for more images. The picker reopens with the edited images
                // preselected and a cap of 20 - itemCount floored at 0: for example 18 rows leaves
                // 2, and 21 rows gives 0.
                if (isMoreImageRequest) {
                    if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        val imageUriList = arrayListOf<Uri>()

                        imagFilesList?.forEach {
                            val imageUri = it.uri
                            imageUri?.let { uri -> imageUriList.add(uri) }
                        }

                        val maxLimit = 20 - answersAdapter.itemCount
                        PickerBuilder.instance.setMaxCount(if (maxLimit >= 0) maxLimit else 0).setActivityTheme(R.style.FilePickerTheme).enableCameraSupport(true).setSelectedFiles(imageUriList).sortDocumentsBy(SortType.NONE).pickPhoto(this)
                    } else {
                        askPermission(PermissionUseCase.CameraPermissionUseCase(1014, presenter.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)))
                    }
                } else {
                    // Each edited image becomes a new local image attachment built from its path.
                    imagFilesList?.forEach { imageAttachments.add(FileUtils.createAttachment(it.path.toString(), this)) }
                }

                refreshAnswersList()
            }
        }
    }

    /**
     * Binding and content view are set first. Both intent extras must be present before injection
     * and setup run. Otherwise the screen finishes and a toast is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityHomeworkDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (intent.hasExtra(PARAM_HOMEWORK_ID) && intent.hasExtra(PARAM_BATCH_ID)) {
            homeworkId = intent.getIntExtra(PARAM_HOMEWORK_ID, 0)
            batchId = intent.getIntExtra(PARAM_BATCH_ID, 0)

            attachViews()
            setupViews()
        } else {
            finish()
            showToast(R.string.error_loading_homework_try_again)
        }
    }

    override fun onDestroy() {
        // The presenter exists only if onCreate found both extras, so detaching is skipped
        // otherwise.
        if (::presenter.isInitialized) presenter.onDetach()

        super.onDestroy()
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * These toggles switch the assignment's own file list between showing all items and the
     * adapter's short view.
     */
    private fun onAttachmentViewLessClicked() {
        binding.tvAttachmentsViewMore.visibility = View.VISIBLE
        binding.tvAttachmentsViewLess.visibility = View.GONE
        attachmentsAdapter?.setShowAll(false)
    }

    private fun onAttachmentViewMoreClicked() {
        binding.tvAttachmentsViewMore.visibility = View.GONE
        binding.tvAttachmentsViewLess.visibility = View.VISIBLE
        attachmentsAdapter?.setShowAll(true)
    }

    /**
     * Read Less limits the notes to 2 lines with an end ellipsis. Read More removes the limit.
     */
    private fun onReadLessClicked() {
        binding.tvNotes.ellipsize = TextUtils.TruncateAt.END
        binding.tvNotes.maxLines = 2
        binding.tvNotesReadLess.visibility = View.GONE
        binding.tvNotesReadMore.visibility = View.VISIBLE
    }

    private fun onReadMoreClicked() {
        binding.tvNotes.ellipsize = null
        binding.tvNotes.maxLines = Integer.MAX_VALUE
        binding.tvNotesReadLess.visibility = View.VISIBLE
        binding.tvNotesReadMore.visibility = View.GONE
    }

    /**
     * The first tap sets the guard and disables the button before the upload starts. Later taps
     * are only logged until onSubmitFinished clears the guard.
     */
    private fun onSubmitClicked() {
        if (!isSubmitting) {
            setSubmitting()
            validateAndUpload()
        } else {
            Log.d(StudentHomeworkDetailActivity::class.java.simpleName, "Blocked Click")
        }
    }

}
