/*
 * Holds the signed-in session in one private SharedPreferences file and reads the language choice
 * from the locale file. It wraps the ApiService calls, and most of them put the stored access
 * token in a Bearer value through bearer. Most calls end with mapErrors, so a failure reaches
 * subscribers as a RetrofitException. Stored objects such as org details, settings and the UTM
 * model go through write and read as Gson JSON text. saveLogin fills the session from a login
 * answer, and clear removes only SESSION_KEYS, so identifiers, device settings and the install
 * campaign stay.
 */
package data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.base.ActiveSurveyData
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.ForceUpdateModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.batch.list.GetBatchesModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.resources.FreeResourceV2ApiModel
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadData
import co.valmera.app.data.model.caretaker.GetTutorsModel
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.chatV2.ParticipantsResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.antmedia.getExistingSession.GetExistingSessionResponseModel
import co.valmera.app.data.model.antmedia.getExistingSession.GetExistingSessionV3ResponseModel
import co.valmera.app.data.model.hms.responseModel.HmsStreamUrlResponse
import co.valmera.app.data.model.hms.responseModel.HybridSessionStudentCount
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import models.EndSessionRequest
import requests.EndLiveRequest
import za.StartSessionRequest
import co.valmera.app.data.model.dynamiccards.cards.FetchCardsResponseModel
import co.valmera.app.data.model.dynamiccards.revampModels.DynamicCardCommonResponseModel
import co.valmera.app.data.model.feedback.CustomerFeedbackResponseModel
import co.valmera.app.data.model.feedback.Option
import co.valmera.app.data.model.gradingSetting.GradingSetting
import co.valmera.app.data.model.homework.AssignmentDetailModel
import co.valmera.app.data.model.homework.AssignmentStudentModel
import co.valmera.app.data.model.homework.AssignmentStudentDetail
import co.valmera.app.data.model.homework.AssignmentStudentDetailsModel
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.login_signup_otp.GuestLoginDetails
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.model.payments.settings.FeeSettingsModel
import co.valmera.app.data.model.payments.structure.FeeStructure
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.freeresources.FolderDetailModel
import co.valmera.app.data.model.freeresources.MultilevelFolderResponse
import co.valmera.app.data.model.notices.history.NoticeHistoryModel
import co.valmera.app.data.model.s3Upload.UploadResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.model.student.TestLinkModel
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.tests.LeaderboardEntry
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.tests.BatchTestsModel
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.model.tests.stats.BatchStats
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.app.data.model.tests.student.StudentTestStatsv2
import co.valmera.app.data.model.utm.UtmModel
import co.valmera.app.data.model.videostore.overview.CourseCouponApplyModel
import co.valmera.app.utils.AppConstants
import co.valmera.app.data.network.ApiService
import co.valmera.app.data.network.retrofit.RetrofitException
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import config.AppConfig
import io.reactivex.Single
import io.reactivex.functions.Function
import localeutils.LocalePreferences
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.HttpException

/**
 * The app's one store: the user's session and settings (SharedPreferences) and, through the API
 * client, the server calls. Failed calls end in a [RetrofitException].
 */
class DataManager(context: Context, val apiService: ApiService) {

