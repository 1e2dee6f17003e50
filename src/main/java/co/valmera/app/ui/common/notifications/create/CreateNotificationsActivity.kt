/*
 * Screen for writing a notification with title, message, optional image, landing screen,
 * recipients, schedule time and SMS option, either as a new one or as an edit of one passed in as
 * PARAM_NOTIFICATION_DATA. onCreate fills the form from a view deeplink's path segments or from
 * intent extras, and then bindClickListeners wires the controls, reading editMode to choose
 * defaults. Recipients, the landing screen and images come back from other screens through
 * onActivityResult under the companion request codes. They are kept in fields that buildPayload
 * turns into a JSON string. On send, a remote image URL lets the payload go straight to the
 * presenter, while a local image or no image sends it through AttachmentUploadService. SMS length
 * is fetched from the presenter as the message changes, debounced through a PublishSubject, and
 * shown by onSmsCountFetched.
 */
package co.valmera.app.ui.common.notifications.create

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.data.model.sms.SmsCountDetailModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.attachment.AttachmentUploadService
import co.valmera.app.ui.common.bottomSheet.MyBottomSheet
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.NotificationRecipientsActivity
import co.valmera.app.ui.common.notifications.landing.LandingActivity
import co.valmera.app.ui.common.notifications.landing.LandingModel
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.utils.CommonUtils
import co.valmera.app.utils.FileUtils
import co.valmera.app.utils.ImageUtils
import utils.ViewUtils
import databinding.ActivityCreateNotificationsBinding
import adapters.NotificationRecipientsAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import helpers.DateUtils2
import helpers.DeeplinkNavigator
import helpers.ActivityUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import picker.PickerBuilder
import sorting.SortType
import mvp.NotificationsMvpPresenter
import mvp.NotificationsMvpView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import kotlin.math.roundToInt
import analytics.Analytics
import events.NotificationSentEvent
import callbacks.SmsCountView

class CreateNotificationsActivity : BaseActivity(), NotificationsMvpView, NotificationRecipientsAdapter.RecipientsAdapterListener, SmsCountView {

    private lateinit var binding: ActivityCreateNotificationsBinding
    /**
     * Labels shown as recipient chips in create mode, one per recipient kind, rebuilt from scratch
     * in the REQUEST_RECIPIENTS_CODE result. Outside edit mode the send button requires at least
     * one entry. buildPayload joins them into "recipients", and onRemoveClicked decides what to
     * clear by looking for "Course(s)" or "Batch(s)" in the label text.
     */
    private var recipientLabels = ArrayList<String>()
    /**
     * Built once, from the first SMS count response whose infoMessageList is non-empty, and reused
     * afterwards; until then tapping the info icon shows nothing.
     */
    private var countInfoSheet: NotificationCountInfoSheet? = null

    @Inject
    lateinit var presenter: NotificationsMvpPresenter<NotificationsMvpView>
    /**
     * Holds the chosen schedule time. initViews sets it to the current time, the schedule switch
     * resets it to now in create mode, and the date and time pickers overwrite its fields.
     * sendNotification does nothing at all while it is null.
     */
    private var scheduleCalendar: Calendar? =null
    /**
     * App-downloads recipient returned by the recipients screen; it counts as selected only when
     * its name is non-null, and its value is sent as "appDownloads".
     */
    private var appDownloadsRecipient: RecipientModel? = null
    private var recipientsAdapter: NotificationRecipientsAdapter? = null
    /**
     * Selected batches and courses from the recipients screen. Their values become batchIdArr and
     * courseIdArr in the payload, and they are passed back to the recipients screen so it can
     * restore the selection.
     */
    private var selectedBatches: ArrayList<RecipientModel>? = null
    private var selectedCourses: ArrayList<RecipientModel>? = null
    /**
     * Batches and courses the recipients screen reported as deselected; whenever non-null they are
     * sent as unselectedBatchIdArr and unselectCourseIdArr, even after the matching chip was
     * removed.
     */
    private var unselectedBatches: ArrayList<RecipientModel>? = null
    private var unselectedCourses: ArrayList<RecipientModel>? = null
    /**
     * -1 means the recipients screen reported no value; any other value, including null, is sent
     * as allCourses or allBatches. Example: a result extra of 1 gives "allCourses":1, while a
     * missing extra reads as -1 and the key is left out.
     */
    private var allCoursesSelected:Int? = -1
    private var allBatchesSelected:Int? = -1
    /**
     * Attached to etMessage only while the SMS checkbox is checked, so count requests stop when
     * SMS is off.
     */
    private var messageTextWatcher: TextWatcher? = null

    private var appDownloadsSelected = false
    private var batchesSelected = false
    private var coursesSelected = false
    /**
     * True when an existing notification was passed in. It locks recipients, drops them from the
     * payload, selects the edit API and skips the create-mode defaults in bindClickListeners.
     */
    private var editMode = false
    /**
     * True when the image is a remote URL (a banner from a deeplink or extra, or a library pick),
     * in which case sendNotification submits through the presenter directly. False means
     * imageName, if set, goes to AttachmentUploadService.
     */
    private var imageIsUrl = false
    /**
     * Set when the screen was opened from a view deeplink; onBackPressed then goes to
     * LoginLandingActivity instead of the previous screen.
     */
    private var fromDeeplink = false

    /**
     * Landing screen chosen in LandingActivity or restored from deeplinkForEdit; it is serialized
     * into the payload and passed back to LandingActivity to preselect.
     */
    private var landingModel: LandingModel? = null

    private var notificationId: String? = null

    /**
     * Image name: a local file path after a device pick, the last URL segment for banners, a title
     * for library images, or the stored name when editing. Non-empty values go into the payload
     * and, on the upload path, into PARAM_PHOTOS.
     */
    private var imageName:String?=""
    /**
     * Remote image URL, empty for local picks; sent as imageUrl only when non-empty.
     */
    private var imageUrl:String=""
    /**
     * Records which picker row ("icon" or "text") opened the bottom sheet; it must be set before
     * onBottomSheetItemClicked reads it, or the lateinit access throws.
     */
    private lateinit var clickFrom:String
    /**
     * Carries message text into a 500 ms debounce so the SMS count is fetched once typing pauses;
     * its subscription is disposed in onDestroy.
     */
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateNotificationsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Injection has to run before anything touches the lateinit presenter, including the
        // isLoggedIn check below.
        initPresenter()
        initViews()

