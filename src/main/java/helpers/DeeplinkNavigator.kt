package helpers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.common.videostore.teststats.StoreTestStatsActivity
import co.valmera.app.data.model.resources.HelpVideoModel
import co.valmera.app.ui.common.drawer.DrawerBaseActivity
import co.valmera.app.utils.AppConstants
import com.google.gson.Gson
import com.google.gson.JsonObject
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.Conversation

/**
 * Opens the screen a [DeeplinkModel] names. In-app screens get the model as the Parcelable extra
 * [EXTRA_DEEPLINK_MODEL]; screens are named by class so the navigator does not depend on every
 * screen's code. A screen name the app does not know, or a screen not installed, is ignored.
 */
object DeeplinkNavigator {

    const val EXTRA_DEEPLINK_MODEL = "DEEPLINK_MODEL"

    private const val UI = "co.valmera.app.ui"
    private const val LOGIN = "$UI.common.loginV2.LoginBottomSheetActivity"
    private const val WEB_VIEW = "$UI.common.aboutus.CommonWebViewActivity"
    private const val CHAT = "$UI.common.chat.chatwindow.ChatWindowActivity"
    private const val BROADCAST = "$UI.common.notifications.landing.LandingActivity"
    private const val STUDENT_HOME = "$UI.student.home.StudentHomeActivity"
    private const val PARENT_HOME = "$UI.parent.home.ParentHomeActivity"
    private const val TUTOR_HOME = "$UI.tutor.home.HomeActivity"
    private const val SETTINGS = "$UI.common.settings.SettingsActivity"
    private const val CHANGE_LANGUAGE = "$UI.common.settings.lanuage.ChangeLanguageActivity"
    private const val GAME = "$UI.common.game.GameZopWebViewActivity"
    private const val PEER_CHALLENGE = "$UI.student.peerchallenge.PeerChallengeWebViewActivity"
    private const val EDIT_PARENT = "$UI.common.userprofile.editparent.AddEditParentActivity"
    private const val PROFILE_PICTURE = "$UI.common.userprofile.ProfilePictureViewingActivity"
    private const val HOMEWORK_DETAILS = "$UI.student.batchdetails.homework.StudentHomeworkDetailActivity"
    private const val LEADERBOARD = "$UI.common.leaderboard.LeaderBoardActivity"
    private const val IMPORT_TEST_TIMELINE = "$UI.common.freeresources.freetest.addtests.ImportTestTimelineActivity"
    private const val FEE_STRUCTURE = "$UI.tutor.feemanagement.structure.FeeStructureActivity"
    private const val FEE_RECORD = "$UI.tutor.feemanagement.feerecord.FeeRecordActivity"
    private const val HOMEWORK_LIST = "$UI.tutor.batchdetails.homework.HomeworkListActivity"
    private const val COMMON_RECHARGE = "$UI.tutor.commonrecharge.CommonRechargeActivity"
    private const val COUPON_STUDENTS = "$UI.tutor.couponManagement.couponStudentSelection.CouponStudentSelection"
    private const val ANNOUNCEMENTS = "$UI.tutor.batchdetails.announcements.AnnouncementListActivity"
    private const val BATCH_DETAILS = "$UI.student.batchdetails.BatchDetailsActivity"
    private const val BATCH_TESTS = "$UI.tutor.testdetails.BatchTestsActivity"
    private const val ENQUIRIES = "$UI.tutor.enquiry.list.EnquiryListActivity"
    private const val CREATE_CLASS = "$UI.tutor.createclass.CreateClassActivity"
    private const val CREATE_EVENT = "$UI.tutor.home.timetable.create.CreateEventActivity"
    // Store
    private const val BUNDLE_CHECKOUT = "$UI.common.recommendcourse.RecommendBundleCourseActivity"
    private const val RECOMMEND_COURSE = "$UI.common.videostore.recommendCourse.RecommendCourseActivity"
    private const val SHIPPING_ADDRESSES = "$UI.common.videostore.batchdetail.overview.EditDeleteAddressActivity"
    private const val MARKETING_COLLATERAL = "$UI.tutor.grow.MarketingCollateralActivity"
    // Study material: one folder's attachments
    private const val FOLDER_DETAILS = "$UI.common.freeresources.studymaterial.folderdetail.FolderDetailActivity"
    // Notifications
    private const val CREATE_NOTIFICATION = "$UI.common.notifications.create.CreateNotificationsActivity"
    private const val NOTIFICATION_HISTORY = "$UI.common.notifications.history.NotificationHistoryActivity"
    // Offline downloads
    private const val OFFLINE_DOWNLOADS = "$UI.common.offline.download.OfflineDownloadActivity"
    // Chat
    private const val GROUP_CHAT = "$UI.common.chatV2.createGroup.CreateGroupActivity"
    private const val STUDENT_GROUPS = "$UI.tutor.home.chatslist.StudentGroupsActivity"
    // Live class: the camera/mic check before joining a batch's live class
    private const val LIVE_PREVIEW = "$UI.antmedia.ui.session.activities.SessionPreviewActivity"