    /**
     * Every key below except the locale ones lives in this one file. clear empties only part of
     * it.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Written by localeutils.LocalePreferences (the language screen). */
    private val localePrefs: SharedPreferences =
        context.getSharedPreferences(LocalePreferences.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * One Gson with default settings serves the stored objects and the bodies built from models.
     * By default it leaves out null fields when turning a model into JSON.
     */
    private val gson = Gson()

    // Session

    fun isLoggedIn(): Boolean = !getAccessToken().isNullOrEmpty()

    /**
     * isLoggedIn rests on this alone: a stored, non-empty token means signed in, whatever the
     * stored expiry says.
     */
    fun getAccessToken(): String? = prefs.getString(KEY_TOKEN, null)

    /**
     * -1 before any login and after clear.
     */
    fun getUserId(): Int = prefs.getInt(KEY_USER_ID, -1)

    /**
     * Falls back to the build's organisation id resource. toInt throws NumberFormatException if
     * that resource is not a plain integer.
     */
    fun getOrgId(): Int = prefs.getInt(KEY_ORG_ID, AppConfig.getOrgId().toInt())

    fun getUserName(): String? = prefs.getString(KEY_USER_NAME, null)

    /**
     * saveLogin fills this from data.user.uuid. It is null when that member is missing or JSON
     * null.
     */
    val userUuid: String? get() = prefs.getString(KEY_USER_UUID, null)

    val orgContactNumber: String? get() = prefs.getString(KEY_ORG_CONTACT, null)

    /** An AppConstants.UserRole value, -1 when nobody is signed in. */
    fun getCurrentUserType(): Int = prefs.getInt(KEY_USER_TYPE, -1)

    /** The signed-in user, or an empty one (id 0, no type) when nobody is signed in. */
    fun getCurrentUser(): UserBaseModel =
        getUserLoginJson()?.let { UserLoginDetails.parseUser(gson.fromJson(it, JsonObject::class.java)) }
            ?: UserBaseModel()

    /** The last login answer (the whole JSON object) as text. */
    fun getUserLoginJson(): String? = prefs.getString(KEY_USER_LOGIN_JSON, null)

    /**
     * read yields null both when nothing is stored and when the stored text no longer parses into
     * OrganizationDetails.
     */
    fun getOrganizationDetails(): OrganizationDetails? = read(KEY_ORG_DETAILS, OrganizationDetails::class.java)

    fun setOrganizationDetails(details: OrganizationDetails?) = write(KEY_ORG_DETAILS, details)

    /**
     * saveLogin also sets this from user.signedUp == 1, and clear removes it.
     */
    fun setSignedUp(signedUp: Boolean) = prefs.edit().putBoolean(KEY_SIGNED_UP, signedUp).apply()

    fun isSignedUp(): Boolean = prefs.getBoolean(KEY_SIGNED_UP, false)

    /**
     * Parses a login / sign-up / guest answer and, when it is a full login payload, stores the
     * session from it. Returns null (and stores nothing) for any other answer, e.g. a new user.
     */
    fun saveLogin(response: JsonObject): UserLoginDetails? {
        // The early return keeps the previous session's keys as they were when the answer is not a
        // login payload.
        val details = UserLoginDetails.parseLoginDetails(response) ?: return null
        val data = response.getAsJsonObject("data")
        val user = details.user
        val org = details.organizationDetails
        // One editor and one apply write every session key together, so readers in this process
        // see the new session whole. user_details is removed because getUserLoginDetails prefers
        // it over the login JSON, and the previous user's profile must not shadow this login. A
        // missing user type is saved as -1, which reads as nobody signed in.
        prefs.edit()
            .putString(KEY_TOKEN, details.token)
            .putString(KEY_REFRESH_TOKEN, details.refreshToken)
            .putString(KEY_TOKEN_EXPIRY, details.tokenExpiryTime)
            .putString(KEY_USER_LOGIN_JSON, response.toString())
            .putInt(KEY_USER_ID, user.id)
            .putString(KEY_USER_NAME, user.name)
            .putInt(KEY_USER_TYPE, user.type ?: -1)
            .putString(KEY_USER_UUID, data.getAsJsonObject("user").stringOrNull("uuid"))
            .putInt(KEY_ORG_ID, org?.orgId ?: AppConfig.getOrgId().toInt())
            .putString(KEY_ORG_CONTACT, data.getAsJsonObject("organization")?.stringOrNull("contactNumber"))
            .putBoolean(KEY_SIGNED_UP, user.signedUp == 1)
            .remove(KEY_USER_DETAILS)
            .apply()
        // The organisation details are stored apart through write. A login whose answer has none
        // removes the stored ones.
        setOrganizationDetails(org)
        return details
    }

    /** Signs the user out; the saved identifiers, org settings and install campaign stay. */
    fun clear() = prefs.edit().apply { SESSION_KEYS.forEach { remove(it) } }.apply()

    // Login identifiers (the "continue with" choice on the landing screen)

    fun setMobile(mobile: String) = prefs.edit().putString(KEY_MOBILE, mobile).apply()

    /**
     * Mobile and e-mail are not session keys, so they are still there after sign-out.
     */
    fun setEmail(email: String) = prefs.edit().putString(KEY_EMAIL, email).apply()

    /**
     * The primary identifier is the stored mobile and the secondary one the stored e-mail.
     */
    fun getPrimaryIdentifier(): String? = prefs.getString(KEY_MOBILE, null)

    fun getSecondaryIdentifier(): String? = prefs.getString(KEY_EMAIL, null)

    // Settings

    fun getOrgSettingsResponse(): OrgSettingsResponse? = read(KEY_ORG_SETTINGS, OrgSettingsResponse::class.java)

    fun setOrgSettingsResponse(response: OrgSettingsResponse?) = write(KEY_ORG_SETTINGS, response)

    /**
     * Read from the locale file, not the session file, so clear never resets the language.
     */
    fun getSelectedLanguage(): String? = localePrefs.getString(LocalePreferences.KEY_LANGUAGE, null)

    fun getSelectedCountry(): String? = localePrefs.getString(LocalePreferences.KEY_COUNTRY, null)

    /**
     * The cached cards are a session key and are dropped at sign-out.
     */
    fun setFetchCardsResponse(response: FetchCardsResponseModel?) = write(KEY_CARDS, response)

    fun getFetchCardsResponse(): FetchCardsResponseModel? = read(KEY_CARDS, FetchCardsResponseModel::class.java)

    // Install campaign

    fun isInstallReferrerSaved(): Boolean = prefs.getBoolean(KEY_REFERRER_SAVED, false)

    fun saveUtmData(model: UtmModel, referrerUrl: String) {
        // The model is written first and the flag after it, so isInstallReferrerSaved is true only
        // once a campaign has been stored. None of these keys is a session key, so the campaign
        // survives sign-out.
        write(KEY_UTM, model)
        prefs.edit().putString(KEY_REFERRER_URL, referrerUrl).putBoolean(KEY_REFERRER_SAVED, true).apply()
    }

    fun getSavedUtmData(): UtmModel? = read(KEY_UTM, UtmModel::class.java)

    fun getSavedReferrerUrl(): String? = prefs.getString(KEY_REFERRER_URL, null)

    // Server calls of the start and login screens

    fun fetchOrgSettings(
        orgId: Int = AppConfig.getOrgId().toInt(), orgCode: String? = AppConfig.getOrgCode(),
        deviceId: String? = null, timezoneId: String? = null
    ): Single<OrgSettingsResponse> =
        apiService.fetchOrgSettings(orgId, orgCode, deviceId, timezoneId).doOnSuccess { setOrgSettingsResponse(it) }.mapErrors()

    /**
     * Reads the stored token and org id at call time. After clear, the request goes with no token
     * and with the build's org id.
     */
    fun fetchOrgDetails(): Single<OrgDetailsResponse> =
        apiService.fetchOrgDetails(bearer(getAccessToken()), getOrgId()).mapErrors()

    fun checkForceUpdate(orgCode: String, versionName: String): Single<ForceUpdateModel> =
        apiService.checkForceUpdate(orgCode, versionName).mapErrors()

    /** The first code of an OTP screen (also tells whether the code may be typed). */
    fun fetchOtpOptions(contact: String, orgId: Int, channel: Int, viaCall: Boolean, eventType: String?, countryCode: String?): Single<GenerateOtpResponse> =
        apiService.fetchOtpOptions(otpBody(contact, orgId, channel, viaCall, eventType, countryCode)).mapErrors()

    /**
     * Sends the same body as fetchOtpOptions plus resendCount, so every resend carries its own
     * count.
     */
    fun generateOtp(contact: String, orgId: Int, channel: Int, viaCall: Boolean, eventType: String?, resendCount: Int, countryCode: String?): Single<GenerateOtpResponse> =
        apiService.generateOtp(otpBody(contact, orgId, channel, viaCall, eventType, countryCode).apply {
            addProperty("resendCount", resendCount)
        }).mapErrors()

    /**
     * Verifies the code (or a Truecaller / OTPless profile token) and signs in. The answer is a
     * login payload ([saveLogin]) or, for an unknown contact, `data{isNewUser: 1, user, countryList}`.
     */
    fun login(
        contact: String?, otp: String?, channel: Int, sessionId: Long, countryCode: String? = null,
        truecallerToken: String? = null, otplessToken: String? = null
    ): Single<JsonObject> = apiService.login(JsonObject().apply {
        // addProperty with a null value stores JSON null. Unused members, such as the profile
        // tokens of an OTP login, are present as null in the object.
        addProperty("contact", contact)
        addProperty("otp", otp)
        addProperty("channel", channel)
        addProperty("sessionId", sessionId)
        addProperty("countryCode", countryCode)
        // The stored org id, else the build's, so a login after sign-out goes to the build's
        // organisation.
        addProperty("orgId", getOrgId())
        addProperty("truecallerToken", truecallerToken)
        addProperty("otplessToken", otplessToken)
    }).mapErrors()

    /**
     * Registers the user. The answer is a login payload, or `data{otpRequired: 1}` when a contact
     * must be verified first (the screen then opens the OTP step and resubmits with its code).
     */
    fun signUp(
        type: Int?, name: String?, countryCode: String?, phone: String?, email: String?, otpToken: String?,
        sessionId: Long?, fingerprint: String?, truecallerAuthKey: String?, whatsappId: String?
    ): Single<JsonObject> = apiService.signUp(JsonObject().apply {
        addProperty("type", type)
        addProperty("name", name)
        addProperty("countryCode", countryCode)
        addProperty("phone", phone)
        addProperty("email", email)
        addProperty("otpToken", otpToken)
        addProperty("sessionId", sessionId)
        addProperty("fingerprint", fingerprint)
        addProperty("truecallerAuthKey", truecallerAuthKey)
        addProperty("whatsappId", whatsappId)
        // orgId comes from the same stored-or-build source as in login.
        addProperty("orgId", getOrgId())
    }).mapErrors()

    /** Signs in as a guest of [guestOrgId]; the answer is a login payload with a guest user. */
    fun continueAsGuest(guestOrgId: Int): Single<JsonObject> =
        apiService.continueAsGuest(JsonObject().apply { addProperty("guestOrgId", guestOrgId) }).mapErrors()

    /** The signed-in user's profile: `data.responseData{user, userSettings, ...}`. */
    fun fetchUserDetails(): Single<JsonObject> = apiService.fetchUserDetails(bearer(getAccessToken())).mapErrors()

    fun fetchBottomTabs(environment: String? = null): Single<BottomTabsResponse> =
        apiService.fetchBottomTabs(bearer(getAccessToken()), environment).mapErrors()

    fun fetchCards(query: String): Single<FetchCardsResponseModel> =
        apiService.fetchCards(bearer(getAccessToken()), query).mapErrors()

    /** Sends the saved install campaign with the org and user ids. */
    fun postUtm(): Single<BaseResponseModel> {
        // A missing campaign leaves an empty object. Then only referrerUrl (null if never saved),
        // orgId and userId are sent, and userId is -1 when nobody is signed in.
        val body = getSavedUtmData()?.let { gson.toJsonTree(it).asJsonObject } ?: JsonObject()
        body.addProperty("referrerUrl", getSavedReferrerUrl())
        body.addProperty("orgId", getOrgId())
        body.addProperty("userId", getUserId())
        return apiService.saveUtm(bearer(getAccessToken()), body).mapErrors()
    }

    // Server calls of the tutor screens (the caller passes the token)

    fun deleteHomework(token: String?, homeworkId: Int): Single<BaseResponseModel> =
        apiService.deleteHomework(bearer(token), homeworkId).mapErrors()

    /**
     * The token comes from the caller in this group, not from getAccessToken. It still gets the
     * Bearer prefix, and an empty one is dropped.
     */
    fun getHomeworkDetails(token: String?, homeworkId: Int): Single<AssignmentDetailModel> =
        apiService.getHomeworkDetails(bearer(token), homeworkId).mapErrors()

    fun getHomeworkStudents(token: String?, homeworkId: Int, limit: Int, offset: Int, search: String?, status: String?): Single<AssignmentStudentModel> =
        apiService.getHomeworkStudents(bearer(token), homeworkId, limit, offset, search, status).mapErrors()

    fun updateStudentsStatus(token: String?, homeworkId: Int, body: JsonObject): Single<BaseResponseModel> =
        apiService.updateStudentsStatus(bearer(token), homeworkId, body).mapErrors()

    /**
     * Returns a raw Call without mapErrors. Failures reach the caller as Retrofit and OkHttp raise
     * them, not as RetrofitException.
     */
    fun requestSignedUrls(token: String?, body: JsonObject): Call<UploadResponseModel> =
        apiService.requestSignedUrls(bearer(token), body)

    fun getCaretakerTutors(token: String?): Single<GetTutorsModel> =
        apiService.getCaretakerTutors(bearer(token)).mapErrors()

    fun updateEzCredSettings(token: String?, body: JsonObject, adminId: Int?): Single<BaseResponseModel> =
        apiService.updateEzCredSettings(bearer(token), body, adminId).mapErrors()

    // Grow: marketing posters

    fun fetchPosters(): Single<JsonObject> = apiService.fetchPosters(bearer(getAccessToken())).mapErrors()

    fun sharePoster(posterId: Int): Single<JsonObject> = apiService.sharePoster(bearer(getAccessToken()), posterId).mapErrors()

    // Grow: video templates, template forms, saved videos; Notifications: recipients

    fun fetchVideoTemplates(): Single<JsonObject> = apiService.fetchVideoTemplates(bearer(getAccessToken())).mapErrors()

    /** The form of [templateId] for the course or batch picked (both null: the template's own form). */
    fun createBroadcastTemplate(templateId: String, courseId: String?, batchId: String?): Single<JsonObject> =
        apiService.createTemplateForm(bearer(getAccessToken()), templateId, JsonObject().apply {
            // courseId and batchId arrive as text and go out as numbers. A non-numeric id makes
            // toInt throw before any request is built. A null id leaves its member out.
            courseId?.let { addProperty("courseId", it.toInt()) }
            batchId?.let { addProperty("batchId", it.toInt()) }
        }).mapErrors()

    fun fetchMyVideos(): Single<JsonObject> = apiService.fetchMyVideos(bearer(getAccessToken())).mapErrors()

    fun deleteVideo(videoId: String): Single<JsonObject> = apiService.deleteVideo(bearer(getAccessToken()), videoId).mapErrors()

    fun fetchNotificationRecipients(): Single<co.valmera.app.data.model.notifications.NotificationRecipientsModel> =
        apiService.fetchNotificationRecipients(bearer(getAccessToken())).mapErrors()
    // Live classes: the live session of a batch (its id), the join, start, end and what the class sends

    fun createLiveSession(id: Int, body: JsonObject): Single<GetExistingSessionResponseModel> =
        apiService.createLiveSession(bearer(getAccessToken()), id, body).mapErrors()

    fun fetchExistingSession(id: Int, isAgora: Int?): Single<GetExistingSessionResponseModel> =
        apiService.fetchExistingSession(bearer(getAccessToken()), id, isAgora).mapErrors()

    fun fetchExistingSessionV3(id: Int, entityType: String?, index: Int): Single<GetExistingSessionV3ResponseModel> =
        apiService.fetchExistingSessionV3(bearer(getAccessToken()), id, entityType, index).mapErrors()

    fun joinHmsSession(id: Int, params: ParamList): Single<JoinHMSSessionResponseModel> =
        apiService.joinHmsSession(bearer(getAccessToken()), id, params).mapErrors()

    fun joinHmsSessionV3(id: Int, params: ParamList): Single<JoinHmsSessionResponseV3> =
        apiService.joinHmsSessionV3(bearer(getAccessToken()), id, params).mapErrors()

    fun startLiveSession(id: Int, body: JsonObject): Single<JsonObject> =
        apiService.startLiveSession(bearer(getAccessToken()), id, body).mapErrors()

    fun startEntitySession(request: StartSessionRequest): Single<JsonObject> =
        apiService.startEntitySession(bearer(getAccessToken()), request).mapErrors()

    fun fetchStreamUrl(id: Int, url: String): Single<HmsStreamUrlResponse> =
        apiService.fetchStreamUrl(bearer(getAccessToken()), id, url).mapErrors()

    fun endLiveClass(id: Int, body: JsonObject): Single<EndLiveClassResponseModel> =
        apiService.endLiveClass(bearer(getAccessToken()), id, body).mapErrors()

    fun endCourseLive(request: EndLiveRequest): Single<EndLiveClassResponseModel> =
        apiService.endCourseLive(bearer(getAccessToken()), request).mapErrors()

    fun endHmsSession(request: EndSessionRequest): Single<EndLiveClassResponseModel> =
        apiService.endHmsSession(bearer(getAccessToken()), request).mapErrors()

    fun fetchHybridStudentCount(id: Int): Single<HybridSessionStudentCount> =
        apiService.fetchHybridStudentCount(bearer(getAccessToken()), id).mapErrors()

    fun savePoll(id: Int, body: JsonObject): Single<JsonObject> = apiService.savePoll(bearer(getAccessToken()), id, body).mapErrors()

    fun savePollAnswer(id: Int, body: JsonObject): Single<JsonObject> =
        apiService.savePollAnswer(bearer(getAccessToken()), id, body).mapErrors()

    fun sendHandRaiseState(id: Int, body: JsonObject): Single<JsonObject> =
        apiService.sendHandRaiseState(bearer(getAccessToken()), id, body).mapErrors()

    fun sendLiveStats(id: Int, body: JsonObject): Single<JsonObject> = apiService.sendLiveStats(bearer(getAccessToken()), id, body).mapErrors()

    /** The live screen's flags and the user's details it shows (watermark, participant id). */
    fun getStudentId(): Int = getCurrentUser().id

    /**
     * The stored user id as text, "-1" when nobody is signed in, so the nullable result is never
     * null here.
     */
    fun getUserUniqueId(): String? = getUserId().toString()

    /**
     * Like getStudentId, this parses the stored login JSON on every call. With nobody signed in it
     * reads an empty UserBaseModel.
     */
    fun getImageUrl(): String? = getCurrentUser().imageUrl

    val profileImageUrl: String? get() = getCurrentUser().imageUrl

    /**
     * Reads the stored organisation details, so it is null before a login stored them and after
     * sign-out.
     */
    fun getPlaceholderImageUrl(): String? = getOrganizationDetails()?.appIconUrl

    fun getWatermarkImageUrl(): String? = getOrganizationDetails()?.waterMarkUrl

    fun getPrimaryContact(): String? = getCurrentUser().mobile

    /**
     * The organisation's contact number saved at login, not a second contact of the user.
     */
    fun getSecondaryContact(): String? = orgContactNumber

    /**
     * These four answers are fixed in code and read no stored setting or server flag.
     */
    fun isHmsEnabled(): Boolean = true

    fun isLiveFeatureEnabled(): Boolean = true

    fun isVideoQualityAuto(): Boolean = true

    fun getWhiteboardId(): String? = null

    // Announcements of a batch or an online course, and the upload of their files

    fun fetchAnnouncements(batchId: Int): Single<NoticeHistoryModel> =
        apiService.fetchAnnouncements(bearer(getAccessToken()), batchId).mapErrors()

    fun sendAnnouncement(batchId: Int, body: JsonObject): Single<BaseResponseModel> =
        apiService.sendAnnouncement(bearer(getAccessToken()), batchId, body).mapErrors()

    fun sendCourseAnnouncement(courseId: Int, body: JsonObject): Single<BaseResponseModel> =
        apiService.sendCourseAnnouncement(bearer(getAccessToken()), courseId, body).mapErrors()

    /** The announcement's new text; its files are [attachments] and the files just [uploaded]. */
    fun editAnnouncement(id: Int, message: String, attachments: List<Attachment>?, uploaded: JsonArray? = null): Single<BaseResponseModel> =
        apiService.editAnnouncement(bearer(getAccessToken()), id, JsonObject().apply {
            addProperty("message", message)
            // The kept attachments are turned into a JSON array first and the uploaded array is
            // appended to it, so the server gets one list. For example, 2 kept and 1 uploaded send
            // 3 entries, and null attachments give an empty list before the append.
            add("attachments", gson.toJsonTree(attachments.orEmpty()).asJsonArray.apply { uploaded?.let { addAll(it) } })
        }).mapErrors()

    fun deleteAnnouncement(id: Int): Single<BaseResponseModel> =
        apiService.deleteAnnouncement(bearer(getAccessToken()), id).mapErrors()

    /** Puts a file to a signed upload URL (synchronous `execute()` by the caller). */
    fun uploadFile(signedUrl: String, file: RequestBody): Call<ResponseBody> = apiService.uploadFile(signedUrl, file)

    // Student home: its stored settings, then its server calls

    /** The tabs' reviewer flag: a reviewer's batches page hides its add button (1). */
    fun getBatchFabHidden(): Int? = prefs.getInt(KEY_REVIEWER_STATUS, -1)

    /**
     * Stored as a session key, so getBatchFabHidden reads -1 before this call and again after
     * sign-out.
     */
    fun updateReviewerStatus(status: Int) = prefs.edit().putInt(KEY_REVIEWER_STATUS, status).apply()

    /** The app's colour as "#RRGGBB" (checkout pages take it on). */
    fun getThemeColor(): String? = themeColor

    /**
     * Computed once per instance from colorPrimary of the context given. Masking with 0xFFFFFF
     * drops the alpha byte, so the format gets exactly six hex digits. For example, 0xFF1A2B3C
     * becomes "#1A2B3C".
     */
    private val themeColor = String.format("#%06X", 0xFFFFFF and ContextCompat.getColor(context, R.color.colorPrimary))

    /** Roadblock category id to the time it was shown (ms). */
    fun getShownRoadblocks(): Map<Int?, Long> = prefs.getString("shown_roadblocks", null)
        ?.let { gson.fromJson<HashMap<Int?, Long>>(it, object : TypeToken<HashMap<Int?, Long>>() {}.type) } ?: HashMap()

    fun setRoadblockShown(categoryId: Int?) {
        // A null category returns from setRoadblockShown before anything is written. Otherwise the
        // category's time is set to now, replacing any earlier one.
        val shown = HashMap(getShownRoadblocks()).apply { put(categoryId ?: return, System.currentTimeMillis()) }
        // The whole map is saved again as JSON under a key that is not a session key, so shown
        // roadblocks survive sign-out.
        prefs.edit().putString("shown_roadblocks", gson.toJson(shown)).apply()
    }

    /** `data{roadblocks, toolbarItems, appSharing, isCategoryChatAllowed}`. */
    fun fetchHomeData(): Single<JsonObject> = apiService.fetchHomeData(bearer(getAccessToken())).mapErrors()

    fun fetchStickyCard(): Single<DynamicCardCommonResponseModel> =
        apiService.fetchStickyCard(bearer(getAccessToken())).mapErrors()

    fun dismissStickyCard(): Single<BaseResponseModel> = apiService.dismissStickyCard(bearer(getAccessToken())).mapErrors()

    /** `data{batchId}`, "0" when the student is already in the batch. */
    fun verifyBatchCode(code: String): Single<JsonObject> =
        apiService.verifyBatchCode(bearer(getAccessToken()), code).mapErrors()

    /** The student's batches: `[{batchId, batchCode, name, tutorName}]`. */
    fun fetchStudentBatches(): Single<JsonArray> =
        apiService.fetchStudentBatches(bearer(getAccessToken())).map { it.getAsJsonArray("data") }.mapErrors()

    /** `data{conversationId}` of the chat with the student's tutor. */
    fun startChatWithTutor(): Single<JsonObject> = apiService.startChatWithTutor(bearer(getAccessToken())).mapErrors()

    /** The pending feedback request (for a [tag], its next options). */
    fun fetchCustomerFeedback(tag: String?): Single<CustomerFeedbackResponseModel> =
        apiService.fetchCustomerFeedback(bearer(getAccessToken()), tag).mapErrors()

    fun saveFeedbackAnswers(feedbackId: Int, answers: Collection<Option>): Single<BaseResponseModel> =
        apiService.saveFeedbackAnswers(bearer(getAccessToken()), feedbackId,
            JsonObject().apply { add("answers", gson.toJsonTree(answers)) }).mapErrors()

    fun submitFeedback(feedbackId: Int): Single<CustomerFeedbackResponseModel> =
        apiService.submitFeedback(bearer(getAccessToken()), feedbackId).mapErrors()

    fun fetchCategories(): Single<CategoryResponseModel.CategoryResponse> =
        apiService.fetchCategories(bearer(getAccessToken())).mapErrors()

    /** `message` and `data{deeplink}` (the screen to open next). */
    fun submitCategories(categories: Collection<Category>): Single<JsonObject> =
        apiService.submitCategories(bearer(getAccessToken()),
            JsonObject().apply { add("categories", gson.toJsonTree(categories)) }).mapErrors()

    /**
     * courses goes out as the string the caller built, not as a JSON array.
     */
    fun applyCoupon(couponCode: String?, courseStringArray: String?): Single<CourseCouponApplyModel> =
        apiService.applyCoupon(bearer(getAccessToken()), JsonObject().apply {
            addProperty("couponCode", couponCode)
            addProperty("courses", courseStringArray)
        }).mapErrors()

    fun fetchPaymentGateways(deeplink: DeeplinkModel): Single<GatewaysPayloadData> =
        apiService.fetchPaymentGateways(bearer(getAccessToken()), deeplink).mapErrors()

    fun createCart(body: JsonObject): Single<DataCart> = apiService.createCart(bearer(getAccessToken()), body).mapErrors()

    fun resetCheckout(paramFive: String?): Single<BaseResponseModel> = apiService.resetCheckout(bearer(getAccessToken()),
        JsonObject().apply { addProperty("paramFive", paramFive) }).mapErrors()

    fun logFunnelEvent(body: JsonObject): Single<BaseResponseModel> =
        apiService.logFunnelEvent(bearer(getAccessToken()), body).mapErrors()

    // Parents and the peer challenge

    fun addParent(studentId: Int, name: String, mobile: String, email: String, countryCode: String?): Single<BaseResponseModel> =
        apiService.addParent(bearer(getAccessToken()), studentId, contactBody(name, mobile, email, countryCode)).mapErrors()

    /** Updates the user [userId] whose role is [type] (an AppConstants.UserRole value). */
    fun updateParent(userId: Int, type: Int, name: String, mobile: String, email: String, countryCode: String?): Single<BaseResponseModel> =
        apiService.updateUser(bearer(getAccessToken()), userId,
            contactBody(name, mobile, email, countryCode).apply { addProperty("type", type) }).mapErrors()

    /** A user's profile: `{id, name, mobile, email, type, imageUrl}`. */
    fun fetchUser(userId: Int): Single<JsonObject> =
        apiService.fetchUser(bearer(getAccessToken()), userId).map { it.getAsJsonObject("data") }.mapErrors()

    fun linkStudent(mobile: String): Single<BaseResponseModel> =
        apiService.linkStudent(bearer(getAccessToken()), JsonObject().apply { addProperty("mobile", mobile) }).mapErrors()

    /**
     * If data or userHash is missing, the map throws and the Single fails. mapErrors comes after
     * the map, so that failure also arrives as a RetrofitException.
     */
    fun fetchUserHash(): Single<String> = apiService.fetchUserHash(bearer(getAccessToken()))
        .map { it.getAsJsonObject("data").get("userHash").asString }.mapErrors()

    /** Asks a new access token for the batch's pages and keeps it as the session's token. */
    fun refreshAccessToken(batchId: Int): Single<String> = apiService.refreshAccessToken(bearer(getAccessToken()), batchId)
        .map { it.getAsJsonObject("data").get("accessToken").asString }
        .doOnSuccess { prefs.edit().putString(KEY_TOKEN, it).apply() }.mapErrors()

    fun fetchTestLink(batchTestId: Int): Single<TestLinkModel> =
        apiService.fetchTestLink(bearer(getAccessToken()), batchTestId).mapErrors()

    /** The test's `{name, instructions}`. */
    fun fetchTestInstructions(testId: String): Single<JsonObject> =
        apiService.fetchTestInstructions(bearer(getAccessToken()), testId).map { it.getAsJsonObject("data") }.mapErrors()

    /**
     * Shared by addParent and updateParent. updateParent adds type to the same body.
     */
    private fun contactBody(name: String, mobile: String, email: String, countryCode: String?) = JsonObject().apply {
        addProperty("name", name)
        addProperty("mobile", mobile)
        addProperty("email", email)
        addProperty("countryCode", countryCode)
    }

    // Settings screen: this device's settings, then the account's (on the server), sign-out and custom grading

    fun isSoundEnabled(): Boolean = prefs.getBoolean(KEY_SOUND, true)

    fun setSoundEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_SOUND, enabled).apply()