        // A view deeplink fills the form from its path segments: segment 2 is the title, 3 the
        // message and 4 a banner image URL. Example: a path with four segments sets title and
        // message only; sizes other than 3 to 5 fill nothing.
        if(intent.action != null && intent.action == Intent.ACTION_VIEW){
            try {
                if(presenter.isLoggedIn()) {
                    val data: Uri? = intent?.data
                    val queryList = data?.pathSegments

                    when (queryList?.size) {
                        3 -> binding.etTitle.setText(queryList[2])

                        4 -> {
                            binding.etTitle.setText(queryList[2])
                            binding.etMessage.setText(queryList[3])
                        }

                        5 -> {
                            binding.etTitle.setText(queryList[2])
                            binding.etMessage.setText(queryList[3])
                            // A blank fifth segment leaves the image area hidden.
                            if (queryList[4]?.isNotEmpty() == true){
                                loadBannerImage(queryList[4].trim())
                            }
                        }
                    }
                    fromDeeplink = true
                }else{
                    // Without a session the user is sent to login and this screen closes.
                    startActivity(Intent(this, LoginLandingActivity::class.java))
                    finish()
                }
            }catch (e:Exception){
                // Any failure while reading the deeplink logs the exception, shows an error and
                // closes the screen before listeners are bound.
                ActivityUtils.logException(e)
                showMessage(R.string.error_loading)
                finish()
                return
            }
        }else{
            // Without a deeplink, extras can prefill title, message and banner image.
            if (intent.hasExtra("PARAM_NOTIFICATION_TITLE_TEXT")) {
                binding.etTitle.setText(intent.getStringExtra("PARAM_NOTIFICATION_TITLE_TEXT"))
            }

            if (intent.hasExtra("PARAM_NOTIFICATION_DETAIL_TEXT")) {
                binding.etMessage.setText(intent.getStringExtra("PARAM_NOTIFICATION_DETAIL_TEXT"))
            }

            if (intent.hasExtra("PARAM_NOTIFICATION_BANNER_IMAGE_URL")) {
                intent.getStringExtra("PARAM_NOTIFICATION_BANNER_IMAGE_URL")?.let {
                    if (it.isNotEmpty()) loadBannerImage(it.trim())
                }
            }

            // Edit mode is switched on after the form is filled but before bindClickListeners,
            // which reads editMode to skip the create-mode defaults.
            if (intent.hasExtra("PARAM_NOTIFICATION_DATA")
                    && intent.getParcelableExtra<NotificationData>("PARAM_NOTIFICATION_DATA") != null) {
                populateFromNotification(intent)
                editMode = true
            }
        }