    private var accessToken: String? = null
    private var parentId: Int? = null

    fun navigate(context: Context, model: DeeplinkModel, role: Int? = null) {
        val intent = buildIntent(context, model, role) ?: return
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ActivityUtils.logException(e)
        }
    }

    /**
     * A tap on a drawer option, the guest login button or a survey. The drawer's own entries run
     * the drawer's actions (with their role checks); every other screen opens as [navigate] opens it.
     */
    fun onDeeplinkClick(activity: Activity, model: DeeplinkModel, userType: Int?) {
        val drawer = activity as? DrawerBaseActivity
        when {
            drawer != null && model.screen == "SMS_RECHARGE" -> drawer.openSmsRecharge()
            drawer != null && model.screen == "PAYMENTS" -> drawer.openPaymentsScreen()
            drawer != null && model.screen == "SEARCH_STUDENT" -> drawer.openSearchStudent()
            else -> navigate(activity, model, userType)
        }
    }

    fun buildIntent(context: Context, model: DeeplinkModel, role: Int? = null): Intent? {
        val intent = when (model.screen) {
            "UTIL_BROWSER" -> model.paramOne?.takeIf { it.isNotBlank() }
                ?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: return null
            "UTIL_LOGIN_REGISTRATION" -> screen(context, LOGIN, model)
            "UTIL_WEBVIEW", "COURSE_OVERVIEW_WEBVIEW" -> screen(context, WEB_VIEW, model)
                .putExtra("PARAM_URL", model.paramOne).putExtra("PARAM_ACCESS_TOKEN", accessToken)
            "CHAT_DETAILS" -> screen(context, CHAT, model)
            "SCREEN_CHATS" -> screen(context, homeOf(role), model).putExtra("PARAM_TAB_NAME", model.screen)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            "SCREEN_START_BROADCAST" -> screen(context, BROADCAST, model)
            "SETTINGS" -> screen(context, SETTINGS, model)
            "CHANGE_LANGUAGE" -> screen(context, CHANGE_LANGUAGE, model)
            "PLAY_GAME" -> screen(context, GAME, model).putExtra("EXT_GAME_URL", model.paramOne)
            // paramOne the page, paramTwo its title, paramThree the batch whose tests the page opens
            "PEER_CHALLENGE" -> screen(context, PEER_CHALLENGE, model)
                .putExtra("PARAM_URL", model.paramOne).putExtra("PARAM_TITLE", model.paramTwo)
                .apply { model.paramThree?.toIntOrNull()?.let { putExtra("PARAM_BATCH_ID", it) } }
            "EDIT_PARENT" -> screen(context, EDIT_PARENT, model).putExtra("EXTRA_STUDENT_ID", model.paramOne?.toIntOrNull() ?: -1)
            "PROFILE_PICTURE" -> screen(context, PROFILE_PICTURE, model)
                .putExtra("USER_PROFILE_IMAGE", model.paramOne).putExtra("USER_NAME", model.paramTwo)
            "HOMEWORK_DETAILS" -> screen(context, HOMEWORK_DETAILS, model).apply {
                model.paramOne?.toIntOrNull()?.let { putExtra("PARAM_HOMEWORK_ID", it) }
                model.paramTwo?.toIntOrNull()?.let { putExtra("PARAM_BATCH_ID", it) }
            }
            // Tests. STORE_TEST_STATS: paramOne course id, paramTwo batch test id, paramThree content id,
            // paramFour test name, paramFive attempts left, paramSource type of test. LEADERBOARD: paramOne type,
            // paramTwo test id, paramThree batch test id. IMPORT_TEST_TIMELINE: paramOne the item (JSON), paramTwo "1"
            // to edit it, paramThree its parent folder id.
            "STORE_TEST_STATS" -> StoreTestStatsActivity.buildIntent(context, ContentBaseModel().apply {
                courseId = model.paramOne?.toIntOrNull()
                testId = model.paramTwo
                id = model.paramThree?.toIntOrNull()
                name = model.paramFour
                numberOfAttemptsRemaining = model.paramFive?.toIntOrNull()
                typeOfTest = model.paramSource?.toIntOrNull()
            }).putExtra(EXTRA_DEEPLINK_MODEL, model)
            "LEADERBOARD" -> screen(context, LEADERBOARD, model).putExtra("PARAM_TYPE", model.paramOne)
                .putExtra("PARAM_TEST_ID", model.paramTwo?.toIntOrNull() ?: -1)
                .putExtra("PARAM_BATCH_TEST_ID", model.paramThree?.toIntOrNull() ?: -1)
            "IMPORT_TEST_TIMELINE" -> screen(context, IMPORT_TEST_TIMELINE, model)
                .putExtra("param_test_folder_list_item", model.paramOne?.takeIf { it.isNotBlank() }
                    ?.let { Gson().fromJson(it, TestFolderListItem::class.java) })
                .putExtra("param_test_edit_type", model.paramTwo == "1")
                .putExtra("param_test_parent_folder_id", model.paramThree)
            "FEE_STRUCTURE" -> screen(context, FEE_STRUCTURE, model)
            "FEE_RECORD" -> screen(context, FEE_RECORD, model)
            // Tutor homework: paramOne is the batch code
            "HOMEWORK_LIST" -> screen(context, HOMEWORK_LIST, model).putExtra("PARAM_BATCH_CODE", model.paramOne)
            // Credits recharge (paramOne: the type shown first); a coupon's students (paramOne: the coupon JSON, a new
            // coupon when none; paramTwo: its code; paramThree: EDIT, COURSE_EDIT or DETAILS)
            "COMMON_RECHARGE" -> screen(context, COMMON_RECHARGE, model).putExtra("PARAM_TYPE_PRE_SELECTED", model.paramOne)
            "COUPON_CREATE", "COUPON_STUDENTS" -> screen(context, COUPON_STUDENTS, model)
                .putExtra("PARAM_COUPON_BUNDLE", model.paramOne ?: "{}").putExtra("PARAM_COUPON_CODE", model.paramTwo)
                .putExtra("PARAM_EDIT_COUPON", model.paramThree == "EDIT")
                .putExtra("PARAM_COUPON_COURSE_EDIT", model.paramThree == "COURSE_EDIT")
                .putExtra("COUPON_DETAILS_SCREEN", model.paramThree == "DETAILS")
            "ANNOUNCEMENTS" -> screen(context, ANNOUNCEMENTS, model)
            "SCREEN_BATCH_DETAILS" -> screen(context, BATCH_DETAILS, model).putExtra("PARAM_BATCH_CODE", model.paramOne)
                .putExtra("PARAM_BATCH_TAB_NAME", model.paramTwo).putExtra("PARAM_VIDEO_ID", model.paramThree)
            // A batch's tests (paramOne the batch code), which open a test's results
            "BATCH_TESTS" -> screen(context, BATCH_TESTS, model)
            // Enquiries: the signed-in tutor's enquiry list
            "ENQUIRIES" -> screen(context, ENQUIRIES, model)
            // Timetable: CREATE_CLASS paramOne batch id, paramTwo batch code, paramThree batch name, paramFour its tutor's name
            "CREATE_CLASS" -> screen(context, CREATE_CLASS, model).putExtra("PARAM_BATCH_ID", model.paramOne?.toIntOrNull() ?: -1)
                .putExtra("PARAM_BATCH_CODE", model.paramTwo).putExtra("PARAM_BATCH_NAME", model.paramThree)
                .putExtra("PARAM_BATCH_OWNER_NAME", model.paramFour ?: "")
            "CREATE_EVENT" -> screen(context, CREATE_EVENT, model)
            // Store. BUNDLE_CHECKOUT: paramOne course id, paramTwo coupon code, paramThree the course overview
            // (JSON). RECOMMEND_COURSE: paramOne course id, paramTwo its name. SHIPPING_ADDRESSES: paramOne the states (JSON).
            "BUNDLE_CHECKOUT" -> screen(context, BUNDLE_CHECKOUT, model).putExtra("COURSE_ID", model.paramOne?.toIntOrNull() ?: 0)
                .putExtra("PARAM_COUPON_CODE", model.paramTwo).putExtra("PARAM_IS_COUPON_APPLIED", if (model.paramTwo.isNullOrBlank()) 0 else 1)
                .putExtra("COURSE_OVERVIEW_MODEL", model.paramThree)
            "RECOMMEND_COURSE" -> screen(context, RECOMMEND_COURSE, model).putExtra("EXTRA_COURSE_ID", model.paramOne?.toIntOrNull() ?: -1)
                .putExtra("EXTRA_TITLE", model.paramTwo)
            "SHIPPING_ADDRESSES" -> screen(context, SHIPPING_ADDRESSES, model).putExtra("STATE_ADDRESS", model.paramOne)
            // The tutor's Grow screen: the posters to customise and share
            "SCREEN_MARKETING_COLLATERAL" -> screen(context, MARKETING_COLLATERAL, model)
            // paramOne the folder's id, paramTwo its name
            "FOLDER_DETAILS" -> screen(context, FOLDER_DETAILS, model).putExtra("PARAM_ID", model.paramOne?.toIntOrNull() ?: -1)
                .putExtra("PARAM_FOLDER_NAME", model.paramTwo).putParcelableArrayListExtra("PARAM_FOLDER_TAGS", ArrayList<NameId>())
            // Notifications: compose a push notification; the ones the tutor sent or scheduled
            "CREATE_NOTIFICATION" -> screen(context, CREATE_NOTIFICATION, model)
            "NOTIFICATION_HISTORY" -> screen(context, NOTIFICATION_HISTORY, model)
            // The downloaded courses (drawer option "Offline downloads")
            "SCREEN_OFFLINE_DOWNLOADS" -> screen(context, OFFLINE_DOWNLOADS, model)
            // Chat. CREATE_GROUP_CHAT: a new group, no members picked yet. GROUP_CHAT_PARTICIPANTS: paramOne the
            // conversation id, paramTwo its name, paramThree 1 when the user is its admin, paramFour / paramFive 1 when the
            // user may remove members / turn off replies.
            "CREATE_GROUP_CHAT" -> screen(context, GROUP_CHAT, model).putExtra("PARAM_UI_TYPE", 1)
                .putExtra("PARAM_PARTICIPANT_LIST", HashMap<Int, ChatUser>())
            "GROUP_CHAT_PARTICIPANTS" -> screen(context, GROUP_CHAT, model).putExtra("PARAM_UI_TYPE", 2)
                .putExtra("PARAM_CONVERSATION_ID", model.paramOne).putExtra("PARAM_IS_ADMIN", model.paramThree?.toIntOrNull() ?: 0)
                .putExtra("PARAM_CAN_DELETE_MEMBERS", model.paramFour?.toIntOrNull() ?: 0)
                .putExtra("PARAM_CONVERSATION", Gson().fromJson(JsonObject().apply {
                    addProperty("conversationName", model.paramTwo)
                    add("permissions", JsonObject().apply {
                        addProperty("canDeleteMembers", model.paramFour?.toIntOrNull() ?: 0)
                        addProperty("canTurnOffReply", model.paramFive?.toIntOrNull() ?: 0)
                    })
                }, Conversation::class.java))
            "STUDENT_GROUPS" -> screen(context, STUDENT_GROUPS, model)
            // A batch's live class (paramOne the batch code, paramTwo its id = the live session, paramThree the title)
            "LIVE_CLASS" -> screen(context, LIVE_PREVIEW, model)
                .putExtra("PARAM_IS_TUTOR", role == AppConstants.UserRole.TUTOR.value)
                .putExtra("LIVE_SESSION_ID", model.paramTwo)
                .putExtra("PARAM_IS_DEEPLINK", true)
                .putExtra("PARAM_WHO_CALLED_ME", "DEEPLINK")
                .putExtra("PARAM_TITLE", model.paramThree)
                .putExtra("PARAM_LIST", Gson().toJson(mapOf("entityName" to model.paramOne, "sessionId" to model.paramTwo?.toIntOrNull(),
                    "entityIds" to listOfNotNull(model.paramTwo))))
            else -> return null
        }
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    /** Plays a help video (its page in the browser). */
    fun openHelpVideo(activity: Activity, data: HelpVideoModel) {
        navigate(activity, DeeplinkModel().apply { screen = "UTIL_BROWSER"; paramOne = data.url })
    }

    /** Opens the help and support contact ([url], e.g. a mailto: link) for a user of role [type]. */
    fun openHelpAndSupport(context: Context, url: String?, type: Int?) {
        navigate(context, DeeplinkModel().apply { screen = "UTIL_BROWSER"; paramOne = url }, type)
    }

    /** Keeps the signed-in user's access token for the authenticated web screens. */
    fun storeToken(token: String) {
        accessToken = token
    }

    /** Forgets the signed-out user's token and id. */
    fun clearSession() { accessToken = null; parentId = null }

    /** Keeps the id of the user who just registered; in-app screens receive it as PARAM_PARENT_ID. */
    fun setParentId(id: Int) {
        parentId = id
    }

    private fun screen(context: Context, className: String, model: DeeplinkModel): Intent {
        val intent = Intent().setClassName(context, className).putExtra(EXTRA_DEEPLINK_MODEL, model)
        parentId?.let { intent.putExtra("PARAM_PARENT_ID", it) }
        return intent
    }

    private fun homeOf(role: Int?): String = when (role) {
        AppConstants.UserRole.TUTOR.value -> TUTOR_HOME
        AppConstants.UserRole.PARENT.value -> PARENT_HOME
        else -> STUDENT_HOME
    }
}
