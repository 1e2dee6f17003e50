/*
 * Runs the student home screen: a bottom navigation bar and a view pager whose pages are built
 * from a server-supplied tab list, plus a sticky course card that can start a paid checkout. Tabs
 * arrive either as JSON in the launch intent or from the view model, and setupBottomTabs then
 * creates or reuses one fragment per tab, fills the menu and wires the pager through
 * setupViewPagerAndNav. Tab changes flow from the menu listener into the pager and back through
 * pageChangeListener, which keeps icons, badges, the FAB, the sticky card and player playback in
 * step. The checkout runs as a chain of LiveData results: coupon, then gateways, then cart, then
 * either the in-app payment activity or a gateway deeplink. Fields such as recentCourseInfo,
 * redemptionId, dataCart and the stored deeplinks carry state between these steps.
 */
package co.valmera.app.ui.student.home

import adapters.HomePagerAdapter
import analytics.Analytics
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import navigation.BackClickListener
import callbacks.PermissionRequester
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.GatewayMethodModel
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadData
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.common.InAppRoadblockResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.dynamiccards.revampModels.DynamicCardCommonDataModel
import co.valmera.app.data.model.dynamiccards.revampModels.DynamicCardCommonResponseModel
import co.valmera.app.data.model.dynamiccards.revampModels.RecentCourseInfoCardModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.videostore.overview.CourseCouponApplyModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.BaseHomeActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.EmptyViewFragment
import co.valmera.app.ui.common.appSharability.data.AnalyticsEventData
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.dynamicStore.DynamicStoreFragment
import co.valmera.app.ui.common.dynamiccard.DynamicCardsFragment
import co.valmera.app.ui.common.dynamiccard.bottomsheets.SelectPaymentMethodBottomSheet
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.userprofile.UserProfileFragment
import co.valmera.app.ui.common.userprofile.batchprogress.BatchProgressFragment
import co.valmera.app.ui.common.userprofile.infofragment.InfoFragment
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import co.valmera.app.ui.common.utils.dialogs.FullScreenDialog
import co.valmera.app.ui.common.videostore.VideoStoreFragment
import co.valmera.app.ui.student.attendance.StudentAttendanceFragment
import co.valmera.app.ui.student.dashboard.StudentDashboardFragment
import co.valmera.app.ui.student.home.batcheslist.BatchesFragment
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment
import co.valmera.app.ui.tutor.home.timetable.list.TimeTableFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ImageUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.gson.Gson
import databinding.ActivityStudentHomeBinding
import listeners.InputDialogListener
import events.AnalyticsEvent
import helpers.ActivityUtils
import helpers.DeeplinkNavigator
import logging.AppLogger
import listeners.HomeListener
import org.json.JSONObject
import resource.ApiError
import resource.Resource
import result.ApiResult
import rxevents.PaymentResultEvent
import rxevents.PlayerActionEvent
import sharing.AppSharingDialog
import analytics.EventTracker
import viewmodels.MainViewModel
import utils.ViewUtils
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * Home activity for students that answers callbacks from its tab fragments and from the shared
 * home flows. It observes every MainViewModel LiveData it uses in observeViewModel, and routes
 * each result to a matching on...Result handler.
 */
