/*
 * Shows the details of one notification that arrives as a parcelable extra, and marks it as
 * scheduled or sent from an optional type extra. onCreate inflates the binding, injects and
 * attaches the presenter, then calls handleIntent, which fills the toolbar, status badge, text,
 * images and recipient list. The options menu offers edit, only for scheduled notifications, and
 * delete. Edit opens CreateNotificationsActivity, and delete goes through the presenter, which
 * reports back through the NotificationDetailView callbacks. A successful edit or delete sets
 * RESULT_OK and closes this screen, and the presenter is detached in onDestroy.
 */
package co.valmera.app.ui.common.notifications.details

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity
import co.valmera.app.utils.ImageUtils
import databinding.NotificationDetailBinding
import adapters.NotificationRecipientsAdapter
import helpers.DateUtils2
import mvp.DetailPresenter
import mvp.NotificationDetailView
import javax.inject.Inject

class NotificationDetailActivity : BaseActivity(), NotificationRecipientsAdapter.RecipientsAdapterListener, NotificationDetailView {
    lateinit var binding : NotificationDetailBinding

    @Inject
    lateinit var presenter: DetailPresenter<NotificationDetailView>
    var recipientsAdapter :NotificationRecipientsAdapter?=null
    var notificationData: NotificationData?=null
    /**
     * Starts as true, and only an exact "SENT" value in PARAM_TYPE turns it false, so a missing or
     * different type is shown as scheduled.
     */
    var isScheduled : Boolean = true

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as the
     * Activity Result API requires. When the editor returns RESULT_OK, this screen passes OK on
     * and closes instead of showing the old data; any other result leaves it open.
     */
    val editLauncher = registerForActivityResult(StartActivityForResult()){
        if(it.resultCode == Activity.RESULT_OK)
        {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }


    /**
     * The type is read before the data check, so populateViews always sees the final isScheduled
     * value.
     */
    fun handleIntent(intent: Intent) {
        notificationData = intent.getParcelableExtra("PARAM_NOTIFICATION_DATA")
        if(intent.hasExtra("PARAM_TYPE"))
        {
            if(intent.getStringExtra("PARAM_TYPE") == "SENT"){
                isScheduled = false
            }
        }
        // With no notification extra, the screen leaves through onBackPressed and skips
        // populateViews, so no view, toolbar title included, is filled.
        if(notificationData == null)
            onBackPressed()
        else
        {
            populateViews()
        }
    }

    @SuppressLint("SetTextI18n")
    fun populateViews() {
        setupToolbar()
        if(isScheduled){
            binding.detailLayout.tvStatus.text = getString(R.string.scheduled_notifications)
            binding.detailLayout.tvStatus.setTextColor(ContextCompat.getColor(this, R.color.absent_red))
            binding.detailLayout.tvStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.lightred))
            binding.detailLayout.tvStatus.visibility = View.VISIBLE
        }else{
            binding.detailLayout.tvStatus.text = getString(R.string.sent_notifications)
            binding.detailLayout.tvStatus.setTextColor(ContextCompat.getColor(this, R.color.present_green))
            binding.detailLayout.tvStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.lightgreen))
            binding.detailLayout.tvStatus.visibility = View.VISIBLE
        }

        // The adapter starts with an empty list and only receives names further down, once the
        // recipients string is known to be non-empty.
        recipientsAdapter = NotificationRecipientsAdapter(this, arrayListOf(), false, this)
        binding.rvRecipients.layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)
        binding.rvRecipients.adapter = recipientsAdapter
        // A null or empty type or message removes its view with GONE, while the date below uses
        // INVISIBLE and so keeps its space in the layout.
        if(!TextUtils.isEmpty(notificationData?.type)){
            binding.detailLayout.tvType.text= notificationData?.type
        }
        else binding.detailLayout.tvType.visibility = View.GONE

        if(!TextUtils.isEmpty(notificationData?.message)){
            binding.detailLayout.tvMessage.text=notificationData?.message
        }
        else binding.detailLayout.tvMessage.visibility = View.GONE

        // The date text and its viewDate companion are always shown or hidden together.
        if(!TextUtils.isEmpty(notificationData?.notificationDate)){
            binding.detailLayout.tvDate.text=notificationData?.notificationDate?.let {
                DateUtils2.getFormattedDate(
                    it,
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
                )
            }
            binding.detailLayout.tvDate.visibility = View.VISIBLE
            binding.detailLayout.viewDate.visibility = View.VISIBLE
        }
        else{
            binding.detailLayout.tvDate.visibility = View.INVISIBLE
            binding.detailLayout.viewDate.visibility = View.INVISIBLE
        }

        // The icon is loaded whatever iconUrl holds, with ic_notification_read passed as the
        // drawable argument.
        ImageUtils.loadImage(binding.detailLayout.ivIcon,notificationData?.iconUrl, R.drawable.ic_notification_read)

        // The large image is shown only for a non-empty imageUrl; otherwise the view is removed
        // entirely.
        if(!TextUtils.isEmpty(notificationData?.imageUrl)){
            binding.detailLayout.ivImage.visibility = View.VISIBLE
            notificationData?.imageUrl?.let {
                ImageUtils.loadImage(binding.detailLayout.ivImage,notificationData?.imageUrl, R.drawable.course_placeholder)
            }
        }
        else binding.detailLayout.ivImage.visibility = View.GONE

        // The created-by line needs both the tutor name and createdAt; if either is null or empty,
        // the whole line is hidden.
        if(!TextUtils.isEmpty(notificationData?.tutorName) && !TextUtils.isEmpty(notificationData?.createdAt))
        {
            binding.tvCreatedBy.text= notificationData?.createdAt?.let {
                // The created_by_at string takes the tutor name first, then the formatted creation
                // date.
                String.format(
                    getString(R.string.created_by_at),
                    notificationData?.tutorName,
                    DateUtils2.getFormattedDate(
                        it,
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
                    )
                )
            }
            binding.tvCreatedBy.visibility = View.VISIBLE
        }
        else{
            binding.tvCreatedBy.visibility = View.GONE
        }

        // Recipients arrive as one comma-separated string. For example, "A,B" becomes ["A", "B"].
        // Each part is trimmed, so "A, B" gives "B" too.
        if(!TextUtils.isEmpty(notificationData?.recipients))
        {
            var list : List<String>?=null
            notificationData?.recipients?.let {
                list = it.split(",").map { it.trim() }
            }
            // list cannot be null at this point, because recipients was checked as non-empty just
            // above; it is copied into an ArrayList for updateList.
            recipientsAdapter?.updateList(ArrayList(list!!))
        }

    }

    fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?. setTitle(R.string.notification_text)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }


    fun setupPresenter() {
        activityComponent?.inject(this)
        presenter.onAttach(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = NotificationDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupPresenter()
        handleIntent(intent)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_delete, menu)
        // Sent notifications lose the edit entry, while delete stays visible in both states.
        if(!isScheduled)
            menu.findItem(R.id.option_edit).isVisible=false
        return true
    }

    /**
     * Only Up returns true directly; edit, delete and unknown items all return the superclass
     * result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId)
        {
           android.R.id.home->{
            onBackPressed()
            return true
        }
            R.id.option_edit->{
                notificationData?.let {
                   val intent =  Intent(this, CreateNotificationsActivity::class.java)
                    intent.putExtra("PARAM_NOTIFICATION_DATA",notificationData)
                    editLauncher.launch(intent)
                }
            }
            R.id.option_delete->{
              // A delete request is sent only when the notification has an _id; the outcome comes
              // back through onNotificationDeleted or onDeleteError.
              notificationData?._id?.let { presenter.deleteNotification(it) }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onEditError(i: Int) {
        showMessage(R.string.you_cant_edit_this)
    }

    override fun onDeleteError() {
        showMessage(getString(R.string.cant_delete_this_notification))
    }

    /**
     * Mirrors the edit launcher: the caller gets RESULT_OK and this screen closes.
     */
    override fun onNotificationDeleted() {
        showMessage(getString(R.string.notification_deleted))
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onDestroy() {
        // The presenter is detached before the activity is torn down, so it no longer holds this
        // view.
        presenter.onDetach()
        super.onDestroy()
    }


}