    fun isAutoPipEnabled(): Boolean = prefs.getBoolean(KEY_AUTO_PIP, true)

    fun setAutoPipEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_AUTO_PIP, enabled).apply()

    /** The in-app notification rows shown below Android 8 (1 sound, 2 vibration). */
    fun getNotificationOption(index: Int): Boolean = prefs.getBoolean(KEY_NOTIFICATION_OPTION + index, true)

    /**
     * The key is the prefix plus the index, so index 2 reads settings_notification_option_2. Each
     * option defaults to on.
     */
    fun setNotificationOption(index: Int, enabled: Boolean) =
        prefs.edit().putBoolean(KEY_NOTIFICATION_OPTION + index, enabled).apply()

    /** The account's settings `{push, triState, secondTriState}`. */
    fun fetchUserSettings(): Single<JsonObject> =
        apiService.fetchUserSettings(bearer(getAccessToken())).map { it.getAsJsonObject("data") }.mapErrors()

    fun updateUserSettings(changes: JsonObject): Single<JsonObject> =
        apiService.updateUserSettings(bearer(getAccessToken()), changes).map { it.getAsJsonObject("data") }.mapErrors()

    /** Ends the session on the server (the stored one is wiped by the caller). */
    fun logout(): Single<BaseResponseModel> = apiService.logout(bearer(getAccessToken())).mapErrors()

    /** Deletes the signed-in user's account at the server, which ends its sessions. */
    fun deleteAccount(): Single<BaseResponseModel> = apiService.deleteAccount(bearer(getAccessToken())).mapErrors()

    /**
     * A missing data object makes fromJson return null, which the RxJava 2 map rejects, so the
     * Single fails instead of emitting null.
     */
    fun fetchGradingSettings(): Single<GradingSetting> = apiService.fetchGradingSettings(bearer(getAccessToken()))
        .map { gson.fromJson(it.getAsJsonObject("data"), GradingSetting::class.java) }.mapErrors()

    fun uploadGrades(body: JsonObject): Single<BaseResponseModel> =
        apiService.uploadGrades(bearer(getAccessToken()), body).mapErrors()

    // Tests: leaderboards, a student's store test results, free test folders

    fun fetchBatchLeaderboard(batchTestId: Int, limit: Int?): Single<List<LeaderboardEntry>> =
        apiService.fetchBatchLeaderboard(bearer(getAccessToken()), batchTestId, limit).map(::leaderboard).mapErrors()

    fun fetchInstituteLeaderboard(testId: Int, limit: Int?): Single<List<LeaderboardEntry>> =
        apiService.fetchInstituteLeaderboard(bearer(getAccessToken()), testId, limit).map(::leaderboard).mapErrors()

    fun fetchCourseLeaderboard(courseId: Int, contentId: Int, limit: Int?): Single<List<LeaderboardEntry>> =
        apiService.fetchCourseLeaderboard(bearer(getAccessToken()), courseId, contentId, limit).map(::leaderboard).mapErrors()

    /**
     * Shared by the three leaderboard calls. It reads data.leaderboard into a list of entries
     * through a TypeToken, which keeps the element type that a plain List class would lose.
     */
    private fun leaderboard(answer: JsonObject): List<LeaderboardEntry> = gson.fromJson(
        answer.getAsJsonObject("data").get("leaderboard"), object : TypeToken<List<LeaderboardEntry>>() {}.type)

    fun fetchStoreTestStats(courseId: Int, batchTestId: String, contentId: Int): Single<StudentTestStatsv2> =
        apiService.fetchStoreTestStats(bearer(getAccessToken()), courseId, batchTestId, contentId)
            .map { gson.fromJson(it.getAsJsonObject("data"), StudentTestStatsv2::class.java) }.mapErrors()

    fun createFreeTestFolder(body: JsonObject): Single<JsonObject> =
        apiService.createFreeTestFolder(bearer(getAccessToken()), body).map { it.getAsJsonObject("data") }.mapErrors()

    fun updateFreeTestFolder(id: String?, body: JsonObject): Single<JsonObject> =
        apiService.updateFreeTestFolder(bearer(getAccessToken()), id, body).map { it.getAsJsonObject("data") }.mapErrors()

    // Tests: a batch's tests, a batch test's results and marks, test updates

    /** The signed-in user's SMS preference (TriState value), the default of a test's "send SMS" box. */
    fun getSendSmsPreference(): Int = getUserLoginDetails()?.userSettings?.sms ?: AppConstants.TriState.NO.value

    fun fetchBatchTests(batchCode: String?): Single<BatchTestsModel> = apiService.fetchBatchTests(bearer(getAccessToken()), batchCode)
        .map { gson.fromJson(it.getAsJsonObject("data"), BatchTestsModel::class.java) }.mapErrors()

    fun fetchBatchTestStats(batchTestId: Int, onlineTestType: Int, offset: Int, limit: Int): Single<BatchStats> =
        apiService.fetchBatchTestStats(bearer(getAccessToken()), batchTestId, onlineTestType, offset, limit)
            .map { gson.fromJson(it.getAsJsonObject("data"), BatchStats::class.java) }.mapErrors()

    fun deleteBatchTest(batchTestId: Int, batchCode: String?, onlineTestType: Int): Single<BaseResponseModel> =
        apiService.deleteBatchTest(bearer(getAccessToken()), batchTestId, batchCode, onlineTestType).mapErrors()

    fun saveTestMarksSetup(batchTestId: Int, maxMarks: Int, sections: List<TestSections>?): Single<BaseResponseModel> =
        apiService.saveTestMarksSetup(bearer(getAccessToken()), batchTestId, JsonObject().apply {
            addProperty("maxMarks", maxMarks)
            // A null sections list becomes JSON null through toJsonTree, so the member is present
            // as null.
            add("sections", gson.toJsonTree(sections))
        }).mapErrors()

    fun submitStudentMarks(batchTestId: Int, maxMarks: Int, marks: List<StudentMarks>, notify: Boolean, deletedIds: Set<Int>,
                           onlineTestType: Int): Single<BaseResponseModel> =
        apiService.submitStudentMarks(bearer(getAccessToken()), batchTestId, JsonObject().apply {
            addProperty("maxMarks", maxMarks)
            addProperty("notify", notify)
            addProperty("onlineTestType", onlineTestType)
            add("marks", gson.toJsonTree(marks))
            // The Set of ids goes out as a JSON array in the set's iteration order, next to the
            // marks array.
            add("deletedIds", gson.toJsonTree(deletedIds))
        }).mapErrors()

    /** Sends the test's times, attempts, result settings and students; the answer's `data`. */
    fun updateBatchTest(test: TestBaseModel): Single<JsonObject> =
        apiService.updateBatchTest(bearer(getAccessToken()), test.batchTestId, gson.toJsonTree(test).asJsonObject)
            .map { it.getAsJsonObject("data") }.mapErrors()

    fun updatePracticeTest(batchTestId: Int, body: JsonObject): Single<BaseResponseModel> =
        apiService.updatePracticeTest(bearer(getAccessToken()), batchTestId, body).mapErrors()

    fun updateTestSections(batchTestId: Int, sections: List<TestSections>, totalQuestions: Int): Single<BaseResponseModel> =
        apiService.updateTestSections(bearer(getAccessToken()), batchTestId, JsonObject().apply {
            add("sections", gson.toJsonTree(sections))
            addProperty("totalQuestions", totalQuestions)
        }).mapErrors()

    // Side drawer: the signed-in user's role details, the parent's chosen child, the survey; recharges

    /** The signed-in user's role details: the last profile stored, else the login answer's. */
    fun getUserLoginDetails(): UserLoginDetails? {
        // The stored role picks the class the stored profile is read as. Any other value,
        // including -1 when nobody is signed in, returns null at once.
        val type = when (getCurrentUserType()) {
            AppConstants.UserRole.STUDENT.value -> StudentLoginDetails::class.java
            AppConstants.UserRole.PARENT.value -> ParentLoginDetails::class.java
            AppConstants.UserRole.TUTOR.value -> TutorLoginDetails::class.java
            AppConstants.UserRole.GUEST.value -> GuestLoginDetails::class.java
            else -> return null
        }
        // A stored profile from setUserLoginDetails wins. When there is none, or it no longer
        // parses, the login JSON is parsed again on every call.
        return read(KEY_USER_DETAILS, type)
            ?: getUserLoginJson()?.let { UserLoginDetails.parseLoginDetails(gson.fromJson(it, JsonObject::class.java)) }
    }

    fun setUserLoginDetails(details: UserLoginDetails) = write(KEY_USER_DETAILS, details)

    /** The student id of the child a parent is viewing, -1 when none is chosen. */
    fun getSelectedChild(): Int = prefs.getInt(KEY_SELECTED_CHILD, -1)

    /**
     * A session key, so the chosen child is forgotten at sign-out.
     */
    fun setSelectedChild(studentId: Int) = prefs.edit().putInt(KEY_SELECTED_CHILD, studentId).apply()

    /** 1 once a tutor's premium plan was renewed. */
    fun getIsRenewed(): Int = prefs.getInt(KEY_IS_RENEWED, 0)

    /**
     * A null flag is stored as 0. This key is cleared at sign-out.
     */
    fun setWebSocketEnabled(enabled: Int?) = prefs.edit().putInt(KEY_WEB_SOCKET, enabled ?: 0).apply()

    /** The survey the user should answer now (`data{deeplink}`). */
    fun fetchActiveSurvey(): Single<ActiveSurveyData> = apiService.fetchActiveSurvey(bearer(getAccessToken()))
        .map { gson.fromJson(it.get("data"), ActiveSurveyData::class.java) ?: ActiveSurveyData() }.mapErrors()

    /**
     * A missing or JSON null data makes fromJson return null, which map rejects. fetchActiveSurvey
     * avoids this with an empty ActiveSurveyData.
     */
    fun fetchSmsDetails(): Single<SmsDetailsModel.SmsDetailsData> = apiService.fetchSmsDetails(bearer(getAccessToken()))
        .map { gson.fromJson(it.get("data"), SmsDetailsModel.SmsDetailsData::class.java) }.mapErrors()

    /**
     * The amount is a Long in paise, sent as amount next to the payment id and count through the
     * body rechargeLive also uses.
     */
    fun rechargeSms(paymentId: String, amountPaise: Long, count: Long): Single<BaseResponseModel> =
        apiService.rechargeSms(bearer(getAccessToken()), rechargeBody(paymentId, amountPaise, count)).mapErrors()

    fun fetchLiveDetails(): Single<LiveStreamResponseModel> = apiService.fetchLiveDetails(bearer(getAccessToken())).mapErrors()

    fun rechargeLive(paymentId: String, amountPaise: Long, count: Long): Single<BaseResponseModel> =
        apiService.rechargeLive(bearer(getAccessToken()), rechargeBody(paymentId, amountPaise, count)).mapErrors()

    private fun rechargeBody(paymentId: String, amountPaise: Long, count: Long) = JsonObject().apply {
        addProperty("paymentId", paymentId)
        addProperty("amount", amountPaise)
        addProperty("count", count)
    }

    // Student homework

    fun fetchHomeworkDetail(homeworkId: Int): Single<AssignmentStudentDetail> =
        apiService.fetchHomeworkDetail(bearer(getAccessToken()), homeworkId)
            .map { gson.fromJson(it.get("data"), AssignmentStudentDetail::class.java) }.mapErrors()

    fun submitAssignment(homeworkId: Int, attachments: JsonArray): Single<BaseResponseModel> =
        apiService.submitAssignment(bearer(getAccessToken()), homeworkId,
            JsonObject().apply { add("attachments", attachments) }).mapErrors()

    fun resubmitAssignment(homeworkId: Int, attachments: JsonArray, deletedIds: JsonArray): Single<BaseResponseModel> =
        apiService.resubmitAssignment(bearer(getAccessToken()), homeworkId, JsonObject().apply {
            add("attachments", attachments)
            // New attachments and the ids of removed ones travel in one request, both arrays
            // passed on as the caller built them.
            add("deletedAttachments", deletedIds)
        }).mapErrors()

    // Fees: the tutor a caretaker acts for, the fee tax percent, fee settings, batches, fee structures, instalments

    fun getCurrentUserId(): Int = getUserId()

    /** The tutor a caretaker acts for, -1 when none is chosen. */
    fun getSelectedTutorId(): Int = prefs.getInt(KEY_SELECTED_TUTOR, -1)

    fun setSelectedTutorId(tutorId: Int) = prefs.edit().putInt(KEY_SELECTED_TUTOR, tutorId).apply()

    /** The fee tax percent of the fee settings last loaded, -1 before any. */
    fun getTaxPercent(): Float = prefs.getFloat(KEY_TAX_PERCENT, -1f)

    /**
     * A successful load stores the tax percent, so getTaxPercent reflects the last settings
     * fetched. A null feeSettings leaves the old value, and the value is a session key.
     */
    fun fetchFeeSettings(orgId: Int): Single<FeeSettingsModel> = apiService.fetchFeeSettings(bearer(getAccessToken()), orgId)
        .map { gson.fromJson(it.get("data"), FeeSettingsModel::class.java) }
        .doOnSuccess { model -> model.feeSettings?.let { prefs.edit().putFloat(KEY_TAX_PERCENT, it.taxPercent).apply() } }
        .mapErrors()

    fun fetchBatches(orgId: Int): Single<GetBatchesModel.BatchesModel> = apiService.fetchBatches(bearer(getAccessToken()), orgId)
        .map { gson.fromJson(it.get("data"), GetBatchesModel.BatchesModel::class.java) }.mapErrors()

    /** Turns the organisation's EzCredit EMI on ([flag] 1) or off (0). */
    fun updateEzEmiAvailability(feeSettingsId: Int, flag: Int, orgId: Int): Single<BaseResponseModel> =
        apiService.updateEzCredSettings(bearer(getAccessToken()), JsonObject().apply {
            // Uses the same endpoint as updateEzCredSettings, with no adminId and a body built
            // here.
            addProperty("id", feeSettingsId)
            addProperty("ezEMIAvailable", flag)
            addProperty("orgId", orgId)
        }, null).mapErrors()

    /** Saves a new structure, or the changes of the one with [FeeStructure.id]; the answer is the structure saved. */
    fun saveFeeStructure(structure: FeeStructure, isUpdating: Boolean): Single<FeeStructure> {
        // Update and create send the same body, and only the endpoint differs, the update naming
        // structure.id.
        val body = gson.toJsonTree(structure).asJsonObject
        val call = if (isUpdating) apiService.updateFeeStructure(bearer(getAccessToken()), structure.id, body)
        else apiService.createFeeStructure(bearer(getAccessToken()), body)
        // Both answers carry the saved structure under data.feeStructure.
        return call.map { gson.fromJson(it.getAsJsonObject("data").get("feeStructure"), FeeStructure::class.java) }.mapErrors()
    }

    /** Unpaid instalments, [status] "overdue" or "upcoming", of [tutorId]'s students (the caller's when null). */
    fun fetchInstalments(status: String, tutorId: Int?): Single<ArrayList<FeeTransaction>> =
        apiService.fetchInstalments(bearer(getAccessToken()), status, tutorId)
            .map { gson.fromJson<ArrayList<FeeTransaction>>(it.get("data"), object : TypeToken<ArrayList<FeeTransaction>>() {}.type) }
            .mapErrors()

    /** The students of the tutor's batches ([adminId]: a tutor in the caller's care, the caller's when null). */
    fun fetchFeeStudents(adminId: Int?): Single<ArrayList<StudentBaseModel>> =
        apiService.fetchFeeStudents(bearer(getAccessToken()), adminId)
            .map { ArrayList(gson.fromJson(it.get("data"), Array<StudentBaseModel>::class.java).toList()) }.mapErrors()

    /** Records a fee for students: the server stores one fee record per student and instalment. */
    fun recordFee(record: JsonObject, adminId: Int?): Single<BaseResponseModel> =
        apiService.recordFee(bearer(getAccessToken()), record, adminId).mapErrors()

    // Tutor homework: a batch's homework and students, a homework's submitted students, approval

    fun getBatchHomework(batchCode: String): Single<List<AssignmentDetailModel.AssignmentDetail>> =
        apiService.getBatchHomework(bearer(getAccessToken()), batchCode)
            .map { gson.fromJson(it.get("data"), Array<AssignmentDetailModel.AssignmentDetail>::class.java).toList() }.mapErrors()

    /**
     * Gson reads data as an array, which is then copied into a mutable ArrayList for the caller.
     */
    fun getBatchStudents(batchCode: String, limit: Int, offset: Int, search: String?): Single<ArrayList<StudentBaseModel>> =
        apiService.getBatchStudents(bearer(getAccessToken()), batchCode, limit, offset, search)
            .map { ArrayList(gson.fromJson(it.get("data"), Array<StudentBaseModel>::class.java).toList()) }.mapErrors()

    fun getSubmittedStudents(homeworkId: Int, limit: Int, offset: Int, search: String?): Single<AssignmentStudentDetailsModel> =
        apiService.getSubmittedStudents(bearer(getAccessToken()), homeworkId, limit, offset, search)
            .map { gson.fromJson(it.get("data"), AssignmentStudentDetailsModel::class.java) }.mapErrors()

    fun approveStudents(homeworkId: Int, selected: List<Int>, unselected: List<Int>, allSelected: Boolean, sendSms: Int): Single<BaseResponseModel> =
        apiService.approveStudents(bearer(getAccessToken()), homeworkId, JsonObject().apply {
            add("selected", gson.toJsonTree(selected))
            add("unselected", gson.toJsonTree(unselected))
            addProperty("isAllSelected", allSelected)
            addProperty("sendSMS", sendSms)
        }).mapErrors()

    // Credits recharge with coins, coupon students

    fun fetchRechargeHeader(): Single<co.valmera.app.data.model.credit.RechargeHeaderData> =
        apiService.fetchRechargeHeader(bearer(getAccessToken())).mapErrors()

    /** SMS or e-mail details ([type] sms / email). */
    fun fetchMessageCredits(type: String): Single<SmsDetailsModel.SmsDetailsData> =
        apiService.fetchRechargeDetails(bearer(getAccessToken()), type)
            .map { gson.fromJson(it.get("data"), SmsDetailsModel.SmsDetailsData::class.java) }.mapErrors()

    /**
     * Uses the same endpoint as fetchMessageCredits with type "live", read into a different model.
     */
    fun fetchLiveCredits(): Single<co.valmera.app.data.model.liveClasses.FetchLiveStreamData> =
        apiService.fetchRechargeDetails(bearer(getAccessToken()), "live")
            .map { gson.fromJson(it.get("data"), co.valmera.app.data.model.liveClasses.FetchLiveStreamData::class.java) }
            .mapErrors()

    /**
     * amount, count and coinsPaise are Long values in paise or units. The nullable ones go out as
     * JSON null when absent.
     */
    fun completeRecharge(type: String?, paymentId: String?, amountPaise: Long, count: Long?, coinsPaise: Long?,
                         coinsToUse: Long): Single<BaseResponseModel> =
        apiService.completeRecharge(bearer(getAccessToken()), JsonObject().apply {
            addProperty("type", type)
            addProperty("paymentId", paymentId)
            addProperty("amount", amountPaise)
            addProperty("count", count)
            addProperty("coinsPaise", coinsPaise)
            addProperty("coinsToUse", coinsToUse)
        }).mapErrors()

    /** The tutor id of the signed-in tutor, -1 for anyone else. */
    fun getTutorId(): Int = (getUserLoginDetails() as? TutorLoginDetails)?.tutorId ?: -1

    /**
     * An empty search is sent as null, like no search at all. The filters are passed on as given.
     */
    fun fetchCouponStudents(page: Int, search: String?, filters: Map<String, String>): Single<couponselection.SelectionModel> =
        apiService.fetchCouponStudents(bearer(getAccessToken()), page, search?.takeIf { it.isNotEmpty() }, filters).mapErrors()

    fun fetchCouponFilters(): Single<filters.GenericFiltersModel> =
        apiService.fetchCouponFilters(bearer(getAccessToken())).mapErrors()

    fun submitCoupon(model: co.valmera.app.data.model.coupon.CouponCreateModel, isEdit: Boolean):
        Single<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> =
        gson.toJsonTree(model).asJsonObject.let {
            // isEdit picks the endpoint. Both endpoints get the same JSON tree of the model.
            if (isEdit) apiService.editCoupon(bearer(getAccessToken()), it) else apiService.createCoupon(bearer(getAccessToken()), it)
        }.mapErrors()

    fun updateCouponStudents(code: String, eventLog: com.google.gson.JsonArray):
        Single<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel> =
        apiService.updateCouponStudents(bearer(getAccessToken()), JsonObject().apply {
            addProperty("code", code)
            add("eventLog", eventLog)
        }).mapErrors()

    /** The coupon the server keeps under [code]. */
    fun fetchCoupon(code: String): Single<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel.Coupon> =
        apiService.fetchCoupon(bearer(getAccessToken()), code).map { it.data!!.coupon!! }.mapErrors()

    // Batch details: resources and students

    /** `{batchId, batchCode, name, ownerId, ownerPremiumStatus, coownerSettings}` of a batch ([key]: its code or id). */
    fun fetchBatchDetails(key: String): Single<JsonObject> =
        apiService.fetchBatchDetails(bearer(getAccessToken()), key).map { it.getAsJsonObject("data") }.mapErrors()

    /** A page of a batch's folders and videos ([batchId] 0: the free resources) in [folderId] (null: the top level); [tags] comma-separated tag ids. */
    fun fetchResources(batchId: Int, folderId: Int?, offset: Int, limit: Int, search: String?, sortBy: String?, tags: String?): Single<FreeResourceV2ApiModel> =
        (if (batchId == 0) apiService.fetchFreeResources(bearer(getAccessToken()), folderId, offset, limit, search, sortBy, tags)
        else apiService.fetchBatchResources(bearer(getAccessToken()), batchId, folderId, offset, limit, search, sortBy, tags)).mapErrors()

    /**
     * data.list is read into NameId entries through a TypeToken.
     */
    fun fetchResourceTags(): Single<ArrayList<NameId>> = apiService.fetchResourceTags(bearer(getAccessToken()))
        .map { gson.fromJson<ArrayList<NameId>>(it.getAsJsonObject("data").get("list"), object : TypeToken<ArrayList<NameId>>() {}.type) }
        .mapErrors()

    /** A video added by its [link] to a batch's resources ([batchId] 0: the free resources): `{id, shareabilityDialog}`. */
    fun addResource(batchId: Int, title: String, link: String): Single<JsonObject> =
        apiService.addResource(bearer(getAccessToken()), JsonObject().apply {
            addProperty("batchId", batchId)
            addProperty("title", title)
            addProperty("link", link)
        }).map { it.getAsJsonObject("data") }.mapErrors()

    /** The new name, and the server's message. */
    fun renameResource(id: Int, title: String): Single<JsonObject> =
        apiService.renameResource(bearer(getAccessToken()), id, JsonObject().apply { addProperty("title", title) }).mapErrors()

    fun deleteResource(id: Int): Single<BaseResponseModel> = apiService.deleteResource(bearer(getAccessToken()), id).mapErrors()

    /** True when the video is now visible to students. */
    fun setResourceVisibility(id: Int, visible: Boolean): Single<Boolean> = apiService.setResourceVisibility(bearer(getAccessToken()), id,
        JsonObject().apply { addProperty("isHidden", if (visible) 0 else 1) })
        .map { it.getAsJsonObject("data").get("isHidden").asInt == 0 }.mapErrors()

    fun deleteFolder(folderId: Int): Single<BaseResponseModel> = apiService.deleteFolder(bearer(getAccessToken()), folderId).mapErrors()

    /** A new folder of a batch (batchCode or batchId in [body]) or a free one; `data{id}`. */
    fun createFolder(body: JsonObject): Single<JsonObject> = apiService.createFolder(bearer(getAccessToken()), body).mapErrors()

    fun updateFolder(folderId: Int, body: JsonObject): Single<BaseResponseModel> =
        apiService.updateFolder(bearer(getAccessToken()), folderId, body).mapErrors()

    // Study material

    /** A page of a folder's sub-folders and attachments ([batchId] 0: the free material, [folderId] 0: the top level). */
    fun fetchStudyMaterial(batchId: Int, folderId: Int, offset: Int, limit: Int, search: String?, sortBy: String?, tags: String?):
        Single<MultilevelFolderResponse.MultilevelFolder> =
        apiService.fetchStudyMaterial(bearer(getAccessToken()), batchId, folderId, offset, limit, search, sortBy, tags)
            .map { gson.fromJson(it.getAsJsonObject("data"), MultilevelFolderResponse.MultilevelFolder::class.java) }.mapErrors()

    fun uploadStudyMaterial(batchId: Int, folderId: Int, attachments: List<Attachment>): Single<BaseResponseModel> =
        apiService.uploadStudyMaterial(bearer(getAccessToken()), JsonObject().apply {
            addProperty("batchId", batchId)
            addProperty("folderId", folderId)
            add("attachments", gson.toJsonTree(attachments))
        }).mapErrors()

    /** The new name, and the server's message. */
    fun renameAttachment(id: Int, fileName: String): Single<JsonObject> =
        apiService.renameAttachment(bearer(getAccessToken()), id, JsonObject().apply { addProperty("fileName", fileName) }).mapErrors()

    fun deleteAttachment(id: Int): Single<BaseResponseModel> = apiService.deleteAttachment(bearer(getAccessToken()), id).mapErrors()

    /** The link held now ("" once removed). */
    fun updateExternalLink(batchCode: String?, url: String): Single<String> =
        apiService.updateExternalLink(bearer(getAccessToken()), batchCode, JsonObject().apply { addProperty("url", url) })
            .map { it.getAsJsonObject("data").get("url").asString }.mapErrors()

    fun fetchFolderDetail(folderId: Int): Single<FolderDetailModel.FolderDetail> =
        apiService.fetchFolderDetail(bearer(getAccessToken()), folderId)
            .map { gson.fromJson(it.getAsJsonObject("data"), FolderDetailModel.FolderDetail::class.java) }.mapErrors()

    fun addFolderAttachment(folderId: Int, attachment: Attachment): Single<BaseResponseModel> =
        apiService.addFolderAttachment(bearer(getAccessToken()), folderId, gson.toJsonTree(attachment).asJsonObject).mapErrors()

    fun removeFolderAttachment(folderId: Int, attachmentId: Int): Single<BaseResponseModel> =
        apiService.removeFolderAttachment(bearer(getAccessToken()), folderId, attachmentId).mapErrors()

    /** How often this device opened the attachment of that name. */
    fun getAttachmentViewCount(name: String): Int = prefs.getInt(KEY_ATTACHMENT_VIEWS + name, 0)

    /**
     * The key is the prefix plus the name, as in the reader. These counts are not session keys, so
     * they outlive sign-out.
     */
    fun setAttachmentViewCount(name: String, count: Int) = prefs.edit().putInt(KEY_ATTACHMENT_VIEWS + name, count).apply()

    fun deleteBatchFolder(batchId: Int, folderId: Int): Single<BaseResponseModel> =
        apiService.deleteBatchFolder(bearer(getAccessToken()), batchId, folderId).mapErrors()

    /** `{students, totalCount}` of a batch, or of a course when [batchId] is -1; [type] an AppConstants.RequestFilter value. */
    fun fetchStudents(batchId: Int, courseId: Int, type: String, search: String?): Single<JsonObject> =
        (if (batchId != -1) apiService.fetchBatchStudents(bearer(getAccessToken()), batchId, type, search)
        else apiService.fetchCourseStudents(bearer(getAccessToken()), courseId, type, search)).map { it.getAsJsonObject("data") }.mapErrors()

    fun acceptAllRequests(batchId: Int): Single<BaseResponseModel> =
        apiService.acceptAllRequests(bearer(getAccessToken()), batchId).mapErrors()

    /** Adds the contacts as students of the batch; `data{errorList, header, footer}` lists the rows the server rejected. */
    fun addStudents(batchCode: String, contacts: List<ContactModel>, countryCode: String?): Single<JsonObject> =
        apiService.addStudents(bearer(getAccessToken()), batchCode, JsonObject().apply {
            // The contacts go out as the students array, next to the country code the contacts
            // screen set.
            add("students", gson.toJsonTree(contacts))
            addProperty("countryCode", countryCode)
        }).mapErrors()

    fun updateStudentContact(batchCode: String, studentId: Int, contact: ContactModel): Single<BaseResponseModel> =
        apiService.updateStudentContact(bearer(getAccessToken()), batchCode, studentId, gson.toJsonTree(contact).asJsonObject).mapErrors()

    // Helpers

    private fun otpBody(contact: String, orgId: Int, channel: Int, viaCall: Boolean, eventType: String?, countryCode: String?) =
        JsonObject().apply {
            addProperty("contact", contact)
            addProperty("orgId", orgId)
            addProperty("channel", channel)
            addProperty("viaCall", viaCall)
            addProperty("eventType", eventType)
            addProperty("countryCode", countryCode)
        }

    /**
     * A null or empty token gives null rather than "Bearer ". For example, "abc" gives "Bearer
     * abc".
     */
    private fun bearer(token: String?): String? = token?.takeIf { it.isNotEmpty() }?.let { "Bearer $it" }

    /**
     * runCatching swallows a parse failure, so stored JSON that no longer fits the class reads as
     * nothing stored.
     */
    private fun <T> read(key: String, type: Class<T>): T? =
        prefs.getString(key, null)?.let { runCatching { gson.fromJson(it, type) }.getOrNull() }

    /**
     * A null value puts a null string, which SharedPreferences treats as removing the key.
     */
    private fun write(key: String, value: Any?) =
        prefs.edit().putString(key, value?.let { gson.toJson(it) }).apply()

    // Store: bundle purchase, recommending a course, shipping addresses
    fun fetchBundleCourses(courseId: String): Single<JsonObject> = apiService.fetchBundleCourses(bearer(getAccessToken()), courseId).mapErrors()

    fun fetchStates(): Single<JsonObject> = apiService.fetchStates(bearer(getAccessToken())).mapErrors()

    fun fetchCourseCoupons(courseId: String, bundleCourses: String?): Single<JsonObject> =
        apiService.fetchCourseCoupons(bearer(getAccessToken()), courseId, bundleCourses).mapErrors()

    fun createOrder(body: JsonObject): Single<JsonObject> = apiService.createOrder(bearer(getAccessToken()), body).mapErrors()

    fun verifyOrder(orderId: String, body: JsonObject): Single<BaseResponseModel> =
        apiService.verifyOrder(bearer(getAccessToken()), orderId, body).mapErrors()

    fun recommendCourse(courseId: Int, body: JsonObject): Single<BaseResponseModel> =
        apiService.recommendCourse(bearer(getAccessToken()), courseId, body).mapErrors()

    fun fetchRecommendUsers(courseId: Int): Single<JsonObject> = apiService.fetchRecommendUsers(bearer(getAccessToken()), courseId).mapErrors()

    fun fetchShipmentAddresses(): Single<JsonObject> = apiService.fetchShipmentAddresses(bearer(getAccessToken())).mapErrors()

    fun addShipmentAddress(body: JsonObject): Single<JsonObject> = apiService.addShipmentAddress(bearer(getAccessToken()), body).mapErrors()

    fun updateShipmentAddress(id: Int, body: JsonObject): Single<JsonObject> =
        apiService.updateShipmentAddress(bearer(getAccessToken()), id, body).mapErrors()

    fun deleteShipmentAddress(id: Int): Single<BaseResponseModel> = apiService.deleteShipmentAddress(bearer(getAccessToken()), id).mapErrors()

    /**
     * A missing member and JSON null both give null.
     */
    private fun JsonObject.stringOrNull(key: String): String? =
        get(key)?.takeUnless { it.isJsonNull }?.asString

    /**
     * Each call places this after its map, so failures thrown while parsing the answer are
     * converted too.
     */
    private fun <T> Single<T>.mapErrors(): Single<T> =
        onErrorResumeNext(Function { e: Throwable -> Single.error(toRetrofitException(e)) })

    /**
     * Order matters here. A RetrofitException passes through unchanged. An HTTP error that has a
     * response becomes an httpError with the URL of the failed request. Anything else, such as an
     * I/O or parse failure, is wrapped with its message and cause.
     */
    private fun toRetrofitException(e: Throwable): Throwable = when {
        e is RetrofitException -> e
        // response() is checked for null in the condition, so the assertion below holds.
        e is HttpException && e.response() != null ->
            e.response()!!.let { RetrofitException.httpError(it.raw().request().url().toString(), it, null) }
        else -> RetrofitException(e.message, null, null, e, null)
    }

    // Enquiries

    fun getEnquiries(adminId: Int): Single<ArrayList<co.valmera.app.data.model.enquiry.Enquiry>> =
        apiService.getEnquiries(bearer(getAccessToken()), adminId)
            .map { ArrayList(gson.fromJson(it.get("data"), Array<co.valmera.app.data.model.enquiry.Enquiry>::class.java).toList()) }
            .mapErrors()

    fun getEnquiry(id: Int, adminId: Int): Single<co.valmera.app.data.model.enquiry.Enquiry> =
        apiService.getEnquiry(bearer(getAccessToken()), id, adminId)
            .map { gson.fromJson(it.getAsJsonObject("data").get("enquiry"), co.valmera.app.data.model.enquiry.Enquiry::class.java) }
            .mapErrors()

    fun updateEnquiryStatus(id: Int, status: String?, adminId: Int): Single<BaseResponseModel> =
        apiService.updateEnquiryStatus(bearer(getAccessToken()), id, JsonObject().apply {
            addProperty("status", status)
            addProperty("adminId", adminId)
        }).mapErrors()

    fun getEnquiryActivities(id: Int, adminId: Int): Single<co.valmera.app.data.model.enquiry.EnquiryListActivityModel> =
        apiService.getEnquiryActivities(bearer(getAccessToken()), id, adminId)
            .map { gson.fromJson(it.get("data"), co.valmera.app.data.model.enquiry.EnquiryListActivityModel::class.java) }
            .mapErrors()

    fun addEnquiryActivity(id: Int, type: String?, endTime: String?, adminId: Int): Single<BaseResponseModel> =
        apiService.addEnquiryActivity(bearer(getAccessToken()), id, JsonObject().apply {
            addProperty("type", type)
            addProperty("endTime", endTime)
            addProperty("adminId", adminId)
        }).mapErrors()

    fun updateEnquiryActivity(id: Int, activityId: Int, status: String, adminId: Int): Single<BaseResponseModel> =
        apiService.updateEnquiryActivity(bearer(getAccessToken()), id, activityId, JsonObject().apply {
            addProperty("status", status)
            addProperty("adminId", adminId)
        }).mapErrors()

    /** -1 when the tutor acts for themself, else the tutor in their care they act for (the enquiry calls' adminId). */
    fun enquiryAdminId(): Int = getSelectedTutorId().takeIf { it != -1 && it != getTutorId() } ?: -1

    fun editEnquiry(enquiry: co.valmera.app.data.model.enquiry.Enquiry, adminId: Int): Single<co.valmera.app.data.model.enquiry.Enquiry> =
        apiService.editEnquiry(bearer(getAccessToken()), enquiry.id, JsonObject().apply {
            // The five editable fields go as top-level properties, each JSON null when unset, next
            // to adminId.
            for ((key, value) in listOf("name" to enquiry.name, "mobile" to enquiry.mobile, "subject" to enquiry.subject,
                    "source" to enquiry.source, "notes" to enquiry.notes)) addProperty(key, value)
            addProperty("adminId", adminId)
        }).map { gson.fromJson(it.getAsJsonObject("data").get("enquiry"), co.valmera.app.data.model.enquiry.Enquiry::class.java) }
            .mapErrors()

    fun getEnquiryHistory(id: Int, adminId: Int): Single<List<co.valmera.app.data.model.enquiry.EnquiryHistory>> =
        apiService.getEnquiryHistory(bearer(getAccessToken()), id, adminId)
            .map { gson.fromJson(it.get("data"), Array<co.valmera.app.data.model.enquiry.EnquiryHistory>::class.java).toList() }
            .mapErrors()

    fun sendEnquirySms(id: Int, message: String, adminId: Int): Single<BaseResponseModel> =
        apiService.sendEnquirySms(bearer(getAccessToken()), id, JsonObject().apply {
            addProperty("message", message)
            addProperty("adminId", adminId)
        }).mapErrors()

    fun deleteEnquiry(id: Int, adminId: Int): Single<BaseResponseModel> =
        apiService.deleteEnquiry(bearer(getAccessToken()), id, adminId).mapErrors()

    fun enrolEnquiry(id: Int, name: String, mobile: String, batchIds: List<Int>): Single<BaseResponseModel> =
        apiService.enrolEnquiry(bearer(getAccessToken()), id, JsonObject().apply {
            addProperty("name", name)
            addProperty("mobile", mobile)
            add("batchIds", gson.toJsonTree(batchIds))
        }).mapErrors()
    // Timetable
    fun fetchClassOptions(batchCode: String): Single<JsonObject> =
        apiService.fetchClassOptions(bearer(getAccessToken()), batchCode).map { it.getAsJsonObject("data") }.mapErrors()

    fun createClass(batchId: Int, body: JsonObject): Single<BaseResponseModel> =
        apiService.createClass(bearer(getAccessToken()), batchId, body).mapErrors()

    fun createEvent(body: JsonObject): Single<BaseResponseModel> = apiService.createEvent(bearer(getAccessToken()), body).mapErrors()

    fun updateEvent(eventId: Int, body: JsonObject): Single<BaseResponseModel> =
        apiService.updateEvent(bearer(getAccessToken()), eventId, body).mapErrors()

    // Notifications
    fun getSmsSetting(): Int? = getUserLoginDetails()?.userSettings?.sms

    fun fetchNotifications(): Single<ArrayList<co.valmera.app.data.model.notifications.NotificationData>> =
        apiService.fetchNotifications(bearer(getAccessToken()))
            .map { ArrayList(gson.fromJson(it.get("data"), Array<co.valmera.app.data.model.notifications.NotificationData>::class.java).toList()) }
            .mapErrors()

    fun createNotification(body: JsonObject): Single<BaseResponseModel> =
        apiService.createNotification(bearer(getAccessToken()), body).mapErrors()

    fun editNotification(id: String, body: JsonObject): Single<BaseResponseModel> =
        apiService.editNotification(bearer(getAccessToken()), id, body).mapErrors()

    fun deleteNotification(id: String): Single<BaseResponseModel> =
        apiService.deleteNotification(bearer(getAccessToken()), id).mapErrors()

    fun fetchLandingScreens(): Single<co.valmera.app.data.model.notifications.landing.LandingScreenResponseModel> =
        apiService.fetchLandingScreens(bearer(getAccessToken()))
            .map { gson.fromJson(it.get("data"), co.valmera.app.data.model.notifications.landing.LandingScreenResponseModel::class.java) }
            .mapErrors()

    fun fetchSmsCount(text: String, type: String): Single<co.valmera.app.data.model.sms.SmsCountDetailModel> =
        apiService.fetchSmsCount(bearer(getAccessToken()), JsonObject().apply {
            addProperty("text", text)
            addProperty("type", type)
        }).map { gson.fromJson(it.get("data"), co.valmera.app.data.model.sms.SmsCountDetailModel::class.java) }.mapErrors()
    // Chat
    fun fetchParticipants(conversationId: String, page: Int, limit: Int, search: String): Single<ParticipantsResponseModel> =
        apiService.fetchParticipants(bearer(getAccessToken()), conversationId, page, limit, search).mapErrors()

    fun addParticipants(conversationId: String, mobiles: List<String>): Single<BaseResponseModel> =
        apiService.addParticipants(bearer(getAccessToken()), conversationId,
            JsonObject().apply { add("mobiles", gson.toJsonTree(mobiles)) }).mapErrors()

    fun removeParticipant(conversationId: String, userId: Int): Single<BaseResponseModel> =
        apiService.removeParticipant(bearer(getAccessToken()), conversationId, userId).mapErrors()

    fun updateReplyPermission(conversationId: String, userId: Int, canReply: Int): Single<BaseResponseModel> =
        apiService.updateReplyPermission(bearer(getAccessToken()), conversationId, userId,
            JsonObject().apply { addProperty("canReply", canReply) }).mapErrors()

    /** The new conversation's id. */
    fun createGroupChat(type: Int, name: String, userIds: List<Int>): Single<String> =
        apiService.createGroupChat(bearer(getAccessToken()), JsonObject().apply {
            addProperty("type", type)
            addProperty("name", name)
            add("userIds", gson.toJsonTree(userIds))
        }).map { it.getAsJsonObject("data").get("conversationId").asString }.mapErrors()

    fun updateGroupName(conversationId: String, name: String): Single<BaseResponseModel> =
        apiService.updateGroupName(bearer(getAccessToken()), conversationId, JsonObject().apply { addProperty("name", name) }).mapErrors()

    /** A text message, or with [file] a message of [type] (media or audio) naming the uploaded file, its name the message. */
    fun sendChatMessage(conversationId: String, message: String, type: String? = null, file: Attachment? = null): Single<BaseResponseModel> =
        apiService.sendChatMessage(bearer(getAccessToken()), conversationId, JsonObject().apply {
            addProperty("message", message)
            // Without a file only message is sent. With one, message is also the file name, and
            // type and the file's url are added.
            file?.let { addProperty("type", type); addProperty("fileName", message); addProperty("url", it.url) }
        }).mapErrors()

    fun fetchChatMessages(conversationId: String, page: Int, limit: Int): Single<JsonObject> =
        apiService.fetchChatMessages(bearer(getAccessToken()), conversationId, page, limit).mapErrors()

    fun fetchGroupChats(type: Int): Single<JsonObject> = apiService.fetchGroupChats(bearer(getAccessToken()), type).mapErrors()

    companion object {
        const val PREFS_NAME = "valmera_session"
        private const val KEY_SIGNED_UP = "signed_up"
        private const val KEY_ATTACHMENT_VIEWS = "attachment_views_"
        private const val KEY_REVIEWER_STATUS = "reviewer_status"
        private const val KEY_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_TOKEN_EXPIRY = "token_expiry_time"
        private const val KEY_USER_LOGIN_JSON = "user_login_json"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_TYPE = "user_type"
        private const val KEY_USER_UUID = "user_uuid"
        private const val KEY_ORG_ID = "org_id"
        private const val KEY_ORG_CONTACT = "org_contact_number"
        private const val KEY_ORG_DETAILS = "org_details"
        private const val KEY_CARDS = "fetch_cards_response"
        private const val KEY_MOBILE = "login_mobile"
        private const val KEY_EMAIL = "login_email"
        private const val KEY_ORG_SETTINGS = "org_settings_response"
        private const val KEY_REFERRER_SAVED = "install_referrer_saved"
        private const val KEY_REFERRER_URL = "install_referrer_url"
        private const val KEY_UTM = "utm_data"
        private const val KEY_SOUND = "settings_sound"
        private const val KEY_AUTO_PIP = "settings_auto_pip"
        private const val KEY_NOTIFICATION_OPTION = "settings_notification_option_"
        private const val KEY_USER_DETAILS = "user_details"
        private const val KEY_SELECTED_CHILD = "selected_child"
        private const val KEY_IS_RENEWED = "is_renewed"
        private const val KEY_WEB_SOCKET = "web_socket_enabled"
        private const val KEY_SELECTED_TUTOR = "selected_tutor"
        private const val KEY_TAX_PERCENT = "fee_tax_percent"
        // Only the keys listed here go at sign-out. A per-user key missing from this list survives
        // clear and is seen by the next user.
        private val SESSION_KEYS = listOf(
            KEY_TOKEN, KEY_REFRESH_TOKEN, KEY_TOKEN_EXPIRY, KEY_USER_LOGIN_JSON, KEY_USER_ID, KEY_USER_NAME,
            KEY_USER_TYPE, KEY_USER_UUID, KEY_ORG_ID, KEY_ORG_CONTACT, KEY_ORG_DETAILS, KEY_CARDS, KEY_SIGNED_UP,
            KEY_REVIEWER_STATUS, KEY_USER_DETAILS, KEY_SELECTED_CHILD, KEY_IS_RENEWED, KEY_WEB_SOCKET,
            KEY_SELECTED_TUTOR, KEY_TAX_PERCENT
        )
    }
}