class StudentHomeActivity : BaseHomeActivity(),
    BatchesFragment.BatchesListener,
    TimeTableFragment.TimeTableListener,
    ChatsListFragment.ChatsListListener,
    InfoFragment.InfoListener,
    BatchProgressFragment.BatchProgressListener,
    UserProfileFragment.UserProfileListener,
    HomeListener,
    PermissionRequester,
    BackClickListener {


    /**
     * True while the sticky course card has content; pageChangeListener uses it to show the card
     * again after leaving the batches tab, where the card is hidden.
     */
    private var stickyCardShown: Boolean = false
    /**
     * Batch code taken from a notification payload; it is handed to BatchesFragment when that
     * tab's fragment is created.
     */
    private var batchCode: String? = null
    /**
     * Screen or tab to open after the tabs load, matched case-insensitively against each tab's
     * screen in selectTabByScreen; notification handling and batch-code results set it.
     */
    private var pendingScreen: String? = null
    /**
     * Message passed to a newly created ChatsListFragment; nothing in this class assigns it, so
     * that fragment receives null here.
     */
    private var pendingChatMessage: DbMessage? = null
    /**
     * Tabs currently shown, at most five; a menu item id equals the tab's position in this list,
     * so item id and list index can be used in place of each other.
     */
    private var bottomTabs: ArrayList<BottomTabs>? = null
    /**
     * Pager position last selected; onPageSelected uses the old value to give that tab its
     * unselected icon back before it stores the new position.
     */
    private var selectedTabIndex = 0
    /**
     * Set at the start of onCreate; MenuIconTarget and BatchCodeInputListener reach the views and
     * the view model through these two public properties.
     */
    lateinit var binding: ActivityStudentHomeBinding
    lateinit var studentHomeViewModel: MainViewModel
    /**
     * Funnel action from the launch intent, sent with the store funnel event; handleIntentExtras
     * replaces a null or empty value with "default".
     */
    private var lastFunnelAction: String? = "default"
    /**
     * Course details for the checkout in progress, parsed from a deeplink's paramFour JSON by
     * showStickyCard or onCheckoutDeeplink; the cart, payment intent and analytics read amount,
     * coupon and course list from it.
     */
    private var recentCourseInfo: RecentCourseInfoCardModel? = null
    /**
     * Coupon redemption id from a successful coupon apply; showPaymentMethods needs it whenever
     * recentCourseInfo carries a coupon code.
     */
    private var redemptionId: String? = null

    /**
     * Checkout deeplink paramFive and paramThree; paramFive is sent to resetCheckout when a
     * couponed checkout is abandoned, and paramThree is the first argument to createCart.
     */
    private var checkoutParamFive: String? = null
    private var checkoutParamThree: String? = null
    /**
     * pendingDeeplink is the fallback page opened when checkout cannot continue, and
     * checkoutDeeplink is the PAYMENT_CHECKOUT deeplink sent to the gateway fetch after a coupon
     * is applied.
     */
    private var pendingDeeplink: DeeplinkModel? = null
    private var checkoutDeeplink: DeeplinkModel? = null
    /**
     * Cart returned by createCart; the payment result callback builds its success and error URLs
     * from it.
     */
    private var dataCart: DataCart? = null

    /**
     * Handles the result of CommonOnlinePayActivity. OK and CANCELED both post a
     * PaymentResultEvent and open the course overview web view; any other result code does
     * nothing.
     */
    private val paymentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val navDeeplink = DeeplinkModel()
        // Both branches reuse this deeplink and differ only in the URL put into paramOne.
        navDeeplink.screen = "COURSE_OVERVIEW_WEBVIEW"

        // On success the sticky card is hidden because the course has been bought; paramOne is the
        // cart's completeUrl with "&gatewayPaymentId=<id from the PARAM_RAZORPAY_ID extra>"
        // appended.
        if (result.resultCode == Activity.RESULT_OK) {
            (activityContext?.applicationContext as? ValmeraApplication)?.getRxBus()?.send(
                PaymentResultEvent()
            )

            binding.layoutStickyCard.clStickyCard.visibility = View.GONE
            stickyCardShown = false
            val razorpayPaymentID = result.data?.getStringExtra("PARAM_RAZORPAY_ID")
            navDeeplink.paramOne = "${dataCart?.completeUrl}&gatewayPaymentId=${razorpayPaymentID}"
            DeeplinkNavigator.navigate(this, navDeeplink, null)
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
            (activityContext?.applicationContext as? ValmeraApplication)?.getRxBus()?.send(
                PaymentResultEvent()
            )
            // On cancel the overview opens at the cart's errorUrl instead.
            navDeeplink.paramOne = dataCart?.errorUrl
            DeeplinkNavigator.navigate(this, navDeeplink, null)

        }
    }

    /**
     * Keeps the screen in step with the visible page; the bottom menu listener moves the pager,
     * and this listener reacts to the move.
     */
    private val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        // Runs for every page change, including the manual call at the end of
        // setupViewPagerAndNav.
        @SuppressLint("RestrictedApi")
        override fun onPageSelected(position: Int) {

            // The tab being left gets its plain imageUrl icon back; menu item ids equal tab
            // indices, so selectedTabIndex works as the item id. The tab being entered is logged
            // as a click.
            bottomTabs?.let {
                loadTabIcon(
                    it[selectedTabIndex].imageUrl,
                    selectedTabIndex
                )
                logTabCardClick(
                    it[position].name,
                    position
                )
            }

            selectedTabIndex = position

            // Order matters: selectedTabIndex must hold the new position before the fragments
            // refresh and the badge is cleared.
            refreshPageFragments()
            onHomeTabChanged()

            // Media keeps playing only on dynamic cards pages; moving to any other page pauses the
            // player through the app's Rx bus.
            val currentFragment = pagerAdapter.getItem(position) as BaseFragment

            if (currentFragment !is DynamicCardsFragment) {
                (activityContext?.applicationContext as? ValmeraApplication)?.getRxBus()?.send(
                    PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null)
                )
            }

            // Opening a tab clears its badge, for example the chat badge set by
            // onGlobalSocketEvent.
            updateTabBadge(
                selectedTabIndex,
                false
            )

            // The sticky card is hidden on the batches tab; it appears on any other tab only while
            // stickyCardShown is true.
            binding.layoutStickyCard.clStickyCard.visibility = ViewUtils.toVisibility(
                stickyCardShown && currentFragment !is BatchesFragment
            )

            // The FAB shows only on the batches tab, unless the data manager says it was hidden;
            // chats also start the chat-tab flow and log a chat_icon_click event.
            if (currentFragment is BatchesFragment) {

                if (ViewUtils.isTrue(getViewModel().getDataManager().getBatchFabHidden())) {
                    binding.fab.hide()
                } else {
                    binding.fab.show()
                }
            } else if (currentFragment is ChatsListFragment) {
                currentFragment.onTabSelected()
                binding.fab.hide()
                val map = HashMap<String, Any>()
                map["screen_name"] = "home"
                Analytics.trackEvent(
                    "chat_icon_click",
                    map,
                    this@StudentHomeActivity
                )
                onChatsTabSelected()
            } else if (currentFragment is StudentDashboardFragment) {
                binding.fab.hide()
            } else if (currentFragment is DynamicCardsFragment) {
                binding.fab.hide()
            } else if (currentFragment is DynamicStoreFragment) {
                binding.fab.hide()
            } else if (currentFragment is UserProfileFragment) {
                binding.fab.hide()
            } else if (currentFragment is VideoStoreFragment) {
                binding.fab.hide()
            }


            // Pages load their data lazily on first view; the isAdded check keeps loadData from
            // running on a fragment not yet attached.
            if (!currentFragment.isDataLoaded() && currentFragment.isAdded)
                currentFragment.loadData()
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    /**
     * Puts a badge on the chats tab when a chat message event arrives and that tab is not the one
     * in view; context and type are compared ignoring case.
     */
    override fun onGlobalSocketEvent(gse: GlobalSocketEvent) {
        super.onGlobalSocketEvent(gse)
        if (gse.context != null && gse.context.equals("chat", true)
            && gse.type != null && gse.type.equals("message", true)
        ) {
            // The index stays null until the tabs have loaded, and no badge is set unless
            // ViewUtils.isValid accepts it.
            val chatsTabIndex = bottomTabs?.let { getTabIndex("SCREEN_CHATS", it) }
            if (ViewUtils.isValid(chatsTabIndex) && chatsTabIndex != selectedTabIndex) {
                chatsTabIndex?.let { updateTabBadge(it, show = true) }
            }
        }
    }

    /**
     * Reads routing data from a notification intent into batchCode and pendingScreen, which
     * setupBottomTabs and setupViewPagerAndNav use later.
     */
    override fun handleNotificationIntent() {
        try {
            if (intent != null) {
                // An explicit tab name wins: when PARAM_TAB_NAME is non-empty it becomes
                // pendingScreen and the notification payload is not read.
                pendingScreen = intent.getStringExtra("PARAM_TAB_NAME")
                if (ViewUtils.isNotEmpty(pendingScreen)) {
                    return
                }
                val type = intent.getStringExtra("type")
                val jsonObjectString = intent.getStringExtra("param_json_object")
                // Each batch notification type reads batchCode from the JSON payload, where
                // optString yields "" if the key is absent, and picks the screen to open.
                // BATCH_TIMING clears pendingScreen, so only the batch code is kept.
                if (type != null && jsonObjectString != null) {
                    when (type) {
                        AppConstants.NotificationType.BATCH_ANNOUNCEMENT.value -> {
                            batchCode = JSONObject(jsonObjectString).optString("batchCode")
                            pendingScreen = "AnnouncementHistoryFragment"
                        }

                        // Offline payment notifications open the offline payment flow at once
                        // instead of storing a pending screen.
                        AppConstants.NotificationType.OFFLINE_PAY.value -> openOfflinePayment()

                        AppConstants.NotificationType.BATCH_ATTENDANCE.value,
                        AppConstants.NotificationType.CLASS_FEEDBACK.value -> {
                            batchCode = JSONObject(jsonObjectString).optString("batchCode")
                            pendingScreen = StudentAttendanceFragment.TAG
                        }

                        AppConstants.NotificationType.TEST_MARKS.value -> {
                            batchCode = JSONObject(jsonObjectString).optString("batchCode")
                            pendingScreen = "BatchDetailsTestsFragment"
                        }

                        AppConstants.NotificationType.BATCH_TEST.value -> {
                            batchCode = JSONObject(jsonObjectString).optString("batchCode")
                            pendingScreen = "BatchDetailsTestsFragment"
                        }

                        AppConstants.NotificationType.BATCH_TIMING.value -> {
                            batchCode = JSONObject(jsonObjectString).optString("batchCode")
                            pendingScreen = null
                        }

                        AppConstants.NotificationType.RESOURCE_ADDED.value -> {
                            batchCode = JSONObject(jsonObjectString).optString("batchCode")
                            pendingScreen = "ResourcesFragment"
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Malformed payload JSON lands here, so a bad notification is logged and the activity
            // still starts.
            AppLogger.e(StudentHomeActivity::class.java.simpleName, "Handle notification ERROR : ")
            e.printStackTrace()
        }
    }


    /**
     * The binding must exist before the view model and home screen are set up, since later steps
     * read binding's views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStudentHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViewModel()
        initHomeScreen()
        // Intent extras are handled after home data starts loading, and observers are attached
        // last; LiveData still hands its latest value to an observer added later.
        studentHomeViewModel.loadHomeData()
        handleIntentExtras()
        observeViewModel()

        // The tutor chat and feedback checks run only when the intent extra or the application
        // flag asks for them.
        if (intent.getBooleanExtra("IS_CHAT_WITH_TUTOR_FLOW", false))
            getViewModel().startChatWithTutor()
        if ((application as ValmeraApplication).checkFeedbackPending)
            getViewModel().checkFeedbackStatus()
    }

    /**
     * Lifecycle callbacks forward to the shared player: resume on onResume, pause on onPause and
     * onDestroy, stop on onStop.
     */
    override fun onDestroy() {
        super.onDestroy()
        (activityContext?.applicationContext as? ValmeraApplication)?.getRxBus()
            ?.send(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
    }

    override fun onPause() {
        super.onPause()
        (activityContext?.applicationContext as? ValmeraApplication)?.getRxBus()
            ?.send(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
    }

    override fun onResume() {
        super.onResume()
        (activityContext?.applicationContext as? ValmeraApplication)?.getRxBus()
            ?.send(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_RESUME, null))
    }

    override fun onStop() {
        super.onStop()
        (activityContext?.applicationContext as? ValmeraApplication)?.getRxBus()
            ?.send(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_STOP, null))
    }

    /**
     * Stores the package list as one JSON array string under "packages" in the private
     * "blocked_packages" preferences; apply writes it in the background.
     */
    override fun saveBlockedPackages(blockedPackages: ArrayList<String>) {
        val sharedPref = this.getSharedPreferences("blocked_packages", Context.MODE_PRIVATE)
        val packagesJson = Gson().toJson(blockedPackages)
        sharedPref.edit().putString("packages", packagesJson).apply()
    }

    /**
     * Returns what the view model maps the requested permission strings to.
     */
    override fun requestPermissions(vararg permissions: String) = studentHomeViewModel.getPermissionEnums(*permissions)

    /**
     * Only the profile page can show the new name, so the call does nothing when another page is
     * in view.
     */
    override fun onUserNameChanged(name: String) {
        val currentFragment = pagerAdapter.getItem(
            binding.viewPagerHome.currentItem
        ) as BaseFragment

        if (currentFragment is UserProfileFragment)
            currentFragment.updateUserName(name)
    }

    /**
     * A retry from a fragment fetches the sticky card again; the result arrives through
     * onDynamicCardResult.
     */
    override fun onRetryClicked() {
        studentHomeViewModel.fetchStickyCard()
    }

    /**
     * Forwards the loading state only when the profile page is the current one.
     */
    override fun setProfileLoading(isLoading: Boolean) {
        val currentFragment = pagerAdapter.getItem(
            binding.viewPagerHome.currentItem
        ) as BaseFragment

        if (currentFragment is UserProfileFragment)
            currentFragment.toggleLoading(isLoading)
    }

    override fun getOrganizationDetails(): OrganizationDetails? {
        return studentHomeViewModel.getOrganizationDetails()
    }

    /**
     * Refreshes the list on the current page when it is batches or chats; other pages are left
     * alone and any exception is logged.
     */
    override fun refreshCurrentFragment() {
        try {
            val props = HashMap<String, String>()
            when (val currentFragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem)) {
                is BatchesFragment -> {
                    props["fromScreen"] = "BATCHES"
                    currentFragment.refreshBatches()
                }
                is ChatsListFragment -> {
                    props["fromScreen"] = "CHAT"
                    currentFragment.refreshChats()
                }
            }
        } catch (ex: Exception) {
            ActivityUtils.logException(ex)
        }
    }

    fun onToolbarItemsLoaded(toolbarItems: ArrayList<ToolbarItem>?) {

    }

    /**
     * Tabs serialized into the launch intent are used directly; otherwise they are fetched and
     * arrive through onBottomTabsResult.
     */
    override fun loadTabsFromIntent() {
        if (intent.hasExtra("PARAM_IS_HOME_TABS_RESPONSE")) {

            // The progress indicator is hidden again by setupTabsFromResponse.
            if (!isProgressShowing()) {
                showProgress()
            }

            val tabsResponseStr = intent.getStringExtra("PARAM_IS_HOME_TABS_RESPONSE")
            val tabsResponse = Gson().fromJson(tabsResponseStr, BottomTabsResponse::class.java)
            // Reviewer status is stored before the tabs are built; a response with no value stores
            // -1.
            studentHomeViewModel.getDataManager().updateReviewerStatus(tabsResponse.data?.isReviewer ?: -1)
            setupTabsFromResponse(tabsResponse)
            // A positive load counter on the application is reset to zero once intent tabs are
            // used.
            if (ValmeraApplication.tabsLoadCount > 0) {
                ValmeraApplication.tabsLoadCount = 0
            }
        } else {
            studentHomeViewModel.fetchBottomTabs()
        }
    }

    /**
     * Connects the pager and bottom menu after setupBottomTabs has filled both; it must run after
     * the adapter is set, so pending-tab selection and the manual page callback see real pages.
     */
    private fun setupViewPagerAndNav() {

        binding.viewPagerHome.addOnPageChangeListener(pageChangeListener)

        // A pending screen is selected after layout; a non-empty PARAM_BATCH_CODE extra also
        // fetches batch details.
        if (pendingScreen != null) {
            selectPendingTab()
            if (intent.hasExtra("PARAM_BATCH_CODE")) {
                val batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
                if (ViewUtils.isNotEmpty(batchCode))
                    getViewModel().fetchBatchDetails(batchCode)
            }
        }

        // Menu item ids are tab indices, so the item id finds the tab, and the tab's name gives
        // the pager index. Selecting item 2 moves the pager to the page added for bottomTabs[2].
        binding.bottomView.setOnNavigationItemSelectedListener { menuItem ->
            binding.viewPagerHome.setCurrentItem(
                pagerAdapter.getIndexOf(bottomTabs?.get(menuItem.itemId)?.name),
                true
            )

            // Here the tab is found by matching the item title to its name, and gets its selected
            // icon if one exists.
            bottomTabs?.find { it.name == menuItem.title }?.let {
                it.selectedImageUrl?.let { selectedImageUrl ->
                    loadTabIcon(
                        selectedImageUrl,
                        menuItem.itemId
                    )
                }
            }

            // Store tabs log a visit, a store-overview funnel event carrying lastFunnelAction, and
            // a store_icon_click event.
            if (bottomTabs?.get(menuItem.itemId)?.screen == "SCREEN_STORE") {
                trackVisitedStore("visited_store")
                getViewModel().logFunnelEvent(
                    AnalyticsEvent.STORE_OVERVIEW.eventId,
                    null,
                    null,
                    null,
                    lastFunnelAction
                )
                Analytics.trackEvent(
                    "store_icon_click",
                    HashMap(),
                    this
                )
            }

            // Returning true tells the navigation view to show the item as selected.
            true
        }

        // Page 0 is not replayed here; setupBottomTabs loads the current page's data after this
        // returns. Setting selectedItemId behaves like tapping that item.
        if (binding.viewPagerHome.currentItem > 0)
            pageChangeListener.onPageSelected(binding.viewPagerHome.currentItem)
        binding.bottomView.selectedItemId = selectedTabIndex
    }

    /**
     * Shows or hides a green badge on the menu item at a position; the badge is created on first
     * use.
     */
    fun updateTabBadge(position: Int, show: Boolean) {
        val menuItem = binding.bottomView.menu.getItem(position)
        binding.bottomView.getOrCreateBadge(menuItem.itemId).apply {
            isVisible = show
            backgroundColor = Color.GREEN
        }
    }

    /**
     * Logs only the "visited_store" event; any other name is ignored.
     */
    private fun trackVisitedStore(event: String) {
        if (event == "visited_store") {
            EventTracker.logEvent(this, "visited_store", null)
        }
    }

    override fun getViewBinding(): ActivityStudentHomeBinding {
        return binding
    }

    /**
     * A pending OPEN_BATCH_REQUEST opens the batch-code dialog prefilled with that value; a
     * failure to show it is logged.
     */
    private fun handleIntentExtras() {
        if (intent.hasExtra("OPEN_BATCH_REQUEST")) {
            try {
                showBatchCodeDialog(intent.getStringExtra("OPEN_BATCH_REQUEST"))
            } catch (e: Exception) {
                ActivityUtils.logException(e)
            }
        }
        val activityName = intent.getStringExtra("PARAM_ACTIVITY_NAME")
        lastFunnelAction =
            intent.getStringExtra("LAST_FUNNEL_ACTION")
        if (lastFunnelAction == null || lastFunnelAction!!.isEmpty()) lastFunnelAction = "default"
        if (
            activityName != null &&
            activityName.equals("SCREEN_MATERIAL", ignoreCase = true)
        ) {
            // Open free resources when launched for the material screen
            FreeResourcesActivity.start(
                this,
                intent.getStringExtra("PARAM_TAB_NAME"),
                intent.getStringExtra("PARAM_VIDEO_ID")
            )
        }
    }


    /**
     * Builds the view model from the injected factory, then injects the activity's own
     * dependencies.
     */
    private fun initViewModel() {
        studentHomeViewModel =
            ViewModelProvider(this, viewModelFactory).get(MainViewModel::class.java)
        activityComponent.inject(this)

    }

    /**
     * Fills and shows the sticky course card; a null model or null card does nothing.
     */
    private fun showStickyCard(stickyModel: DynamicCardCommonDataModel?) {
        val cardData = stickyModel?.card ?: return

        try {
            // Checkout details come from cta2's deeplink paramFour. If they parse without a course
            // name, the card title is used; a parse error is only printed, and the card is still
            // shown.
            recentCourseInfo = Gson().fromJson(
                cardData.cta2?.deeplink?.paramFour,
                RecentCourseInfoCardModel::class.java
            )
            if (recentCourseInfo?.courseName.isNullOrEmpty()) {
                recentCourseInfo?.courseName = cardData.title
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Alpha 0.97 lets content behind the card show through slightly; #E5E5E5 is the fallback
        // background when the model gives no usable color.
        stickyCardShown = true
        binding.layoutStickyCard.clStickyCard.visibility = View.VISIBLE
        binding.layoutStickyCard.clStickyCard.alpha = 0.97f

        ImageUtils.setBackgroundColor(binding.layoutStickyCard.clStickyCard, stickyModel.bgColor, "#E5E5E5")
        binding.layoutStickyCard.tvTitle.text = cardData.title
        ImageUtils.setTextColor(binding.layoutStickyCard.tvTitle, cardData.titleColor, ImageUtils.getColor(this, R.color.white))
        ImageUtils.loadImage(binding.layoutStickyCard.ivCourse, cardData.imageUrl, R.drawable.course_placeholder)

        cardData.emblem1?.let { emblem1 ->
            binding.layoutStickyCard.tvEmblem.text = emblem1.text
            ImageUtils.setTextColor(binding.layoutStickyCard.tvEmblem, emblem1.color, ImageUtils.getColor(this, R.color.color_3C4852))
        }

        // Visibility follows cta, while the button's text and colors come from cta2.
        binding.layoutStickyCard.tvBuyNow.visibility = ViewUtils.toVisibility(cardData.cta != null)

        cardData.cta2?.let { cta2 ->
            binding.layoutStickyCard.tvBuyNow.text = cta2.text
            ImageUtils.setTextColor(binding.layoutStickyCard.tvBuyNow, cta2.color, ImageUtils.getColor(this, R.color.white))
            ImageUtils.setBackgroundTint(
                ActivityUtils.getDrawableCompat(R.drawable.shape_rectangle_filled_primary_r4, this),
                binding.layoutStickyCard.tvBuyNow, cta2.bgColor,
                ImageUtils.getColor(this, R.color.colorPrimary)
            )
        }

        // With a cta2 deeplink the button starts checkout and keeps cta's deeplink as the fallback
        // page. Without one it just opens cta's deeplink.
        binding.layoutStickyCard.tvBuyNow.setOnClickListener {
            val buyNowDeeplink = cardData.cta2?.deeplink
            if (buyNowDeeplink != null) {
                logStickyCardEvent("course_sticky_card_buy_now_click")
                onCheckoutDeeplink(cardData.cta?.deeplink, buyNowDeeplink)
            } else {
                cardData.cta?.deeplink?.let {
                    logStickyCardEvent("course_overview_sticky_card")
                    DeeplinkNavigator.navigate(this, it, null)
                }
            }
        }
        binding.layoutStickyCard.clStickyCard.setOnClickListener {
            cardData.cta?.deeplink?.let {
                logStickyCardEvent("course_overview_sticky_card")
                DeeplinkNavigator.navigate(this, it, null)
            }
        }
        // Closing asks the server to dismiss the card; onMessageResult hides it when that
        // succeeds.
        binding.layoutStickyCard.ivClose.setOnClickListener { studentHomeViewModel.dismissStickyCard() }
    }

    /**
     * A successful tab load builds the tabs; loading shows progress and an error only hides it.
     */
    private fun onBottomTabsResult(status: Resource<*>) {
        when (status.status) {
            ResourceStatus.LOADING -> {
                if (!isProgressShowing()) {
                    showProgress()
                }
            }

            ResourceStatus.SUCCESS -> setupTabsFromResponse(status.data as BottomTabsResponse?)

            ResourceStatus.ERROR -> hideProgress()

            else -> {}
        }
    }

    /**
     * Handles the batch-code verification started by BatchCodeInputListener or fetchBatchDetails.
     */
    private fun onBatchIdResult(status: Resource<*>) {

        when (status.status) {
            ResourceStatus.LOADING -> {
                if (!isProgressShowing()) {
                    showProgress()
                }
            }

            ResourceStatus.SUCCESS -> {
                hideProgress()
                // A non-String payload stops here. The string is parsed as an int: "0" opens batch
                // details and any other number goes to the home tab.
                handleBatchIdResult((status.data as? String)?.toInt() ?: return)
            }

            ResourceStatus.ERROR -> {
                hideProgress()
                (status.error as ApiError?)?.exception?.let { exception ->
                    when (exception.getResponseCode()) {
                        400 -> {
                            showError(exception.getErrorMessage())
                        }

                        404 -> {
                            (status.data as? String)?.let {
                                showBatchCodeDialog(it)
                            }
                        }

                        else -> {
                            showError(exception.getErrorMessage())
                            pendingScreen = "SCREEN_HOME"
                            selectPendingTab()
                        }
                    }
                }
            }

            else -> {
            }
        }
    }

    /**
     * Feedback opens only on success, and openFeedbackActivity still checks the application's
     * pending flag.
     */
    private fun onFeedbackStatusResult(status: Resource<*>) {
        when (status.status) {
            ResourceStatus.SUCCESS -> openFeedbackActivity()

            else -> {}
        }
    }

    /**
     * Each new result hides the card first, so an empty or failed response leaves no stale card
     * behind.
     */
    private fun onDynamicCardResult(status: Resource<*>) {
        when (status.status) {
            ResourceStatus.SUCCESS -> {
                binding.layoutStickyCard.clStickyCard.visibility = View.GONE
                stickyCardShown = false
                if ((status.data as? DynamicCardCommonResponseModel)?.data != null) {
                    showStickyCard((status.data as DynamicCardCommonResponseModel).data)
                }
            }

            ResourceStatus.ERROR -> {
                binding.layoutStickyCard.clStickyCard.visibility = View.GONE
                stickyCardShown = false
            }

            else -> {}
        }
    }

    /**
     * A successful dismiss hides the card and shows the server's message when it is non-empty.
     */
    private fun onMessageResult(status: Resource<*>) {
        when (status.status) {
            ResourceStatus.SUCCESS -> {
                stickyCardShown = false
                if (ViewUtils.isNotEmpty((status.data as? BaseResponseModel)?.message)) {
                    (status.data as? BaseResponseModel)?.message?.let { showToast(it) }
                }
                binding.layoutStickyCard.clStickyCard.visibility = View.GONE
            }

            else -> {}
        }
    }

    /**
     * Step after a coupon apply. If the response has an errors list, the first error's text is
     * toasted and checkout falls back to the pending page. Otherwise the redemption id is kept and
     * gateways are fetched for the stored checkout deeplink.
     */
    private fun onCouponApplyResult(status: Resource<*>) {
        when (status.status) {
            ResourceStatus.LOADING -> {
                if (!isProgressShowing()) {
                    showProgress()
                }
            }

            ResourceStatus.SUCCESS -> {
                hideProgress()
                (status.data as CourseCouponApplyModel?)?.errors?.let { errors ->
                    if (ViewUtils.isNotEmpty(errors[0].getErrorText())) {
                        errors[0].getErrorText()?.let { it1 -> showToast(it1) }
                    }
                    openPendingDeeplink()
                } ?: run {
                    redemptionId = (status.data as CourseCouponApplyModel?)?.data?.redemptionId
                    getViewModel().fetchPaymentGateways(checkoutDeeplink)
                }
            }

            // A failed coupon request also falls back to the pending page and toasts the API error
            // message.
            ResourceStatus.ERROR -> {
                hideProgress()
                openPendingDeeplink()
                val error = status.error
                if (error is ApiError) {
                    error.exception?.let { showToast(it.getErrorMessage()) }
                }
            }

            else -> {}
        }
    }

    /**
     * Gateway list result; success goes on to showPaymentMethods, and failure falls back to the
     * pending page with a toast.
     */
    private fun onGatewaysResult(status: Resource<*>) {
        when (status.status) {
            ResourceStatus.LOADING -> {
                if (!isProgressShowing()) {
                    showProgress()
                }
            }

            ResourceStatus.SUCCESS -> {
                hideProgress()
                showPaymentMethods(status.data as GatewaysPayloadData?)
            }

            ResourceStatus.ERROR -> {
                hideProgress()
                openPendingDeeplink()
                val error = status.error
                if (error is ApiError) {
                    error.exception?.let { showToast(it.getErrorMessage()) }
                }
            }

            else -> {}
        }
    }

    /**
     * Shared handler for plain request status: progress is hidden on success, and the API error is
     * also toasted on error.
     */
    private fun onSimpleResult(status: Resource<*>) {
        when (status.status) {
            ResourceStatus.SUCCESS -> hideProgress()

            ResourceStatus.ERROR -> {
                hideProgress()
                val error = status.error
                if (error is ApiError) {
                    error.exception?.let { showToast(it.getErrorMessage()) }
                }
            }

            else -> {}
        }
    }

    /**
     * Cart result, the step before payment. Checkout params are cleared first, then the gateway
     * code picks the path: the constant named RAZORPAY, and any code not listed, open the in-app
     * payment activity, while the other two listed codes open the cart's own deeplink for the user
     * type.
     */
    private fun onDataCartResult(status: Resource<*>) {
        when (status.status) {
            ResourceStatus.LOADING -> {
                if (!isProgressShowing()) {
                    showProgress()
                }
            }

            ResourceStatus.SUCCESS -> {
                hideProgress()
                dataCart = status.data as DataCart?
                clearCheckoutParams()
                when (dataCart?.gatewayCode) {
                    AppConstants.PaymentGateway.RAZORPAY.value -> openOnlinePayment(dataCart)
                    AppConstants.PaymentGateway.TAZAPAY.value -> {
                        dataCart?.deepLink?.let {
                            DeeplinkNavigator.navigate(
                                this,
                                it,
                                getViewModel().getUser().type
                            )
                        }
                    }

                    AppConstants.PaymentGateway.RAPIDPAY.value -> {
                        dataCart?.deepLink?.let {
                            DeeplinkNavigator.navigate(
                                this,
                                it,
                                getViewModel().getUser().type
                            )
                        }
                    }

                    else -> openOnlinePayment(dataCart)
                }
            }

            // A 400 cart error falls back to the pending page, which also clears checkout params;
            // other errors toast the message and clear them.
            ResourceStatus.ERROR -> {
                hideProgress()
                val error = status.error
                if (error is ApiError) {
                    error.exception?.let { exception ->
                        if (exception.getResponseCode() == 400) {
                            openPendingDeeplink()
                        } else {
                            showToast(exception.getErrorMessage())
                            clearCheckoutParams()
                        }
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Called by the payment-method bottom sheet; the chosen gateway and method start the cart.
     */
    override fun onGatewayMethodSelected(methodModel: GatewayMethodModel) {
        startCourseCheckout(methodModel.gatewayCode, methodModel.methodCode)
    }

    /**
     * Shows one in-app roadblock at most per result; categories already listed in the data
     * manager's shown-roadblocks map are skipped.
     */
    private fun onRoadblockResult(status: Resource<*>) {
        when (status.status) {
            ResourceStatus.SUCCESS -> {
                (status.data as InAppRoadblockResponseModel?)?.data?.let { roadblocks ->
                    // Only the first roadblock that has not been shown yet is displayed
                    for (inAppRoadblockDataModel in roadblocks) {
                        if (getViewModel().getDataManager().getShownRoadblocks().isNotEmpty() &&
                            getViewModel().getDataManager().getShownRoadblocks()
                                .containsKey(inAppRoadblockDataModel.roadblockCategoryId)
                        ) {
                            continue
                        }
                        // The image is preloaded as a bitmap, and the dialog opens only when it
                        // arrives; returning true means Glide treats the result as handled.
                        Glide.with(this)
                            .asBitmap()
                            .load(inAppRoadblockDataModel.creative)
                            .listener(object : RequestListener<Bitmap> {
                                override fun onResourceReady(
                                    resource: Bitmap?,
                                    model: Any?,
                                    target: Target<Bitmap>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean,
                                ): Boolean {
                                    FullScreenDialog.newInstance(
                                        inAppRoadblockDataModel,
                                        resource,
                                        getViewModel().getDataManager()
                                    ).show(supportFragmentManager, "FullScreenDialog")
                                    return true
                                }

                                // If the image fails to load nothing is shown, and the loop has
                                // already stopped at this roadblock, so no other one is tried for
                                // this result.
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Bitmap>?,
                                    isFirstResource: Boolean,
                                ): Boolean = true
                            })
                            .preload()
                        // The loop stops after the first roadblock that is not skipped, whether or
                        // not its image later loads.
                        break
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Opens chat details, with the returned chat id in paramFour, marked as coming from an app
     * link; the loader covers the request.
     */
    private fun onChatDeeplinkResult(status: Resource<*>) {
        when (status.status) {
            ResourceStatus.LOADING -> showLoading()

            ResourceStatus.SUCCESS -> {
                hideLoading()
                val deeplinkModel = DeeplinkModel()
                deeplinkModel.screen = "CHAT_DETAILS"
                deeplinkModel.paramFour = status.data as String?
                deeplinkModel.paramSource = "PARAM_IS_FROM_ON_APP_LINK"
                DeeplinkNavigator.navigate(this, deeplinkModel, null)
            }

            ResourceStatus.ERROR -> hideLoading()

            else -> {}
        }
    }

    /**
     * Only an explicit true opens the category screen; false and null are ignored.
     */
    private fun onCategoryFlagChanged(isCategoryChatAllowed: Boolean?) {
        if (isCategoryChatAllowed == true) {
            openCategoryIfNeeded()
        }
    }

    private fun onToolbarItemsResult(response: ApiResult<*>) {
        if (response.isSuccess) {
            onToolbarItemsLoaded(response.data as ArrayList<ToolbarItem>?)
        }
    }

    private fun onAppSharingResult(response: ApiResult<*>) {
        if (response.isSuccess) {
            showAppSharingDialog(response.data as AppSharingData?)
        }
    }

    /**
     * Chooses how to pick a gateway. A checkout with a coupon but no redemption id falls back to
     * the pending page. When showModal is true the user chooses from a bottom sheet; otherwise the
     * default gateway code starts the cart with no method code.
     */
    private fun showPaymentMethods(data: GatewaysPayloadData?) {
        if (ViewUtils.isNotEmpty(recentCourseInfo?.couponCode)) {
            if (redemptionId.isNullOrEmpty()) {
                openPendingDeeplink()
                return
            }
        }
        if (ViewUtils.isTrue(data?.response?.showModal)) {
            SelectPaymentMethodBottomSheet(this, data?.response?.methods)
                .show(supportFragmentManager, "PaymentMethodBottomSheet")
        } else {
            startCourseCheckout(data?.response?.defaultGatewayCode, null)
        }
    }

    /**
     * Passes the course and cart details to CommonOnlinePayActivity; the course id is the first
     * entry of courseList as a string, and the timeout travels as a string. The result returns to
     * paymentLauncher.
     */
    private fun openOnlinePayment(dataCart: DataCart?) {
        val intent = Intent(this, CommonOnlinePayActivity::class.java)
            . putExtra("PARAM_AMOUNT", recentCourseInfo?.currentAmount)
            . putExtra("PARAM_ID", dataCart?.orderId)
            . putExtra("PARAM_ID_LABEL", "orderId")
            . putExtra("PARAM_IS_COUPON_APPLIED", recentCourseInfo?.isCouponApplied)
            . putExtra("PARAM_COUPON_CODE", recentCourseInfo?.couponCode)
            . putExtra("PARAM_REDEMPTION_ID", redemptionId)
            . putExtra("PARAM_COURSE_ID", recentCourseInfo?.courseList?.get(0).toString())
            . putExtra("PARAM_COURSE_NAME", recentCourseInfo?.courseName)
            . putExtra("PARAM_GATEWAY_ORDER_ID", dataCart?.gatewayOrderId)
            . putExtra("PARAM_GATEWAY_KEY",dataCart?.gatewayKey)
            . putExtra("PARAM_GATEWAY_NOTES", dataCart?.gatewayNotes)
            . putExtra("PARAM_PREFILL_DATA", dataCart?.prefillData)
            . putExtra("PARAM_GATEWAY_CONFIG", dataCart?.gatewayConfig)
            . putExtra("PARAM_TIMEOUT", dataCart?.gatewayTimeout.toString())

        paymentLauncher.launch(intent)
    }

    /**
     * The tab list is captured now, and selection is posted to the pager so it runs after the
     * current layout pass.
     */
    private fun selectPendingTab() {
        val tabList = bottomTabs
        binding.viewPagerHome.post {
            selectTabByScreen(tabList)
        }
    }

    /**
     * Selects the menu item whose tab screen equals pendingScreen, ignoring case; with no tabs the
     * problem is logged and nothing changes.
     */
    private fun selectTabByScreen(tabs: ArrayList<BottomTabs>?) {
        if (tabs.isNullOrEmpty()) {
            ActivityUtils.logException(Exception("Error: Can't navigate to specific tab as tabs are empty"))
            return
        }

        var selectedTabIndex = -1
        for (i in tabs.indices) {
            val tab = tabs[i]
            if (tab.screen != null && tab.screen.equals(
                    pendingScreen,
                    ignoreCase = true
                )
            ) {
                selectedTabIndex = i
                break
            }
        }

        // A pending SCREEN_STORE with no exact match falls back to a SCREEN_STORE_OLD tab; this
        // loop does not break, so the last such tab wins.
        if (selectedTabIndex == -1 && pendingScreen.equals(
                "SCREEN_STORE",
                ignoreCase = true
            )
        ) {
            for (i in tabs.indices) {
                val tab = tabs[i]
                if (tab.screen != null && tab.screen.equals(
                        "SCREEN_STORE_OLD",
                        ignoreCase = true
                    )
                ) {
                    selectedTabIndex = i
                }
            }
        }

        // Item ids are tab indices, so selecting id 2 acts like a tap on the third tab and moves
        // the pager through the menu listener.
        if (selectedTabIndex != -1 && selectedTabIndex < binding.bottomView.menu.size()) {
            binding.bottomView.selectedItemId = selectedTabIndex
        }
    }

    /**
     * Registers every result observer with this activity as lifecycle owner, so results are
     * delivered only while it is at least started.
     */
    fun observeViewModel() {
        studentHomeViewModel.getBottomTabsLiveData().observe(this) { onBottomTabsResult(it) }
        studentHomeViewModel.getRoadblocksLiveData().observe(this) { onRoadblockResult(it)}
        studentHomeViewModel.getChatDeeplinkLiveData().observe(this) { onChatDeeplinkResult(it) }
        studentHomeViewModel.getOpenCategoryLiveData().observe(this) { onCategoryFlagChanged(it) }
        studentHomeViewModel.getToolbarItemsLiveData().observe(this) { onToolbarItemsResult(it)}
        studentHomeViewModel.getAppSharingLiveData().observe(this) { onAppSharingResult(it)}

        studentHomeViewModel.getBatchCodeLiveData().observe(this) { onBatchIdResult(it)}

        studentHomeViewModel.getFeedbackLiveData().observe(this) { onFeedbackStatusResult(it)}

        // The sticky card fetch starts before its observer is added; the observer still receives
        // the result because LiveData keeps the latest value.
        studentHomeViewModel.fetchStickyCard()

        stickyCardShown = false
        studentHomeViewModel.getStickyCardLiveData().observe(this) { onDynamicCardResult(it)}

        studentHomeViewModel.getDismissCardLiveData().observe(this) { onMessageResult(it)}
        studentHomeViewModel.getCouponLiveData().observe(this) { onCouponApplyResult(it)}
        studentHomeViewModel.getGatewaysLiveData().observe(this) { onGatewaysResult(it)}
        studentHomeViewModel.getRequestStatusLiveData().observe(this) { onSimpleResult(it)}
        studentHomeViewModel.getCartLiveData().observe(this) { onDataCartResult(it)}
    }

    /**
     * Creates the cart from recentCourseInfo, the redemption id and the stored paramThree; the
     * theme color is sent without '#', so "#1A2B3C" becomes "1A2B3C".
     */
    private fun startCourseCheckout(gatewayCode: String?, methodCode: String?) {
        getViewModel().createCart(checkoutParamThree, gatewayCode, recentCourseInfo?.courseList, redemptionId, recentCourseInfo?.currentAmount, recentCourseInfo?.couponCode, recentCourseInfo?.isCouponApplied, recentCourseInfo?.deliveryAddressId, recentCourseInfo?.returnUrl, null, null, methodCode, getViewModel().getDataManager().getThemeColor()?.replace("#",""))
    }

    /**
     * Resets a server checkout only when the course had a coupon and the deeplink gave a paramFive
     * value to reset.
     */
    private fun clearCheckoutParams() {
        if (ViewUtils.isNotEmpty(recentCourseInfo?.couponCode) &&
            ViewUtils.isNotEmpty(checkoutParamFive)
        ) {
            getViewModel().resetCheckout(checkoutParamFive)
        }
    }

    /**
     * Fallback when checkout stops: resets checkout state, then opens the page stored from the
     * checkout's first deeplink, if any.
     */
    private fun openPendingDeeplink() {
        clearCheckoutParams()
        pendingDeeplink?.let { DeeplinkNavigator.navigate(this, it, null) }
    }

    /**
     * Attaches an analytics event named by the sharing data before showing the share dialog; null
     * data shows nothing.
     */
    private fun showAppSharingDialog(appSharingData: AppSharingData?) {
        if (appSharingData != null) {
            appSharingData.setAnalyticsEventData(AnalyticsEventData(appSharingData.getEventName(), null))
            AppSharingDialog.newInstance(this, appSharingData, this).show()
        }
    }

    /**
     * A batch id of 0 opens batch details from the intent extras; any other id sends the user to
     * the home tab.
     */
    private fun handleBatchIdResult(batchId: Int) {
        if (batchId == 0) {
            openBatchDetails()
        } else {
            pendingScreen = "SCREEN_HOME"
            selectPendingTab()
        }
    }

    /**
     * Builds the batch-code input dialog prefilled with the given code; BatchCodeInputListener
     * handles its buttons.
     */
    private fun showBatchCodeDialog(batchCode: String?) {
        val batchCodeDialog = getString(R.string.enter_batch_code).let { hintInfo ->
            getString(R.string.cancel).let { negativeTxt ->
                getString(R.string.ok).let { positiveTxt ->
                    getString(R.string.fragment_overview_id_tv_batch_code_text).let { title ->
                        CommonInputDialog.newInstance(
                            title, negativeTxt, positiveTxt, hintInfo,
                            false, batchCode
                        )
                    }
                }
            }
        }
        batchCodeDialog.setListener(BatchCodeInputListener(batchCodeDialog, this))
        batchCodeDialog.show(supportFragmentManager, CommonInputDialog.TAG)
    }

    /**
     * At most five tabs are used; a list of 7 keeps its first 5 as a new ArrayList. A response
     * without tabs only hides progress.
     */
    private fun setupTabsFromResponse(tabsResponse: BottomTabsResponse?) {
        hideProgress()
        tabsResponse?.data?.tabs?.let {
            if (ViewUtils.isGreaterThan(it.size, 5)) {
                setupBottomTabs(ArrayList(it.subList(0, 5)), tabsResponse.data?.subscription)
            } else {
                setupBottomTabs(it, tabsResponse.data?.subscription)
            }
        }
    }

    /**
     * Builds a pager page and a menu item for each tab, in list order, so page index, list index
     * and menu item id all match.
     */
    private fun setupBottomTabs(
        tabs: ArrayList<BottomTabs>,
        subscriptionModel: FixedModel?,
    ) {
        bottomTabs = tabs
        val menu = binding.bottomView.menu
        var i = 0

        for (tab in tabs) {
            // Fragments already in the fragment manager for this pager slot, for example after the
            // activity is recreated, are reused so their state is kept; new ones are built from
            // the tab's screen.
            var fragment: Fragment? = HomePagerAdapter.findFragment(
                supportFragmentManager, binding.viewPagerHome.id,
                pagerAdapter.getIndexOf(tab.name)
            )

            if (fragment == null) {
                fragment = when (tab.screen) {
                    "SCREEN_BATCHES" -> {
                        BatchesFragment.newInstance(batchCode, pendingScreen)
                    }

                    "SCREEN_PROFILE" -> {
                        UserProfileFragment.newInstance(studentHomeViewModel.getUser().id, "")
                    }

                    "SCREEN_TIMETABLE" -> TimeTableFragment.newInstance()
                    "SCREEN_REPORTS" -> StudentDashboardFragment.newInstance()
                    "SCREEN_STORE_OLD" -> VideoStoreFragment.newInstance("")
                    "SCREEN_CHATS" -> {
                        ChatsListFragment.newInstance(pendingChatMessage)
                    }

                    "SCREEN_STORE" -> {
                        // The store fragment is told whether it sits at a position other than the
                        // first tab.
                        DynamicStoreFragment.newInstance(tab.query, i != 0)
                    }

                    "SCREEN_GROW" -> {
                        DynamicCardsFragment.newInstance(
                            tab.query,
                            subscriptionModel, false, tab.screen
                        )
                    }

                    "SCREEN_HOME" -> {
                        DynamicCardsFragment.newInstance(
                            tab.query,
                            subscriptionModel, false, tab.screen
                        )
                    }

                    else -> EmptyViewFragment()
                }
            }
            // Every tab gets a page, even ones with no menu item.
            pagerAdapter.addFragment(fragment, tab.name)

            // The menu takes five items at most. The first item added is selected at start, so it
            // gets the selected icon and later ones the plain icon.
            if (menu.size() < 5) {
                menu.add(
                    Menu.NONE, i, Menu.NONE,
                    tab.name
                ).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                loadTabIcon(
                    if (menu.size() == 1) tab.selectedImageUrl else tab.imageUrl,
                    i
                )

                if (ViewUtils.isTrue(tab.isHighlighted)) {
                    showHighlightBadge(tab)
                }
            }
            i++
        }

        // The dots go on once the menu is complete: each menu.add rebuilds the item views.
        val menuView = binding.bottomView.getChildAt(0) as? BottomNavigationMenuView
        // Marks tabs flagged new by adding an inflated badge view to the matching child of the
        // menu view, found by index.
        tabs.forEachIndexed { i, tab ->
            if (tab.isNew == AppConstants.TriState.YES.value) {
                val itemView =
                    LayoutInflater.from(this).inflate(R.layout.view_new_badge, menuView, false)
                menuView?.getChildAt(i)?.let {
                    (it as? BottomNavigationItemView)?.addView(itemView)
                }
            }
        }

        // The offscreen limit equals the page count, so every page stays alive when tabs are
        // switched.
        binding.viewPagerHome.adapter = pagerAdapter
        binding.viewPagerHome.offscreenPageLimit = pagerAdapter.count
        binding.tabLayout.setupWithViewPager(binding.viewPagerHome)
        setupViewPagerAndNav()

        // When the starting page is the batches tab, the FAB follows the same hidden flag used in
        // onPageSelected.
        if (bottomTabs?.get(binding.viewPagerHome.currentItem)?.screen == "SCREEN_BATCHES") {
            if (ViewUtils.isTrue(getViewModel().getDataManager().getBatchFabHidden())) {
                binding.fab.hide()
            } else {
                binding.fab.show()
            }
        }

        // The starting page loads its data here, since onPageSelected does not run for position 0.
        try {
            val currentFragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem)
            (currentFragment as? BaseFragment)?.loadData()
        } catch (ex: Exception) {
            ActivityUtils.logException(ex)
        }
    }


    /**
     * Shows a green badge on the highlighted tab's menu item; a null tab list does nothing.
     */
    private fun showHighlightBadge(tab: BottomTabs) {
        val itemIndex = bottomTabs?.indexOf(tab) ?: return
        val menu = binding.bottomView.menu
        val badge = binding.bottomView.getOrCreateBadge(menu.getItem(itemIndex).itemId)
        badge.isVisible = true
        badge.backgroundColor = Color.GREEN
    }

    /**
     * Tells every chats and timetable page that the page changed, not only the visible one.
     */
    override fun refreshPageFragments() {
        val totalPages = pagerAdapter.count
        for (i in 0 until totalPages) {
            val fragment = pagerAdapter.getItem(i)
            when (fragment) {
                is ChatsListFragment -> fragment.onPageChanged()
                is TimeTableFragment -> fragment.onPageChanged()
                else -> {}
            }
        }
    }

    /**
     * Opens batch details for PARAM_BATCH_CODE on the tab named in the intent, "OVERVIEW" when
     * none is given; no code means no navigation.
     */
    private fun openBatchDetails() {
        val batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        var tabName = intent.getStringExtra("PARAM_BATCH_TAB_NAME")
        val videoId = intent.getStringExtra("PARAM_VIDEO_ID")
        if (tabName==null || tabName.isEmpty()) tabName = "OVERVIEW"
        if (ViewUtils.isNotEmpty(batchCode)) {
            val batchDetailsDeeplinkModel = DeeplinkModel().also {
                it.screen = "SCREEN_BATCH_DETAILS"
                it.paramOne = batchCode
                it.paramTwo = tabName
                it.paramThree = videoId
            }
            DeeplinkNavigator.navigate(this, batchDetailsDeeplinkModel, null)
        }
    }

    /**
     * The application's pending flag is cleared before the activity starts, so repeated results
     * open feedback only once.
     */
    private fun openFeedbackActivity() {
        val app = application as ValmeraApplication
        if (app.openFeedbackPending) {
            app.openFeedbackPending = false
            startActivity(
                Intent(activityContext, FeedbackActivity::class.java)
            )
        }
    }

    /**
     * Same single-use pattern as feedback: the category screen opens once per pending flag, marked
     * as opened by a student.
     */
    private fun openCategoryIfNeeded() {
        val app = application as ValmeraApplication
        if (app.openCategoryPending) {
            app.openCategoryPending = false
            startActivity(
                Intent(activityContext, CategoryActivity::class.java)
                    .putExtra(
                        "IS_FROM_STUDENT",
                        true
                    )
            )
        }
    }

    override fun getViewModel(): MainViewModel = studentHomeViewModel

    override fun onLogoutClicked() {
        logout()
    }

    /**
     * True when the page in view is the chats list.
     */
    override fun isChatsTabSelected(): Boolean {
        val currentFragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment
        return currentFragment is ChatsListFragment
    }

    override fun getHomeTabs(): ArrayList<BottomTabs>? {
        return bottomTabs
    }

    override fun onActionCompleted() {
    }

    /**
     * Loads a tab icon into the menu item with this id, which is also the tab index. The request
     * is sized to 48 pixels, and a null URL leaves the icon unchanged.
     */
    fun loadTabIcon(url: String?, itemId: Int) {
        if (url == null) return
        Glide.with(baseContext)
            .applyDefaultRequestOptions(RequestOptions().override(48))
            .asBitmap()
            .load(url)
            .into(object : SimpleTarget<Bitmap>() {

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?,
                ) {
                    binding.bottomView.menu.findItem(itemId)?.icon =
                        BitmapDrawable(resources, resource)
                }

                // Retry over http when the https load fails
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    // The retry goes to MenuIconTarget, so a failure there is not retried again.
                    Glide.with(baseContext)
                        .asBitmap()
                        .load(url.replace("https://", "http://"))
                        .into(MenuIconTarget(this@StudentHomeActivity, itemId))
                }
            })
    }

    /**
     * Logs a tab_card_click event with the position and, when known, the tab name; failures are
     * logged, not thrown.
     */
    private fun logTabCardClick(name: String?, position: Int) {
        try {
            val map = HashMap<String, Any>()
            map["screen_name"] = "home"

            name?.let { map["tab_name"] = it }

            map["position"] = position
            Analytics.trackEvent("tab_card_click", map, this)
        } catch (ex: Exception) {
            ActivityUtils.logException(ex)
        }
    }

    /**
     * Logs a sticky card event with course details. Missing values are written as the string
     * "null", and course_id and coupon_code are sent only when a course exists or a coupon was
     * applied.
     */
    private fun logStickyCardEvent(event: String) {
        try {
            val map = HashMap<String, Any>()

            if (ViewUtils.isGreaterThan(recentCourseInfo?.courseList?.size, 0))
                map["course_id"] = recentCourseInfo?.courseList?.get(0).toString()

            map["course_name"] = recentCourseInfo?.courseName.toString()
            map["course_price"] = recentCourseInfo?.currentAmount.toString()
            map["has_coupon"] = ViewUtils.isTrue(recentCourseInfo?.isCouponApplied).toString()

            if (ViewUtils.isTrue(recentCourseInfo?.isCouponApplied))
                map["coupon_code"] = recentCourseInfo?.couponCode.toString()

            map["is_installment"] = ViewUtils.isTrue(recentCourseInfo?.installmentId).toString()
            map["screen_name"] = "sticky_card".lowercase()
            Analytics.trackEvent(event, map, this)
        } catch (ex: Exception) {
            ActivityUtils.logException(ex)
        }
    }


    /**
     * Glide target for the http retry; it sets the menu item's icon once the bitmap arrives.
     */
    private class MenuIconTarget(
        private val activity: StudentHomeActivity,
        private val itemId: Int,
    ) : SimpleTarget<Bitmap>() {

        override fun onResourceReady(
            resource: Bitmap,
            transition: Transition<in Bitmap>?,
        ) {
            activity.binding.bottomView.menu.findItem(itemId)?.icon =
                BitmapDrawable(activity.resources, resource)
        }
    }

    /**
     * Handles the batch-code dialog buttons: cancel clears the input and closes the dialog.
     */
    private class BatchCodeInputListener(
        private val dialog: CommonInputDialog,
        private val activity: StudentHomeActivity,
    ) : InputDialogListener {
        override fun onNegativeClick(text: String) {
            dialog.setInputText("")
            dialog.dismiss()
        }

        override fun onPositiveClick(text: String) {
            // Empty input leaves the dialog open. Otherwise the code is verified in lowercase
            // under the default locale, and the answer comes back through onBatchIdResult.
            if (text.isNotEmpty()) {
                dialog.setInputText("")
                activity.showProgress()
                activity.studentHomeViewModel.verifyBatchCode(text.lowercase(Locale.getDefault()))
                dialog.dismiss()
            }
        }
    }

    companion object {}

    /**
    * On checkout deeplink
    * - Store incoming deeplinks
    * - If PAYMENT_CHECKOUT → parse params & decide next step
    * - If a coupon code is present → apply the coupon first
    * - Else → fetch payment gateways
    */
    override fun onCheckoutDeeplink(
        pendingDeepLinkModel: DeeplinkModel?,
        deeplinkModel: DeeplinkModel?,
    ) {
        // Both deeplinks are stored on every call, even when the second one is not a checkout, so
        // later fallbacks use the latest pair.
        pendingDeeplink = pendingDeepLinkModel
        checkoutDeeplink = deeplinkModel

        if (deeplinkModel?.screen == "PAYMENT_CHECKOUT") {
            checkoutParamFive = deeplinkModel.paramFive
            checkoutParamThree = deeplinkModel.paramThree

            // The course details replace any values parsed earlier by showStickyCard, so coupon
            // and amount always come from this checkout deeplink.
            recentCourseInfo = Gson().fromJson(
                deeplinkModel.paramFour,
                RecentCourseInfoCardModel::class.java
            )

            if (ViewUtils.isNotEmpty(recentCourseInfo?.couponCode)) {
                getViewModel().applyCoupon(recentCourseInfo?.couponCode,recentCourseInfo?.courseStringArray)
            } else {
                getViewModel().fetchPaymentGateways(deeplinkModel)
            }
        }
    }


}