        // Has to come after the fields are filled: populateFromNotification checks the schedule
        // switch and SMS box before these listeners exist, which is why that method also updates
        // the matching views itself.
        bindClickListeners()
    }

    /**
     * Returns the text after the last slash. Example: "a/b/photo.png" gives "photo.png"; with no
     * slash lastIndexOf is -1, so the start index is 0 and the whole string is returned.
     */
    private fun getFileName(attachment: String): String {
        return attachment.substring(attachment.lastIndexOf("/") + 1)
    }

    /**
     * Called before the date dialog so the keyboard and the edit fields' focus do not stay behind
     * it.
     */
    private fun clearFocusAll() {
        binding.etMessage.clearFocus()
        binding.etTitle.clearFocus()
        hideKeyboard()
    }

    /**
     * Opens the photo picker for one image without camera; onActivityResult reads a
     * SELECTED_PHOTOS list in its REQUEST_PICK_IMAGE branch.
     */
    private fun openFilePicker() {
        PickerBuilder.instance
                .setMaxCount(1)
                .setActivityTheme(R.style.FilePickerTheme)
                .enableCameraSupport(false)
                .sortDocumentsBy(SortType.NAME)
                .pickPhoto(this)
    }

    /**
     * Builds the request body as a JSON string from the form and selection fields. It is called at
     * send time, for the presenter or for the upload service bundle, so it reflects the form as it
     * is at that moment.
     */
    private fun buildPayload(): String {
        val formParams = JsonObject()
        formParams.addProperty("notificationText", binding.etMessage.text.toString())
        // The title field is sent under notificationType; populateFromNotification turns the type
        // back into a label when editing.
        formParams.addProperty("notificationType", binding.etTitle.text.toString())

        // recipients are only sent when creating, not when editing
        if (!editMode) {
            // joinToString separates with ", " by default, and populateFromNotification splits on
            // "," and trims, so labels round-trip: A and B become "A, B" and come back as A and B.
            formParams.addProperty("recipients", recipientLabels.joinToString())

            if (coursesSelected) {
                val courseInn = JsonArray()

                selectedCourses?.map {
                    courseInn.add(it.value)
                }

                formParams.add("courseIdArr", courseInn)
            }

            // Uses the -1 sentinel: the key is added for any other value, and Gson stores a null
            // Int as JSON null.
            if (allCoursesSelected == null || allCoursesSelected != -1) {
                formParams.addProperty("allCourses", allCoursesSelected)
            }

            if (batchesSelected) {
                val batchInn = JsonArray()

                selectedBatches?.map {
                    batchInn.add(it.value)
                }

                formParams.add("batchIdArr", batchInn)
            }

            if (allBatchesSelected == null || allBatchesSelected != -1) {
                formParams.addProperty("allBatches", allBatchesSelected)
            }

            if (appDownloadsSelected) {
                formParams.addProperty("appDownloads", appDownloadsRecipient?.value)
            }

            // Sent whenever the list exists, independent of the selected flags.
            unselectedBatches?.let {
                val batchOutIn = JsonArray()
                for (unselectedBatch in it) {
                    batchOutIn.add(unselectedBatch.value)
                }
                formParams.add("unselectedBatchIdArr", batchOutIn)
            }

            unselectedCourses?.let {
                val courseOutIn = JsonArray()
                for (unselectedCourse in it) {
                    courseOutIn.add(unselectedCourse.value)
                }
                formParams.add("unselectCourseIdArr", courseOutIn)
            }
        }

        // The landing model is nested as a JSON string so populateFromNotification can rebuild it
        // with Gson when editing; with no landing model Gson writes "null".
        formParams.addProperty("deeplinkForEdit", Gson().toJson(landingModel))

        // scheduledAt comes from the text in tvDateTime, not from scheduleCalendar: the text is
        // parsed with the date and time pattern built here and rewritten in the same form
        // populateFromNotification parses. The text set through DateUtils2.formatDateTime is
        // therefore expected to match that pattern.
        if (binding.swSchedule.isChecked) {
            if(scheduleCalendar != null){
                val dateTime = binding.tvDateTime.getText().toString()
                val expectedPattern = String.format(getString(R.string.comma_separated_full_date_time),
                        DateUtils2.DATE_FORMAT, DateUtils2.TIME_FORMAT)
                formParams.addProperty("scheduledAt",
                        DateUtils2.convertDateFormat(dateTime, expectedPattern, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
            }
        } else {
            // When the switch is off an empty scheduledAt is sent, rather than leaving the key
            // out.
            formParams.addProperty("scheduledAt", "")
        }

        // The SMS option is sent as 1 or 0.
        formParams.addProperty("sendSMS", if (binding.cbSendSms.isChecked) 1 else 0)

        if (!TextUtils.isEmpty(imageUrl)){
            formParams.addProperty("imageUrl", imageUrl)
        }
        if (!TextUtils.isEmpty(imageName)){
            formParams.addProperty("imageName", imageName)
        }

        return Gson().toJson(formParams, JsonObject::class.java)
    }

    /**
     * Remove action for an image restored from an existing notification; it clears name and URL
     * and leaves imageIsUrl as it is.
     */
    private fun getEditImageClickListener(): View.OnClickListener {
        return View.OnClickListener { view ->
            binding.layoutImage.root.visibility = View.GONE
            imageName = ""
            imageUrl = ""
        }
    }

    /**
     * Shows the same two-option sheet as the icon picker; only the stored clickFrom value differs.
     * Item type 0 opens the library and 1 the device picker, as handled in
     * onBottomSheetItemClicked.
     */
    private fun getTextPickerClickListener(): View.OnClickListener {
        return View.OnClickListener {view ->
            setClickFrom("text")
            val list = arrayListOf(
                MyBottomSheetDTO(getString(R.string.label_select_from_library), R.drawable.ic_image_gray, 0),
                MyBottomSheetDTO(getString(R.string.label_upload_image), R.drawable.ic_upload_gray, 1)
            )

            val myBottomSheet = MyBottomSheet(supportFragmentManager, this, true)
            myBottomSheet.show(supportFragmentManager, "Select Upload Type")
            myBottomSheet.setItems(list)

        }
    }

    /**
     * Removes a recipient chip in create mode. The empty-list guard avoids indexing into no
     * labels; in edit mode nothing changes, and the adapter there was made non-removable.
     */
    override fun onRemoveClicked(position: Int) {
        if (recipientLabels.size < 1) {
            return
        }

        if (!editMode) {

            // The chip kind is recognised from its text; any label without Course(s) or Batch(s)
            // is taken as the app-downloads chip. Only the selected list and flag are cleared, so
            // allCourses, allBatches and the unselected lists still go into the payload.
            if (recipientLabels[position].contains("Course(s)", ignoreCase = true)) {
                coursesSelected = false
                selectedCourses?.clear()
                recipientLabels.removeAt(position)
                recipientsAdapter?.updateList(recipientLabels)
            } else if (recipientLabels[position].contains("Batch(s)", ignoreCase = true)) {
                batchesSelected = false
                selectedBatches?.clear()
                recipientLabels.removeAt(position)
                recipientsAdapter?.updateList(recipientLabels)
            } else {
                appDownloadsSelected = false
                appDownloadsRecipient = null
                recipientLabels.removeAt(position)
                recipientsAdapter?.updateList(recipientLabels)
            }
        }
    }

    private fun getDatePickClickListener(): View.OnClickListener {
        return View.OnClickListener { view: View? ->
            onSelectDateTimeClicked()
        }
    }

    /**
     * Closing goes through onBackPressed, so the deeplink rule applies here too.
     */
    override fun onSuccess() {
        this.onBackPressed()
    }

    /**
     * Opens a date dialog prefilled from scheduleCalendar with today as the earliest date; a
     * picked date then leads to the time dialog.
     */
    fun onSelectDateTimeClicked() {
        clearFocusAll()
        val dialogFragment = DatePickerDialogFragment()
        scheduleCalendar?.let{
            dialogFragment.setDate(
                    it.get(Calendar.YEAR),
                    it.get(Calendar.MONTH),
                    it.get(Calendar.DAY_OF_MONTH)
            )
        }
        dialogFragment.setMinDate(Calendar.getInstance().timeInMillis)
        dialogFragment.setDateSetListener { year, month, dayOfMonth ->
            onDateSet(year, month, dayOfMonth)
        }
        dialogFragment.show(supportFragmentManager, DatePickerDialogFragment.TAG)
    }

    /**
     * The date is written into scheduleCalendar as soon as it is picked, before a time is chosen;
     * tvDateTime only changes in onTimeSet.
     */
    private fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
        scheduleCalendar?.set(Calendar.YEAR, year)
        scheduleCalendar?.set(Calendar.MONTH, month)
        scheduleCalendar?.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        showTimePicker()
    }

    private fun showTimePicker() {
        val picker = TimePickerDialogFragment()
        scheduleCalendar?.let{
            picker.setTime(it.get(Calendar.HOUR_OF_DAY), it[Calendar.MINUTE], false)
        }
        picker.setTimeSetListener { hour: Int, minute: Int ->
            onTimeSet(hour, minute)
        }
        picker.show(supportFragmentManager, TimePickerDialogFragment.TAG)
    }

    /**
     * Completes the schedule with hour and minute and shows the formatted value in tvDateTime,
     * which buildPayload later parses for scheduledAt.
     */
    private fun onTimeSet(hour: Int, minute: Int) {
        scheduleCalendar?.set(Calendar.HOUR_OF_DAY, hour)
        scheduleCalendar?.set(Calendar.MINUTE, minute)
        scheduleCalendar?.time?.let{
            binding.tvDateTime.text = DateUtils2.formatDateTime(it.time)
        }
    }

    private fun getRemoveImageClickListener(): View.OnClickListener {
        return View.OnClickListener { v: View ->
            onRemoveDeeplinkImage(v)
        }
    }

    private fun getRemovePickImageClickListener(): View.OnClickListener {
        return View.OnClickListener { v: View ->
            onRemovePickedImage(v)
        }
    }

    /**
     * Remove action for a library image: hides the preview and ratio note and resets all three
     * image fields, so the next send carries no image.
     */
    private fun onRemoveDeeplinkImage(v: View) {
        binding.layoutImage.root.visibility = View.GONE
        binding.tvImageRatioOk.visibility = View.GONE
        imageName = ""
        imageUrl = ""
        imageIsUrl = false
    }

    /**
     * Remove action for a device-picked image; imageUrl is already empty after a pick, so only
     * imageName is cleared.
     */
    private fun onRemovePickedImage(v: View) {
        binding.tvImageRatioWarning.visibility = View.GONE
        binding.tvImageRatioOk.visibility = View.GONE
        binding.layoutImage.root.visibility = View.GONE
        imageName = ""
    }

    private fun setClickFrom(value: String){
        clickFrom = value
    }
    private fun getClickFrom():String{
        return clickFrom
    }

    /**
     * Attaches this screen as the presenter's view; onDestroy detaches it.
     */
    private fun initPresenter(){
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Wires the form's click and change listeners. In create mode it also seeds tvDateTime with
     * the current time and the SMS box from the stored SMS setting.
     */
    private fun bindClickListeners() {

        binding.llIconPicker.setOnClickListener(getIconPickerClickListener())

        binding.llTextPicker.setOnClickListener(getTextPickerClickListener())

        binding.llDateTime.setOnClickListener(getDatePickClickListener())

        if (!editMode) binding.tvDateTime.text = DateUtils2.formatDateTime(Calendar.getInstance().time.time)

        // Turning scheduling on shows the time row and relabels the send button; in create mode it
        // also resets scheduleCalendar and tvDateTime to now, discarding an earlier pick. Turning
        // it off hides the row and keeps the calendar, and buildPayload then sends an empty
        // scheduledAt.
        binding.swSchedule.setOnCheckedChangeListener { buttonView, isChecked ->
            val hashMap = HashMap<String, Any>()
            hashMap["isEdit"] = editMode
            hashMap["isChecked"] = isChecked

            if (isChecked) {
                binding.btnSend.text = getString(R.string.schedule)
                binding.llScheduleTime.visibility = View.VISIBLE

                if (!editMode) {
                    scheduleCalendar =  Calendar.getInstance()
                    scheduleCalendar!!.time.time.let {
                        binding.tvDateTime.text = DateUtils2.formatDateTime(it)
                    }
                }

            } else {
                binding.btnSend.text = getString(R.string.send)
                binding.llScheduleTime.visibility = View.GONE
            }
        }

        binding.llLandingScreen.setOnClickListener(getLandingClickListener())

        binding.tvAddRecipients.setOnClickListener(getRecipientsRowClickListener())

        binding.llRecipients.setOnClickListener(getRecipientsRowClickListener())

        binding.btnSend.setOnClickListener(getSendClickListener())

        // While checked, an SMS count is fetched for the current message and the debounced watcher
        // follows later edits; unchecking removes the watcher so no more requests are made.
        binding.cbSendSms.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                binding.ivSmsInfo.visibility = View.VISIBLE
                binding.smsCountView.visibility = View.VISIBLE
                presenter.fetchSmsCount(binding.etMessage.text.toString(), "TYPE_CUSTOM_NOTIFICATION")
                binding.etMessage.addTextChangedListener(messageTextWatcher)
            } else {
                binding.ivSmsInfo.visibility = View.GONE
                binding.smsCountView.visibility = View.GONE
                binding.etMessage.removeTextChangedListener(messageTextWatcher)
            }
        }

        // When the stored setting turns the box on, this fires the listener above, which starts
        // the SMS count.
        if (!editMode) binding.cbSendSms.isChecked = ViewUtils.isTrue(presenter.getDataManager().getSmsSetting())
    }

    /**
     * In create mode at least one recipient chip is required before validation; in edit mode
     * recipients are fixed, so validation runs directly.
     */
    private fun getSendClickListener(): View.OnClickListener {
        return View.OnClickListener { view: View? ->
            if (!editMode) {
                if (recipientLabels.size > 0)
                    validateForm()
                else
                    showToast(getString(R.string.select_atleast_one_recipient))
            }else {
                validateForm()
            }
        }
    }

    /**
     * Checks, in order, a title of at least three characters, then a recipient kind or edit mode,
     * then a chosen landing screen. Example: title "Hi" has length 2 and stops at the first toast.
     * With no recipient kind in create mode nothing happens and no message is shown.
     */
    private fun validateForm() {
        if (binding.etTitle.text.isEmpty() || binding.etTitle.text.toString().length <= 2) {
            showToast(getString(R.string.enter_title_min_3_char))
        } else if (appDownloadsSelected || batchesSelected || coursesSelected || editMode) {
            if (binding.tvLandingScreen.text.isEmpty()) {
                showToast(getString(R.string.select_landing_screen))
            } else {
                // The API tag only travels to the upload service in its bundle; the direct
                // presenter path picks create or edit from editMode in submitNotification.
                if (editMode) {
                    sendNotification("API_CREATE_EDIT_NEW_NOTIFICATION")
                } else {
                    sendNotification("API_CREATE_NEW_NOTIFICATION")
                }
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.notification_text)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Sets up the toolbar, the horizontal recipient list, the default schedule time and the
     * debounced SMS counting.
     */
    private fun initViews() {
        setupToolbar()

        recipientsAdapter = NotificationRecipientsAdapter(this, arrayListOf(), true, this)
        binding.rvRecipients.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false )
        binding.rvRecipients.adapter = recipientsAdapter
        scheduleCalendar = Calendar.getInstance()

        binding.etMessage.movementMethod = ScrollingMovementMethod()

        searchSubject = PublishSubject.create<String>()

        // debounce waits for 500 ms without new text, so typing "hello" quickly gives one request
        // for "hello". Results arrive on the main thread, and errors only print a stack trace.
        searchDisposable = searchSubject?.debounce(500, TimeUnit.MILLISECONDS)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ onSearchTextChanged(it) }, { onSearchError(it) })

        binding.ivSmsInfo.setOnClickListener { onCountInfoClick(it)}

        // Blank text resets the counter to 0 without a request; any other text goes through the
        // debounce.
        messageTextWatcher = object : TextWatcher{
            override fun afterTextChanged(query: Editable?) {
                if(!query?.toString().isNullOrBlank()){
                    getSearchSubject()?.onNext(query.toString())
                }else{
                    binding.smsCountView.setProgress(0f)
                    binding.smsCountView.setText("0")
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        }
    }

    private fun getSearchSubject(): PublishSubject<String>? {
        return searchSubject
    }

    private fun onSearchTextChanged(query: String?) {
        presenter.fetchSmsCount(query, "TYPE_CUSTOM_NOTIFICATION")
    }

    private fun onSearchError(throwable: Throwable?) {
        throwable?.printStackTrace()
    }

    private fun getIconPickerClickListener(): View.OnClickListener {
        return View.OnClickListener {view ->
            setClickFrom("icon")

            val list = arrayListOf(
                MyBottomSheetDTO(getString(R.string.label_select_from_library), R.drawable.ic_image_gray, 0),
                MyBottomSheetDTO(getString(R.string.label_upload_image), R.drawable.ic_upload_gray, 1)
            )

            val myBottomSheet = MyBottomSheet(supportFragmentManager, this, true)
            myBottomSheet.show(supportFragmentManager, "Select Upload Type")
            myBottomSheet.setItems(list)
        }
    }

    /**
     * Opens LandingActivity with the current landing model so it can be preselected; the choice
     * returns under REQUEST_LANDING_SCREEN_CODE.
     */
    private fun getLandingClickListener(): View.OnClickListener {
        return View.OnClickListener {v: View ->
            val hashMap = HashMap<String, Any?>()
            hashMap["isEdit"] = editMode

            landingModel?.let {
                hashMap["selectedScreen"] = it.getScreenName().toString()
            }?:kotlin.run { hashMap["selectedScreen"] = "None" }


            val intent = Intent(this, LandingActivity::class.java)

            this.landingModel?.let {
                intent.putExtra("param_landing_model", this.landingModel)
            }

            startActivityForResult(intent, REQUEST_LANDING_SCREEN_CODE)
        }
    }

    private fun getRecipientsRowClickListener(): View.OnClickListener {
        return View.OnClickListener { v: View ->
            openRecipients()
        }
    }

    /**
     * Sends the whole current selection, including the all-selected sentinels, to the recipients
     * screen so it can restore it; the result replaces all of it in onActivityResult. In edit mode
     * recipients cannot be changed.
     */
    private fun openRecipients() {
        if (!editMode) {
            val intent = Intent(this, NotificationRecipientsActivity::class.java)

            intent.putExtra("PARAM_ALL_COURSES_SELECTED", allCoursesSelected)
            intent.putExtra("PARAM_ALL_BATCHES_SELECTED", allBatchesSelected)
            selectedBatches?.let {
                intent.putExtra("PARAM_SELECTED_BATCHES_ARRAY", it)
            }

            selectedCourses?.let {
                intent.putExtra("PARAM_SELECTED_COURSES_ARRAY", it)
            }

            appDownloadsRecipient?.let {
                intent.putExtra("PARAM_APP_DOWNLOADS_OBJECT", it)
            }

            unselectedBatches?.let {
                intent.putExtra("PARAM_UNSELECTED_BATCHES_ARRAY", it)
            }

            unselectedCourses?.let {
                intent.putExtra("PARAM_UNSELECTED_COURSES_ARRAY", it)
            }

            startActivityForResult(intent, REQUEST_RECIPIENTS_CODE)
        }else{
            Toast.makeText(this, getString(R.string.you_cant_edit_this), Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Direct path for remote images: the payload goes to the presenter with no upload. Edit mode
     * sets RESULT_OK here; create mode does not.
     */
    private fun submitNotification(){
        if (editMode){
            presenter.editNotification(buildPayload(), notificationId)
            setResult(Activity.RESULT_OK)
        }else{
            presenter.createNotification(buildPayload())
        }
    }


    /**
     * Runs only when scheduleCalendar is non-null. A scheduled time the presenter reports as past
     * blocks the send. Otherwise a remote image goes straight to the presenter. A local image or
     * no image goes to AttachmentUploadService with the payload, the API tag and, when editing,
     * the notification id, and the screen then closes.
     */
    private fun sendNotification(apiTag: String?) {
        scheduleCalendar?.let{
            if (binding.swSchedule.isChecked && presenter.isPastTime(it)){
                showError(getString(R.string.notification_time_should_after_current_time))
            }else {

               if (imageIsUrl){
                   submitNotification()
               } else{
                   val service = Intent(this, AttachmentUploadService::class.java)
                   val data = Bundle()

                   // PARAM_PHOTOS is added only when there is an image name; without one the
                   // service still gets the payload.
                   if (!TextUtils.isEmpty(imageName)) {
                       val photos = ArrayList<String>()
                       photos.add(imageName!!)
                       data.putStringArrayList("PARAM_PHOTOS", photos)
                   }

                   if (editMode) {
                       data.putString("PARAM_ID", notificationId)
                   }

                   data.putString("PARAM_NOTIF_TITLE", getString(R.string.sending_notification))
                   data.putString("PARAM_API_TAG", apiTag)
                   // The payload is built at this point, so the service sends the form as it was
                   // when send was pressed.
                   data.putString("PARAM_JSON_OBJECT", buildPayload())

                   service.putExtra("PARAM_BUNDLE", data)
                   startService(service)

                   showMessage(R.string.sending_notification_check_notification_for_details)

                   val notificationSendClickEvent = HashMap<String, Any>()
                   notificationSendClickEvent["tutor_id"] = presenter.getDataManager().getCurrentUserId()
                   notificationSendClickEvent["screen_name"] = "notification"
                   Analytics.logEvent("send_notification_click", notificationSendClickEvent, this)
                   // RESULT_OK is set before closing so the opening screen receives it.
                   setResult(Activity.RESULT_OK)
                   onBackPressed()
               }
            // The sent event is posted on the application's bus for both image paths once the time
            // check passes.
            val cpPerfEvent = NotificationSentEvent()
            (applicationContext as ValmeraApplication).getRxBus()
                .send(cpPerfEvent)
        }
        }
    }

    override fun onSmsCountFetched(smsCountDetailModel: SmsCountDetailModel?) {
        if(smsCountDetailModel == null) return

        // The count is applied only while the message is non-blank, so a response arriving after
        // the field was cleared does not overwrite the 0 set by the watcher.
        if (!binding.etMessage.text.isNullOrBlank()){
            binding.smsCountView.setText(smsCountDetailModel.smsLength.toString())
            binding.smsCountView.setProgress(smsCountDetailModel.smsPercentage)
        }

        // The info sheet is created from the first response carrying info messages; later lists
        // are not applied.
        if (countInfoSheet == null){
            if (!smsCountDetailModel.infoMessageList.isNullOrEmpty())
                countInfoSheet = NotificationCountInfoSheet.newInstance(smsCountDetailModel.infoMessageList)
        }
    }

    private fun onCountInfoClick(view: View){
        countInfoSheet?.show(supportFragmentManager  ,null)
    }


    /**
     * Fills the form from an existing notification for editing. Recipient chips are shown but
     * locked, and recipientLabels stays empty because the send path skips the recipient check in
     * edit mode. The schedule switch and SMS box are set before bindClickListeners attaches their
     * listeners, so the matching views are updated here by hand.
     */
    @SuppressLint("SetTextI18n")
    private fun populateFromNotification(intent: Intent) {
        val notification = intent.getParcelableExtra<NotificationData>("PARAM_NOTIFICATION_DATA")
        notificationId = notification?._id

        recipientsAdapter?.setRemovable(false)

        if (!TextUtils.isEmpty(notification?.type)) {
            // The stored type is turned back into a label for the title field, which buildPayload
            // sends as notificationType.
            binding.etTitle.setText(CommonUtils.getTypeLabel(this, notification?.type))
        }

        notification?.sendSMS?.let {
            if(it.toInt() == 1){
                binding.cbSendSms.isChecked = true
                binding.ivSmsInfo.visibility = View.VISIBLE
                binding.smsCountView.visibility = View.VISIBLE
                binding.etMessage.addTextChangedListener(messageTextWatcher)
            }
        }

        if (!TextUtils.isEmpty(notification?.message)) {
            binding.etMessage.setText(notification?.message)

            notification?.message!!.length
        }

        // deeplinkForEdit is the landing model JSON written by buildPayload. The selected item's
        // name is shown when there is a selected item; otherwise the screen name is used.
        if (!TextUtils.isEmpty(notification?.deeplinkForEdit)){
            val landingModel = Gson().fromJson(notification?.deeplinkForEdit,
                    LandingModel::class.java)

            landingModel?.let {
                this.landingModel = it
                if (it.getSelectedItem() != null) {
                    if (!TextUtils.isEmpty(it.getSelectedItem()?.name)) {
                        binding.tvLandingScreen.text = it.getSelectedItem()?.name
                        binding.llSelectedLanding.visibility = View.VISIBLE
                    }
                }else if(!TextUtils.isEmpty(it.getScreenName())){
                    binding.tvLandingScreen.text = it.getScreenName()
                    binding.llSelectedLanding.visibility = View.VISIBLE
                }
            }
        }


        // A non-empty scheduledAt turns scheduling on. It is parsed with the same pattern
        // buildPayload writes, so scheduleCalendar and tvDateTime show the stored time.
        if (!TextUtils.isEmpty(notification?.scheduledAt)) {
            binding.swSchedule.isChecked = true

            binding.btnSend.text = getString(R.string.schedule)
            binding.llScheduleTime.visibility = View.VISIBLE

            println("Scheduled at time received from server: ${notification?.scheduledAt}")

            scheduleCalendar?.time = CommonUtils.parseDate(notification?.scheduledAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            println("Scheduled at time received from server to IST: ${scheduleCalendar?.time}")
            scheduleCalendar?.time?.time?.let {
                binding.tvDateTime.text = DateUtils2.formatDateTime(it)
            }

        }

        // A stored image is kept as URL plus name. imageIsUrl stays false here, so sending goes
        // through the upload service with this name in PARAM_PHOTOS.
        if (ViewUtils.isNotEmpty(notification?.imageUrl)) {
            imageUrl = notification?.imageUrl.toString()
            binding.layoutImage.root.visibility = View.VISIBLE

            ImageUtils.loadImage(binding.layoutImage.ivImage,
                    notification?.imageUrl,
                    R.drawable.course_placeholder)

            imageName = notification?.imageName
            binding.layoutImage.llPickImage.visibility = View.GONE
            binding.layoutImage.tvImageSize.visibility = View.GONE

            if (!TextUtils.isEmpty(notification?.imageName)) {
                binding.layoutImage.tvImageName.visibility = View.VISIBLE
                binding.layoutImage.tvImageName.text = (notification?.imageName)
            } else {
                binding.layoutImage.tvImageName.visibility = View.INVISIBLE
            }

            binding.layoutImage.ivImageType.setImageResource(R.drawable.ic_image_black)

            binding.layoutImage.ivRemove.setOnClickListener(getEditImageClickListener())
        }

        // Recipients were stored as a comma-joined string; each part is trimmed and shown as a
        // chip.
        if (!TextUtils.isEmpty(notification?.recipients)) {
            val labels = notification?.recipients?.split(",")?.map { it.trim() }
            labels?.let{
                recipientsAdapter?.updateList(ArrayList(it))
            }
        }
    }


    /**
     * Shows a remote banner image from a deeplink or extra. imageName becomes the URL's last path
     * segment and imageIsUrl is set, so sendNotification skips the upload. The ratio note shows OK
     * with no size check.
     */
    private fun loadBannerImage(imageUrl: String) {
        binding.layoutImage.root.visibility = View.VISIBLE
        binding.layoutImage.llPickImage.visibility = View.GONE
        binding.tvImageRatioWarning.visibility = View.GONE
        binding.tvImageRatioOk.visibility = View.VISIBLE

        val fileName = getFileName(imageUrl)

        this.imageUrl = imageUrl
        imageName = fileName

        imageIsUrl = true

        Glide.with(baseContext)
            .load(imageUrl)
            .into(binding.layoutImage.ivImage)

        binding.layoutImage.tvImageSize.visibility = View.GONE
        binding.layoutImage.tvImageName.text = fileName
        binding.layoutImage.ivImageType.setImageResource(R.drawable.ic_image_black)
        binding.layoutImage.ivRemove.setOnClickListener(getLinkImageClickListener())

        // Posting the scroll lets layout run first, so the newly visible image is included when
        // scrolling to the bottom.
        binding.scrollView.post {
            scrollDownAfterUrlImage()
        }
    }

    /**
     * Item type 0 opens the web library and 1 the device picker, both with the recorded clickFrom;
     * other types are ignored.
     */
    override fun onBottomSheetItemClicked(item: MyBottomSheetDTO, itemId: String?) {
        when (item.type) {
            0 -> {
                openLibraryDeeplink(getClickFrom())
            }
            1 -> {
                handleImageSource(getClickFrom())
            }
        }
    }

    /**
     * Opens the picker only when both storage-write and camera permissions are granted; otherwise
     * it asks for them, and onRequestPermissionsResult opens the picker once all are granted.
     */
    private fun handleImageSource(clickFrom: String){
        val hashMap = HashMap<String, Any>()
        hashMap["isEdit"] = editMode
        hashMap["clickFrom"] = clickFrom

       if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA)){
           hashMap["cameraPermission"] = true

           openFilePicker()
       }else{
           hashMap["cameraPermission"] = false

           // permissions not granted yet, ask the user for them
           val perms = presenter.getPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
           askPermissions(REQUEST_CAMERA_PERMISSION, *perms)
       }
    }

    /**
     * Opens a web view deeplink for the image library, built for the logged-in user's type.
     */
    private fun openLibraryDeeplink(clickFrom: String){
        val deeplinkModel = DeeplinkModel()
        deeplinkModel.screen = "UTIL_WEBVIEW"
        deeplinkModel.paramOne = "http://library.example/?token={hash}"

        val libraryIntent = DeeplinkNavigator.buildIntent(this, deeplinkModel, presenter.getLoggedInUser().type)
        // The deeplink intent may be null, in which case nothing opens. The result comes back
        // under REQUEST_LIBRARY_IMAGE.
        libraryIntent?.let {
            startActivityForResult(it, REQUEST_LIBRARY_IMAGE)
        }
    }

    private fun scrollDownAfterUrlImage() {
        binding.scrollView.fullScroll(View.FOCUS_DOWN)
    }

    /**
     * Remove action for a banner URL image; it clears the image fields and imageIsUrl, so a later
     * send without a new image goes through the upload service with no photo.
     */
    private fun getLinkImageClickListener(): View.OnClickListener {
        return View.OnClickListener { v: View? ->
            binding.layoutImage.root.visibility = View.GONE
            binding.tvImageRatioOk.visibility = View.GONE

            imageName = ""
            imageUrl = ""

            imageIsUrl = false
        }
    }

    /**
     * Integer division happens before rounding, so the result is the whole-number part of width /
     * height. Example: 1920x1080 gives 1, 2000x1000 gives 2 and 2999x1000 also gives 2.
     */
    private fun getAspectRatioType(width: Int, height: Int): Int {
        val actualRatio = width / height
        return actualRatio.toDouble().roundToInt()
    }



    private fun scrollDownAfterPickedImage() {
        binding.scrollView.fullScroll(View.FOCUS_DOWN)
    }

    private fun scrollDownAfterLinkImage() {
        binding.scrollView.fullScroll(View.FOCUS_DOWN)
    }


    /**
     * Handles results from the recipients, photo picker, library and landing screens, told apart
     * by the companion request codes. Each branch acts only on RESULT_OK with non-null data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {

            REQUEST_RECIPIENTS_CODE -> {

                data?.let {
                    if (resultCode == Activity.RESULT_OK) {
                        // The whole recipient state is replaced from the returned extras; a
                        // missing list extra leaves that list null.
                        recipientLabels = ArrayList()
                        // The selected flags are set again below from the lists the recipients screen returned.
                        batchesSelected = false
                        coursesSelected = false
                        appDownloadsSelected = false

                        appDownloadsRecipient = it.getParcelableExtra("PARAM_APP_DOWNLOADS_OBJECT")

                        @Suppress("UNCHECKED_CAST")
                        selectedBatches = it.getParcelableArrayListExtra<RecipientModel>("PARAM_SELECTED_BATCHES_ARRAY")
                                as ArrayList<RecipientModel>?
                        @Suppress("UNCHECKED_CAST")
                        selectedCourses = it.getParcelableArrayListExtra<RecipientModel>("PARAM_SELECTED_COURSES_ARRAY")
                                as ArrayList<RecipientModel>?
                        @Suppress("UNCHECKED_CAST")
                        unselectedBatches = it.getParcelableArrayListExtra<RecipientModel>("PARAM_UNSELECTED_BATCHES_ARRAY")
                                as ArrayList<RecipientModel>?
                        @Suppress("UNCHECKED_CAST")
                        unselectedCourses = it.getParcelableArrayListExtra<RecipientModel>("PARAM_UNSELECTED_COURSES_ARRAY")
                                as ArrayList<RecipientModel>?

                        allCoursesSelected = it.getIntExtra("PARAM_ALL_COURSES_SELECTED", -1)
                        // A missing all-selected extra reads as -1, which buildPayload leaves out.
                        allBatchesSelected = it.getIntExtra("PARAM_ALL_BATCHES_SELECTED", -1)

                        // Each kind gives at most one chip. Example: three batches and two courses
                        // give "3 " plus the batch_s string and "2 " plus the course_s string;
                        // onRemoveClicked relies on those strings containing Batch(s) and
                        // Course(s).
                        selectedBatches?.let {
                            if (it.size > 0) {
                                batchesSelected = true
                                val label = it.size.toString() + " " + getString(R.string.batch_s)
                                recipientLabels.add(label)
                            }
                        }

                        selectedCourses?.let {
                            if (it.size > 0) {
                                coursesSelected = true
                                val label = it.size.toString() + " " + getString(R.string.course_s)
                                recipientLabels.add(label)
                            }
                        }

                        appDownloadsRecipient?.let {
                            if (it.name != null) {
                                appDownloadsSelected = true
                                recipientLabels.add(it.name!!)
                            }
                        }

                        // If the returned selection is empty the chips are cleared and the user is
                        // asked to pick a recipient.
                        if (appDownloadsSelected || batchesSelected || coursesSelected) {
                            recipientsAdapter?.updateList(recipientLabels)
                        } else {
                            recipientsAdapter?.clearList()
                            showToast(getString(R.string.select_atleast_one_recipient))
                        }
                    }
                }
            }

            REQUEST_PICK_IMAGE -> {
                data?.let {
                    if (resultCode == Activity.RESULT_OK) {
                        if (data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS") != null) {
                            val photoArrayList: ArrayList<Uri>? = data
                                .getParcelableArrayListExtra("SELECTED_PHOTOS")

                            photoArrayList?.let {
                                if (it.size > 0) {
                                    // The picker is limited to one photo; if more came back, the
                                    // last path would be kept.
                                    for (uri in it) {
                                        imageName = FileUtils.getPath(this, uri.toString())
                                    }

                                    imageIsUrl = false
                                    imageUrl = ""

                                    binding.layoutImage.root.visibility = View.VISIBLE
                                    binding.layoutImage.llPickImage.visibility = View.GONE

                                    ImageUtils.loadImageFromPath(binding.layoutImage.ivImage, imageName)

                                    binding.layoutImage.tvImageSize.visibility = View.GONE

                                    val imgFile = imageName?.let { p -> File(p) }

                                    val options = BitmapFactory.Options()

                                    // The full image is decoded only to read its size for the
                                    // ratio note; a failed decode shows the warning.
                                    val myBitmap: Bitmap? =
                                        imgFile?.let { f -> BitmapFactory.decodeFile(f.absolutePath, options) }

                                    // Only ratio type 2 counts as OK, meaning a width of at least
                                    // twice but under three times the height.
                                    if (myBitmap != null && getAspectRatioType(myBitmap.width, myBitmap.height) == 2) {
                                        binding.tvImageRatioOk.visibility = View.VISIBLE
                                        binding.tvImageRatioWarning.visibility = View.GONE
                                    } else {
                                        binding.tvImageRatioWarning.visibility = View.VISIBLE
                                        binding.tvImageRatioOk.visibility = View.GONE
                                    }

                                    imageName?.let {f ->
                                        binding.layoutImage.tvImageName.setText(getFileName(f))
                                    }

                                    binding.layoutImage.ivImageType.setImageResource(R.drawable.ic_image_black)
                                    binding.layoutImage.ivRemove.setOnClickListener(
                                        getRemovePickImageClickListener()
                                    )

                                    binding.scrollView.post { scrollDownAfterPickedImage() }
                                }
                            }
                        }
                    }
                }
            }
            // Library results arrive in a "data" bundle. Only https URLs are used; anything else
            // is ignored without a message. The title becomes imageName and the URL imageUrl, and
            // imageIsUrl is set so sending skips the upload.
            REQUEST_LIBRARY_IMAGE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    data.let{ it ->
                        it.getBundleExtra("data")?.let {
                            val attachment = it.getString("imgUrl")
                            val title = it.getString("imgTitle")
                            if (attachment != null) {
                                if (attachment.startsWith("https")) {

                                    binding.layoutImage.root.visibility = View.VISIBLE
                                    binding.layoutImage.llPickImage.visibility = View.GONE
                                    binding.tvImageRatioWarning.visibility = View.GONE
                                    binding.tvImageRatioOk.visibility = View.VISIBLE

                                    val fileName = attachment.trim()
                                    val fileTit = title?.trim()

                                    this.imageUrl = fileName
                                    this.imageName = fileTit

                                    imageIsUrl = true

                                    Glide.with(baseContext)
                                        .load(fileName)
                                        .into(binding.layoutImage.ivImage)

                                    binding.layoutImage.tvImageSize.visibility = View.GONE
                                    binding.layoutImage.tvImageName.setText(fileTit)

                                    binding.layoutImage.ivImageType.setImageResource(R.drawable.ic_image_black)

                                    binding.layoutImage.ivRemove.setOnClickListener(getRemoveImageClickListener())

                                    binding.scrollView.post { scrollDownAfterLinkImage() }
                                }
                            }
                        }
                    }
                }
            }

            // Stores the chosen landing model and shows its name, preferring the selected item's
            // name over the screen name; validateForm requires this text before sending.
            REQUEST_LANDING_SCREEN_CODE -> {
                data?.let {
                    if (resultCode == Activity.RESULT_OK){
                        it.getIntExtra("TOTAL_NOTIFICATION_COUNT",0)
                        it.getParcelableExtra<LandingModel>(param_landing_model)?.let {
                            landingModel = it
                            if (it.getSelectedItem() != null) {
                                if (!TextUtils.isEmpty(it.getSelectedItem()?.name)) {
                                    binding.tvLandingScreen.text = it.getSelectedItem()?.name
                                    binding.llSelectedLanding.visibility = View.VISIBLE
                                }
                            }else if(!TextUtils.isEmpty(it.getScreenName())){
                                binding.tvLandingScreen.text = it.getScreenName()
                                binding.llSelectedLanding.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The picker opens only when every requested permission was granted; an empty result, as from
     * a cancelled request, does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.isNotEmpty()
            && grantResults.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED }) openFilePicker()
    }

    /**
     * After a deeplink launch, back leads to LoginLandingActivity and closes this screen; the flag
     * is cleared so a later call behaves normally. The up button and the close after a send both
     * come through here.
     */
    override fun onBackPressed() {
        if (fromDeeplink){
            startActivity(Intent(this, LoginLandingActivity::class.java))
            finish()
            fromDeeplink = false
        }else{
            super.onBackPressed()
        }
    }

    /**
     * Detaching the presenter and disposing the debounce subscription stops queued message text
     * from reaching the presenter after the screen is gone.
     */
    override fun onDestroy() {
        presenter.onDetach()

        if (searchDisposable != null && !searchDisposable!!.isDisposed
            )
            searchDisposable!!.dispose()
        super.onDestroy()
    }

    /**
     * Up navigation goes through onBackPressed so it follows the same deeplink rule.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Request codes let onActivityResult and onRequestPermissionsResult tell their results apart,
     * so they must stay distinct.
     */
    companion object {

        private const val REQUEST_LANDING_SCREEN_CODE = 101
        private const val REQUEST_RECIPIENTS_CODE = 112
        private const val REQUEST_PICK_IMAGE = 233
        private const val REQUEST_CAMERA_PERMISSION = 346
        private const val REQUEST_LIBRARY_IMAGE = 236
        private const val param_landing_model = "param_landing_model"

    }
}
