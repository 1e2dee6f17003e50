/*
 * Plays a preview of a video template, or one of the user's own saved videos, and offers the
 * actions for each. The companion factories build intents that carry a source-screen string and a
 * parcelable payload. onCreate copies that payload into GrowVideoViewModel and then starts an
 * ExoPlayer on the template preview URL or the saved video URL. Template mode shows an edit
 * button, which either opens a recipient screen or fetches a template form whose LiveData result
 * opens the edit form. Saved-video mode shows delete, download, share and WhatsApp share; sharing
 * needs the file on local storage, so a missing file is downloaded first and shared when the
 * download completes.
 */
package co.valmera.app.ui.tutor.grow.videos

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView

import co.valmera.app.R
import co.valmera.app.data.model.grow.videos.GrowVideoTemplateFormModel
import co.valmera.app.data.model.grow.videos.MyVideoTemplateModel
import co.valmera.app.data.model.grow.videos.VideoTemplate
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.notifications.create.notificationRecipients.notificationRecipientsDetails.RecipientDetailsActivity

import databinding.ActivityGrowVideoPlayBinding

import dialogs.ConfirmDialog

import java.io.File

import viewmodel.GrowVideoViewModel

import resource.Resource

import androidx.core.content.res.ResourcesCompat as ResourceDrawables

import helpers.AudioFileUtils
import analytics.Analytics
import filenames.FileNameBuilder
import dialogs.VideoDownloader

class GrowVideoPlayActivity : BaseActivity() {

    private lateinit var viewModel: GrowVideoViewModel
    private lateinit var binding: ActivityGrowVideoPlayBinding
    /**
     * Null before initPlayer runs and after onDestroy, so the pause and resume helpers do nothing
     * when no URL was given or the player is already gone.
     */
    private var player: ExoPlayer? = null

    companion object {

        /**
         * Builds the intent for template mode. sourceScreen must be "SOURCE_SCREEN_TEMPLATE" for
         * loadTemplateFromIntent and setupClickListeners to pick up the template and show the edit
         * button. categoryType is read again when opening the edit screens and in analytics.
         */
        fun createTemplateIntent(
            context: Context,
            videoTemplate: VideoTemplate,
            sourceScreen: String,
            categoryType: String?
        ): Intent {
            return Intent(context, GrowVideoPlayActivity::class.java).apply {
                putExtra("PARAM_VIDEO_TEMPLATE_DATA", videoTemplate)
                putExtra("PARAM_SOURCE_SCREEN", sourceScreen)
                putExtra("PARAM_CATEGORY_TYPE", categoryType)
            }
        }

        /**
         * Builds the intent for saved-video mode. sourceScreen must equal
         * "SOURCE_SCREEN_MY_VIDEOS" for the payload to load and the option row to appear; any
         * other value leaves the screen with no video and no actions.
         */
        fun createMyVideoIntent(
            context: Context,
            myVideoData: MyVideoTemplateModel,
            sourceScreen: String,
        ): Intent {
            return Intent(context, GrowVideoPlayActivity::class.java).apply {
                putExtra("PARAM_MY_VIDEO_DATA", myVideoData)
                putExtra("PARAM_SOURCE_SCREEN", sourceScreen)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityGrowVideoPlayBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The view model must exist before the listeners and the intent loading use it. The
        // payload must be loaded before the template and video data are read below.
        setupViewModel()
        setupToolbar()
        initClickListeners()
        loadTemplateFromIntent()

        val template = viewModel.videoTemplate()
        val myVideoData = viewModel.myVideoData()
        // A template is used first when both are set. A null URL means no player is created, so
        // the screen shows no playback.
        when {
            template != null -> template.previewURL?.let { initPlayer(it) }

            myVideoData != null -> myVideoData.videoUrl?.let { initPlayer(it) }
        }
        // Observed on every create, so a form fetched by the edit button is delivered to
        // handleTemplateFormState.
        observeTemplateForm()
    }

    override fun onDestroy() {
        super.onDestroy()
        pausePlayer()
        // Releasing frees the player's decoder and network resources; clearing the field keeps
        // later pause and resume calls from touching a released player.
        player?.release()
        player = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves exactly like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        pausePlayer()
    }

    override fun onResume() {
        super.onResume()
        resumePlayer()
    }

    private fun setupViewModel() {
        activityComponent.inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory).get(GrowVideoViewModel::class.java)
    }

    private fun loadTemplateFromIntent() {
        // Only the two known source values load a payload. getParcelableExtra returns null when
        // the payload extra is missing, and that null is what gets stored.
        if (intent.hasExtra("PARAM_SOURCE_SCREEN")
            && intent.getStringExtra("PARAM_SOURCE_SCREEN") == "SOURCE_SCREEN_TEMPLATE"
        ) {
            viewModel.setVideoTemplate(intent.getParcelableExtra("PARAM_VIDEO_TEMPLATE_DATA"))
        } else if (intent.hasExtra("PARAM_SOURCE_SCREEN")
            && intent.getStringExtra("PARAM_SOURCE_SCREEN") == "SOURCE_SCREEN_MY_VIDEOS"
        ) {
            viewModel.setMyVideoData(intent.getParcelableExtra("PARAM_MY_VIDEO_DATA"))
        }
    }

    private fun setupToolbar() {
        binding.toolbar.apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setSupportActionBar(this)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            // An empty title leaves only the back arrow in the toolbar.
            title = ""
        }
    }

    private fun initClickListeners() {
        setupClickListeners()
    }

    /**
     * Reads the same extra as loadTemplateFromIntent, so the buttons match the loaded payload.
     * With a missing or unknown value, neither the edit button nor the options get listeners, and
     * their visibility stays as the layout sets it.
     */
    private fun setupClickListeners() {
        val source =
            if (intent.hasExtra("PARAM_SOURCE_SCREEN")) intent.getStringExtra(
                "PARAM_SOURCE_SCREEN"
            ) else null
        if (source == "SOURCE_SCREEN_TEMPLATE") {
            binding.editButton.setOnClickListener { onEditClick(it) }
            showTemplateButtons()
        } else if (source == "SOURCE_SCREEN_MY_VIDEOS") {
            showMyVideoOptions()
            binding.delete.root.setOnClickListener { onDeleteClick(it) }
            binding.download.root.setOnClickListener { onDownloadClick(it) }
            binding.whatsappShare.root.setOnClickListener { onWhatsappClick(it) }
            binding.share.root.setOnClickListener { onShareClick(it) }
        }
    }

    private fun showTemplateButtons() {
        binding.optionsLayout.visibility = View.GONE
        binding.editButton.visibility = View.VISIBLE
    }

    private fun showMyVideoOptions() {
        binding.optionsLayout.visibility = View.VISIBLE
        binding.editButton.visibility = View.GONE
        setOptionView(
            resources.getString(R.string.whatsapp_option),
            binding.whatsappShare.root,
            R.drawable.ic_whatsapp_green
        )
        setOptionView(
            resources.getString(R.string.share),
            binding.share.root,
            R.drawable.ic_white_share_icon
        )
        setOptionView(
            resources.getString(R.string.download_option),
            binding.download.root,
            R.drawable.ic_download_white
        )
        setOptionView(
            resources.getString(R.string.delete),
            binding.delete.root,
            R.drawable.ic_chat_delete_new_white
        )
    }

    /**
     * Each option view must contain an item_text TextView and an icon ImageView; if either is
     * absent, findViewById yields null and the assignment throws.
     */
    private fun setOptionView(text: String, view: View, iconResId: Int) {
        view.findViewById<TextView>(R.id.item_text).text = text
        view.findViewById<ImageView>(R.id.icon).setImageDrawable(
            ResourceDrawables.getDrawable(resources, iconResId, null)
        )
    }

    private fun initPlayer(url: String) {
        // The seek back and forward controls jump 10000 ms, which is 10 seconds.
        val player = ExoPlayer.Builder(binding.playerView.context)
            .setSeekBackIncrementMs(10000)
            .setSeekForwardIncrementMs(10000)
            .build()
        player.setRepeatMode(Player.REPEAT_MODE_OFF)
        binding.playerView.player = player
        this.player = player
        val uri = Uri.parse(url)

        val mediaSource = buildMediaSource(uri)
        player.prepare(mediaSource, true, false)
        player.setRepeatMode(Player.REPEAT_MODE_OFF)
        // Playback starts as soon as enough is buffered. onPause and onResume flip this same flag
        // instead of stopping the player, so the playback position is kept.
        player.playWhenReady = true
        binding.playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
    }

    private fun pausePlayer() {
        player?.playWhenReady = false
    }

    private fun resumePlayer() {
        player?.playWhenReady = true
    }

    private fun buildMediaSource(uri: Uri): MediaSource {
        // A WebView is created on every call only to read the device's web user agent, which is
        // sent with progressive, HLS and DASH manifest requests.
        val userAgent = WebView(this).getSettings().getUserAgentString()
        val lastPathSegment = uri.lastPathSegment
        // The type is chosen by substring on the last path segment. "clip.mp4" or "track.mp3"
        // gives progressive, "index.m3u8" gives HLS, and anything else, including a null segment
        // such as a bare host URL, is treated as DASH. Because contains is used and "mp3"/"mp4"
        // are tested first, a segment holding both "mp4" and "m3u8" goes progressive.
        return if (lastPathSegment != null && lastPathSegment.contains(
                "mp3"
            ) || lastPathSegment != null && lastPathSegment.contains(
                "mp4"
            )
        ) {
            ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory().setUserAgent(userAgent))
                .createMediaSource(MediaItem.fromUri(uri))
        } else if (lastPathSegment != null && lastPathSegment.contains("m3u8")) {
            HlsMediaSource.Factory(DefaultHttpDataSource.Factory().setUserAgent(userAgent))
                .createMediaSource(MediaItem.fromUri(uri))
        } else {
            val dashChunkSourceFactory = DefaultDashChunkSource.Factory(
                DefaultHttpDataSource.Factory().setUserAgent("ua")
            )
            val manifestDataSourceFactory = DefaultHttpDataSource.Factory().setUserAgent(userAgent)
            DashMediaSource.Factory(dashChunkSourceFactory, manifestDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri))
        }
    }

    private fun observeTemplateForm() {
        // The observer is bound to this activity's lifecycle, so it only receives updates while
        // the screen is started.
        viewModel.templateFormState().observe(this) { handleTemplateFormState(it) }
    }

    /**
     * b null means download only. True or false also shares to that target once the download
     * completes. Before Android 10 without the permission, it is asked for and the download starts once granted.
     */
    private fun checkStoragePermissionAndShare(b: Boolean?, whatsappText: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || hasPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )
            downloadVideo(b, whatsappText)
        else {
            // Stored before asking, because the grant arrives later in onRequestPermissionsResult,
            // which replays these same arguments.
            pendingDownload = Pair(b, whatsappText)
            askPermissions(
                345, *viewModel.permissionsFor(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            )
        }
    }

    /** The download (and share) waiting for the storage permission asked under 345. */
    private var pendingDownload: Pair<Boolean?, String?>? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked. On denial nothing runs and the pending pair
        // stays stored.
        if (requestCode == 345 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            pendingDownload?.let { downloadVideo(it.first, it.second) }
    }

    private fun showDeleteDialog() {
        val dialog = ConfirmDialog(
            this,
            5,
            R.drawable.ic_delete_dialog,
            resources.getString(R.string.delete_video),
            resources.getString(R.string.delete_video_msg),
            resources.getString(R.string.delete_caps),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onNegativeClick(action: Int) {

                }

                // Deletes only when the saved video has an id. The observer call runs on each
                // confirm, but observeDeleteState registers it only once.
                override fun onPositiveClick(action: Int) {
                    viewModel.myVideoData()?.videoId?.let {
                        viewModel.deleteVideo(it)
                    }
                    observeDeleteState()
                }
            }, false, "", true
        )

        dialog.show()
    }

    private fun onShareClick(view: View) {
        val myVideoData = viewModel.myVideoData()
        // false leaves the share intent without a target package; the video's shareText becomes
        // the message text.
        shareVideo(false, myVideoData?.shareText)
    }

    private fun onWhatsappClick(view: View) {
        val myVideoData = viewModel.myVideoData()
        shareVideo(true, myVideoData?.shareText)
    }

    private fun onDownloadClick(view: View) {
        val myVideoData = viewModel.myVideoData()
        // A null share flag asks for a download with nothing shared afterwards.
        checkStoragePermissionAndShare(null, myVideoData?.shareText)
        trackEvent("grow_video_download_click")
    }

    private fun onDeleteClick(view: View) {
        showDeleteDialog()
        trackEvent("grow_video_delete_click")
    }

    private fun onEditClick(view: View) {
        // This checks enabled, while handleTemplateFormState toggles clickable during loading, so
        // these are two separate guards.
        if (!view.isEnabled) return

        // The template decides the next screen. "courseScreen" and "batchScreen" go straight to
        // RecipientDetailsActivity with "course" or "batch". Any other value, including null,
        // fetches the form and waits for templateFormState.
        val screenToOpen = viewModel.videoTemplate()?.templateFormScreen
        when (screenToOpen) {
            "courseScreen" -> {
                startActivity(
                    viewModel.videoTemplate()?.templateId?.let {
                        RecipientDetailsActivity.createIntent(
                            this@GrowVideoPlayActivity,
                            it,
                            "course",
                            intent.getStringExtra("PARAM_CATEGORY_TYPE")
                        )
                    }
                )
                trackEvent("grow_video_edit_click")
            }

            "batchScreen" -> {
                startActivity(
                    viewModel.videoTemplate()?.templateId?.let {
                        RecipientDetailsActivity.createIntent(
                            this@GrowVideoPlayActivity,
                            it,
                            "batch",
                            intent.getStringExtra("PARAM_CATEGORY_TYPE")
                        )
                    }
                )
                trackEvent("grow_video_edit_click")
            }

            else -> {
                viewModel.videoTemplate()?.templateId?.let {
                    // The fetched form comes back through observeTemplateForm and
                    // handleTemplateFormState, not from this call.
                    viewModel.fetchTemplateForm(it, null, null)
                }
                trackEvent("grow_video_edit_click")

            }
        }

    }

    /**
     * Loading makes the edit button unclickable so repeated taps can't start more fetches while
     * one is pending; success and error both make it clickable again.
     */
    private fun handleTemplateFormState(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                viewModel.progressState().setLoading(true)
                binding.editButton.isClickable = false
            }

            ResourceStatus.SUCCESS -> {
                viewModel.progressState().setLoading(false)
                // The data is cast to the form model; a null result or a null inner form opens
                // nothing.
                val result = (resource.data as GrowVideoTemplateFormModel?)
                result?.videoTemplateFormModel?.let {
                    // SINGLE_TOP keeps a repeated delivery from stacking a second edit screen when
                    // one is already on top.
                    startActivity(
                        VideoEditFormActivity.createIntent(
                            this, it, false, intent.getStringExtra(
                                "PARAM_CATEGORY_TYPE"
                            )
                        )
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                }
                binding.editButton.isClickable = true
            }

            ResourceStatus.ERROR -> {
                viewModel.progressState().setLoading(false)
                onError(resource.error?.localizedMessage)
                binding.editButton.isClickable = true
            }

            else -> {}
        }
    }

    // observers
    private var deleteStateObserved = false

    /**
     * The flag gives the delete LiveData a single observer across repeated confirms. Extra
     * observers would repeat the toast and the navigation for each emission.
     */
    private fun observeDeleteState() {
        if (deleteStateObserved) return
        deleteStateObserved = true
        viewModel.deleteVideoState().observe(this) {
            handleDeleteState(it)
        }
    }

    private fun handleDeleteState(resource: Resource<*>) {
        when (resource.status) {
            ResourceStatus.LOADING -> {
                viewModel.progressState().setLoading(true)
            }

            ResourceStatus.SUCCESS -> {
                viewModel.progressState().setLoading(false)
                showToast(R.string.video_deleted)
                // CLEAR_TOP returns to an existing MyVideosActivity in the task and closes the
                // screens above it, this one included.
                val intentToOpen = Intent(this, MyVideosActivity::class.java)
                intentToOpen.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intentToOpen)
            }

            ResourceStatus.ERROR -> {
                viewModel.progressState().setLoading(false)
                onError(resource.error?.localizedMessage)
            }

            else -> {}
        }
    }

    /**
     * Shares only a file already on disk. The local name is the plain title when numbering is 0,
     * otherwise FileNameBuilder.build(title, n); for example, numbering 2 uses build(title, 2).
     */
    private fun shareVideo(whatsApp: Boolean, whatsAppHeader: String?) {
        trackEvent("grow_video_share_click", whatsApp)

        val title = viewModel.myVideoData()?.videoTitle
        val url = viewModel.myVideoData()?.videoUrl

        if (title != null && url != null) {
            val existingFile = if (viewModel.fileNumbering(title) == 0) {
                AudioFileUtils.getFile(this, title)
            } else {
                AudioFileUtils.getFile(this, FileNameBuilder.build(title, viewModel.fileNumbering(title)))
            }

            // The file is exposed as a content URI through the app's FileProvider authority, and
            // the receiver is granted read permission on it.
            if (existingFile?.exists() == true) {
                val fileUri: Uri? = FileProvider.getUriForFile(
                    this, resources.getString(
                        R.string.valmera_provider_authority
                    ), existingFile
                )
                if (fileUri != null) {
                    val shareIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        setDataAndType(fileUri, contentResolver.getType(fileUri))
                        putExtra(Intent.EXTRA_STREAM, fileUri)
                        putExtra(Intent.EXTRA_TEXT, whatsAppHeader)
                        val whatsAppPackage = "com.whatsapp"
                        // WhatsApp mode pins the package. If that app is not installed,
                        // startActivity throws ActivityNotFoundException, which is caught, and
                        // nothing is shown.
                        if (whatsApp) {
                            setPackage(whatsAppPackage)
                        }
                    }
                    try {
                        startActivity(shareIntent)
                    } catch (ex: ActivityNotFoundException) {

                    }
                }
            } else {
                // A missing file becomes a download that keeps the share flag. onDownloadComplete
                // then calls back into this method, which now finds the file and shares it.
                checkStoragePermissionAndShare(whatsApp, whatsAppHeader)
            }
        } else {
            Log.d(
                "GrowVideoPlayActivity",
                "downloadAndShare: Either Video title or download url was null for video"
            )
        }
    }

    /**
     * videoTitle and timesTried are passed only by the retry path; a first call takes the title
     * from the saved video.
     */
    private fun downloadVideo(
        shareToWhatsapp: Boolean?,
        whatsappText: String?,
        videoTitle: String? = null,
        timesTried: Int = 0
    ) {
        val title = videoTitle ?: viewModel.myVideoData()?.videoTitle
        val url = viewModel.myVideoData()?.videoUrl

        if (title != null && url != null) {
            val existingFile = if (viewModel.fileNumbering(title) == 0) {
                AudioFileUtils.getFile(this, title)
            } else {
                AudioFileUtils.getFile(this, FileNameBuilder.build(title, viewModel.fileNumbering(title)))
            }
            // The already-downloaded check uses the same numbered-name rule as shareVideo, so both
            // look for the same file.
            if (existingFile?.exists() == true) {
                showMessage(getString(R.string.video_already_downloaded))
            } else {
                val customVideoDownloader = VideoDownloader.create(this, title, url, object :
                    VideoDownloader.DownloadCallback {

                    override fun onDownloadError(errorMsg: String?, errorCode: Int) {
                        // On error code 1001 retry up to three times under the next numbered file name
                        if (errorCode == VideoDownloader.ERROR_FILE) {
                            if (timesTried < 3) {
                                // Retries pass an already numbered title, so numbering is keyed on
                                // the saved video's own title, keeping one counter per video.
                                val baseTitle = viewModel.myVideoData()?.videoTitle ?: title
                                viewModel.incrementFileNumbering(baseTitle)
                                downloadVideo(
                                    shareToWhatsapp,
                                    whatsappText,
                                    FileNameBuilder.build(
                                        baseTitle,
                                        viewModel.fileNumbering(baseTitle)
                                    ),
                                    timesTried + 1
                                )
                            } else {
                                errorMsg?.let { showMessage(it) }
                            }
                        } else {
                            errorMsg?.let { showMessage(it) }
                        }
                    }

                    override fun onDownloadComplete(file: File) {
                        showMessage(getString(R.string.video_downloaded))
                        // A null flag means a plain download, so nothing is shared.
                        shareToWhatsapp?.let {
                            shareVideo(it, whatsappText)
                        }
                    }

                    override fun onDownloadCancelled() {}
                })
                customVideoDownloader.show()
            }
        }
    }

    /**
     * Builds the analytics map. Saved-video mode sends video_id and the video's categoryType;
     * template mode sends template_id and the category extra, or an empty string when it is
     * absent. share_medium is added only for share events and tutor_id only for tutors. For
     * example, a WhatsApp share of a saved video sends video_id, category, share_medium "whatsapp"
     * and screen_name.
     */
    private fun trackEvent(eventName: String, shareToWhatsapp: Boolean? = null) {
        val eventMap = HashMap<String, Any>()
        viewModel.myVideoData()?.videoId?.let {
            eventMap["video_id"] = it
        }

        if (viewModel.myVideoData() == null) {
            viewModel.videoTemplate()?.templateId?.let {
                eventMap["template_id"] = it
            }
            eventMap["category"] = intent.getStringExtra("PARAM_CATEGORY_TYPE") ?: ""
        }

        viewModel.myVideoData()?.categoryType?.let {
            eventMap["category"] = it
        }

        if (shareToWhatsapp != null) {
            eventMap["share_medium"] = if (shareToWhatsapp) "whatsapp" else "others"
        }
        if (viewModel.isTutor()) {
            eventMap["tutor_id"] = viewModel.dataManager().getTutorId()
        }

        eventMap["screen_name"] = "growth_videos_player"
        Analytics.logEvent(eventName, eventMap, this)
    }
}
