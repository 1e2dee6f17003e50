package co.valmera.app.data.network

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.ForceUpdateModel
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadData
import co.valmera.app.data.model.caretaker.GetTutorsModel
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
import co.valmera.app.data.model.homework.AssignmentDetailModel
import co.valmera.app.data.model.homework.AssignmentStudentModel
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.notices.history.NoticeHistoryModel
import co.valmera.app.data.model.resources.FreeResourceV2ApiModel
import co.valmera.app.data.model.s3Upload.UploadResponseModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.model.student.TestLinkModel
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.videostore.overview.CourseCouponApplyModel
import com.google.gson.JsonObject
import config.AppConfig
import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/** The app's server calls (Retrofit). `token` is the stored access token, sent as a bearer token. */
interface ApiService {

    @GET("v1/org/settings")
    fun fetchOrgSettings(@Query("orgId") orgId: Int, @Query("orgCode") orgCode: String?,
                         @Query("deviceId") deviceId: String?, @Query("timezoneId") timezoneId: String?): Single<OrgSettingsResponse>

    @GET("v1/org/details")
    fun fetchOrgDetails(@Header(AUTH) token: String?, @Query("orgId") orgId: Int): Single<OrgDetailsResponse>

    @GET("v1/app/force-update")
    fun checkForceUpdate(@Query("orgCode") orgCode: String, @Query("versionName") versionName: String): Single<ForceUpdateModel>

    /** Body: contact, orgId, channel (0 mobile, 1 e-mail), viaCall, eventType, countryCode. */
    @POST("v1/auth/otp/options")
    fun fetchOtpOptions(@Body body: JsonObject): Single<GenerateOtpResponse>

    /** Body: as [fetchOtpOptions] plus resendCount. */
    @POST("v1/auth/otp/generate")
    fun generateOtp(@Body body: JsonObject): Single<GenerateOtpResponse>

    /** Body: contact, otp, channel, sessionId, countryCode, orgId; or truecallerToken / otplessToken. */
    @POST("v1/auth/login")
    fun login(@Body body: JsonObject): Single<JsonObject>

    /** Body: type, name, countryCode, phone, email, otpToken, sessionId, fingerprint, truecallerAuthKey, whatsappId, orgId. */
    @POST("v1/auth/signup")
    fun signUp(@Body body: JsonObject): Single<JsonObject>

    @POST("v1/auth/guest")
    fun continueAsGuest(@Body body: JsonObject): Single<JsonObject>

    @GET("v1/user/details")
    fun fetchUserDetails(@Header(AUTH) token: String?): Single<JsonObject>

    @GET("v1/user/tabs")
    fun fetchBottomTabs(@Header(AUTH) token: String?, @Query("environment") environment: String?): Single<BottomTabsResponse>

    @GET("v1/cards")
    fun fetchCards(@Header(AUTH) token: String?, @Query("query") query: String): Single<FetchCardsResponseModel>

    @POST("v1/utm")
    fun saveUtm(@Header(AUTH) token: String?, @Body body: JsonObject): Single<BaseResponseModel>

    @DELETE("v1/homework/{id}")
    fun deleteHomework(@Header(AUTH) token: String?, @Path("id") homeworkId: Int): Single<BaseResponseModel>

    @GET("v1/homework/{id}")
    fun getHomeworkDetails(@Header(AUTH) token: String?, @Path("id") homeworkId: Int): Single<AssignmentDetailModel>

    @GET("v1/homework/{id}/students")
    fun getHomeworkStudents(@Header(AUTH) token: String?, @Path("id") homeworkId: Int, @Query("limit") limit: Int,
                            @Query("offset") offset: Int, @Query("search") search: String?,
                            @Query("status") status: String?): Single<AssignmentStudentModel>

    @PUT("v1/homework/{id}/students")
    fun updateStudentsStatus(@Header(AUTH) token: String?, @Path("id") homeworkId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    @POST("v1/uploads/signed-urls")
    fun requestSignedUrls(@Header(AUTH) token: String?, @Body body: JsonObject): Call<UploadResponseModel>

    @GET("v1/caretaker/tutors")
    fun getCaretakerTutors(@Header(AUTH) token: String?): Single<GetTutorsModel>

    @PUT("v1/fees/ezcred-settings")
    fun updateEzCredSettings(@Header(AUTH) token: String?, @Body body: JsonObject, @Query("adminId") adminId: Int?): Single<BaseResponseModel>

    // Student home

    @GET("v1/student/home")
    fun fetchHomeData(@Header(AUTH) token: String?): Single<JsonObject>

    @GET("v1/student/sticky-card")
    fun fetchStickyCard(@Header(AUTH) token: String?): Single<DynamicCardCommonResponseModel>

    @POST("v1/student/sticky-card/dismiss")
    fun dismissStickyCard(@Header(AUTH) token: String?): Single<BaseResponseModel>

    @GET("v1/batches/verify")
    fun verifyBatchCode(@Header(AUTH) token: String?, @Query("code") code: String): Single<JsonObject>

    /** `data[{batchId, batchCode, name, tutorName}]`: the batches the student studies in. */
    @GET("v1/student/batches")
    fun fetchStudentBatches(@Header(AUTH) token: String?): Single<JsonObject>

    @POST("v1/student/tutor-chat")
    fun startChatWithTutor(@Header(AUTH) token: String?): Single<JsonObject>

    @GET("v1/feedback")
    fun fetchCustomerFeedback(@Header(AUTH) token: String?, @Query("tag") tag: String?): Single<CustomerFeedbackResponseModel>

    /** Body: answers. */
    @POST("v1/feedback/{id}/answers")
    fun saveFeedbackAnswers(@Header(AUTH) token: String?, @Path("id") feedbackId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    @POST("v1/feedback/{id}/submit")
    fun submitFeedback(@Header(AUTH) token: String?, @Path("id") feedbackId: Int): Single<CustomerFeedbackResponseModel>

    @GET("v1/chat/categories")
    fun fetchCategories(@Header(AUTH) token: String?): Single<CategoryResponseModel.CategoryResponse>

    /** Body: categories. */
    @POST("v1/chat/categories")
    fun submitCategories(@Header(AUTH) token: String?, @Body body: JsonObject): Single<JsonObject>

    /** Body: couponCode, courses. */
    @POST("v1/store/coupon/apply")
    fun applyCoupon(@Header(AUTH) token: String?, @Body body: JsonObject): Single<CourseCouponApplyModel>

    @POST("v1/store/gateways")
    fun fetchPaymentGateways(@Header(AUTH) token: String?, @Body deeplink: DeeplinkModel): Single<GatewaysPayloadData>

    /** Body: cartType, gatewayCode, courseList, redemptionId, amount, couponCode, isCouponApplied, deliveryAddressId,
     *  returnUrl, installmentId, installmentNumbers, methodCode, themeColor. */
    @POST("v1/store/cart")
    fun createCart(@Header(AUTH) token: String?, @Body body: JsonObject): Single<DataCart>

    /** Body: paramFive. */
    @POST("v1/store/checkout/reset")
    fun resetCheckout(@Header(AUTH) token: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: eventId, paramOne, paramTwo, paramThree, action. */
    @POST("v1/funnel/events")
    fun logFunnelEvent(@Header(AUTH) token: String?, @Body body: JsonObject): Single<BaseResponseModel>

    // Parents and the peer challenge

    /** Body: name, mobile, email, countryCode. */
    @POST("v1/students/{studentId}/parents")
    fun addParent(@Header(AUTH) token: String?, @Path("studentId") studentId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: type (the user's AppConstants.UserRole value), name, mobile, email, countryCode. */
    @PUT("v1/users/{id}")
    fun updateUser(@Header(AUTH) token: String?, @Path("id") userId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /** `data{id, name, mobile, email, type, imageUrl}`. */
    @GET("v1/users/{id}")
    fun fetchUser(@Header(AUTH) token: String?, @Path("id") userId: Int): Single<JsonObject>

    /** Body: mobile (the student's); the signed-in parent gets them as a child. */
    @POST("v1/parent/students")
    fun linkStudent(@Header(AUTH) token: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /** `data{userHash}`. */
    @GET("v1/user/hash")
    fun fetchUserHash(@Header(AUTH) token: String?): Single<JsonObject>

    /** `data{accessToken}`. */
    @POST("v1/batches/{batchId}/access-token")
    fun refreshAccessToken(@Header(AUTH) token: String?, @Path("batchId") batchId: Int): Single<JsonObject>

    @GET("v1/batch-tests/{id}/link")
    fun fetchTestLink(@Header(AUTH) token: String?, @Path("id") batchTestId: Int): Single<TestLinkModel>

    /** `data{name, instructions}`. */
    @GET("v1/tests/{testId}/instructions")
    fun fetchTestInstructions(@Header(AUTH) token: String?, @Path("testId") testId: String): Single<JsonObject>

    // Settings and custom grading

    /** `data{push, triState, secondTriState}` (1 yes, 0 no, -1 not offered). */
    @GET("v1/user/settings")
    fun fetchUserSettings(@Header(AUTH) token: String?): Single<JsonObject>

    /** Body: the settings to change; the answer is as [fetchUserSettings]. */
    @POST("v1/user/settings")
    fun updateUserSettings(@Header(AUTH) token: String?, @Body body: JsonObject): Single<JsonObject>

    @POST("v1/auth/logout")
    fun logout(@Header(AUTH) token: String?): Single<BaseResponseModel>

    @DELETE("v1/user")
    fun deleteAccount(@Header(AUTH) token: String?): Single<BaseResponseModel>

    /** `data{gradeA..gradeF{min, max}}`, a band not in use absent. */
    @GET("v1/tutor/grading")
    fun fetchGradingSettings(@Header(AUTH) token: String?): Single<JsonObject>

    /** Body: `grades{A..F{min, max}}`. */
    @POST("v1/tutor/grading")
    fun uploadGrades(@Header(AUTH) token: String?, @Body body: JsonObject): Single<BaseResponseModel>

    // Side drawer and recharge

    @GET("v1/surveys/active")
    fun fetchActiveSurvey(@Header(AUTH) token: String?): Single<JsonObject>

    @GET("v1/sms/details")
    fun fetchSmsDetails(@Header(AUTH) token: String?): Single<JsonObject>

    /** Body: paymentId, amount (paise), count. */
    @POST("v1/sms/recharge")
    fun rechargeSms(@Header(AUTH) token: String?, @Body body: JsonObject): Single<BaseResponseModel>

    @GET("v1/live/details")
    fun fetchLiveDetails(@Header(AUTH) token: String?): Single<LiveStreamResponseModel>

    /** Body: paymentId, amount (paise), count (hours). */
    @POST("v1/live/recharge")
    fun rechargeLive(@Header(AUTH) token: String?, @Body body: JsonObject): Single<BaseResponseModel>

    // Student homework: a homework as the student (or the parent's child) has it, and the answers sent

    @GET("v1/student/homework/{id}")
    fun fetchHomeworkDetail(@Header(AUTH) token: String?, @Path("id") homeworkId: Int): Single<JsonObject>

    /** Body: attachments [{format, public_id, url, fileName}]. */
    @POST("v1/student/homework/{id}/submit")
    fun submitAssignment(@Header(AUTH) token: String?, @Path("id") homeworkId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: attachments (the new files) and deletedAttachments (ids of answers removed). */
    @POST("v1/student/homework/{id}/resubmit")
    fun resubmitAssignment(@Header(AUTH) token: String?, @Path("id") homeworkId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    // Grow: marketing posters; `data` the list / the poster as held after the share is counted

    @GET("v1/grow/posters")
    fun fetchPosters(@Header(AUTH) token: String?): Single<JsonObject>

    @POST("v1/grow/posters/{id}/shares")
    fun sharePoster(@Header(AUTH) token: String?, @Path("id") posterId: Int): Single<JsonObject>

    // Grow: video templates, a template's form (for a batch or course when one is picked), the saved videos;
    // Notifications: the batches and courses to send to

    @GET("v1/grow/videos/templates")
    fun fetchVideoTemplates(@Header(AUTH) token: String?): Single<JsonObject>

    /** Body: courseId, batchId (either may be absent); `data` the form made for them. */
    @POST("v1/grow/videos/templates/{templateId}/forms")
    fun createTemplateForm(@Header(AUTH) token: String?, @Path("templateId") templateId: String, @Body body: JsonObject): Single<JsonObject>

    @GET("v1/grow/videos/mine")
    fun fetchMyVideos(@Header(AUTH) token: String?): Single<JsonObject>

    @DELETE("v1/grow/videos/mine/{videoId}")
    fun deleteVideo(@Header(AUTH) token: String?, @Path("videoId") videoId: String): Single<JsonObject>

    @GET("v1/notifications/recipients")
    fun fetchNotificationRecipients(@Header(AUTH) token: String?): Single<co.valmera.app.data.model.notifications.NotificationRecipientsModel>

    // Announcements of a batch or an online course; the upload of a file to its signed URL

    @GET("v1/batches/{batchId}/announcements")
    fun fetchAnnouncements(@Header(AUTH) token: String?, @Path("batchId") batchId: Int): Single<NoticeHistoryModel>

    /** Body: message, attachments [{format, public_id, url, fileName}], sendSMS. */
    @POST("v1/batches/{batchId}/announcements")
    fun sendAnnouncement(@Header(AUTH) token: String?, @Path("batchId") batchId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    @POST("v1/courses/{courseId}/announcements")
    fun sendCourseAnnouncement(@Header(AUTH) token: String?, @Path("courseId") courseId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: message, attachments. */
    @PUT("v1/announcements/{id}")
    fun editAnnouncement(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<BaseResponseModel>

    @DELETE("v1/announcements/{id}")
    fun deleteAnnouncement(@Header(AUTH) token: String?, @Path("id") id: Int): Single<BaseResponseModel>

    @PUT
    fun uploadFile(@Url signedUrl: String, @Body file: RequestBody): Call<ResponseBody>

    // Tests: leaderboards, a student's store test results, free test folders

    /** `data{leaderboard[{rank, userId, name, marks, maxMarks}]}`, best first; at most [limit] entries when given. */
    @GET("v1/batch-tests/{id}/leaderboard")
    fun fetchBatchLeaderboard(@Header(AUTH) token: String?, @Path("id") batchTestId: Int, @Query("limit") limit: Int?): Single<JsonObject>

    /** The institute's leaderboard of a test (all its batches), as [fetchBatchLeaderboard]. */
    @GET("v1/tests/{id}/leaderboard")
    fun fetchInstituteLeaderboard(@Header(AUTH) token: String?, @Path("id") testId: Int, @Query("limit") limit: Int?): Single<JsonObject>

    /** A store test's leaderboard (first attempts), as [fetchBatchLeaderboard]. */
    @GET("v1/store/courses/{courseId}/contents/{contentId}/leaderboard")
    fun fetchCourseLeaderboard(@Header(AUTH) token: String?, @Path("courseId") courseId: Int,
        @Path("contentId") contentId: Int, @Query("limit") limit: Int?): Single<JsonObject>

    /** `data{resultLabel, firstAttempt, lastAttempt}` of the signed-in student. */
    @GET("v1/store/courses/{courseId}/tests/{batchTestId}/stats")
    fun fetchStoreTestStats(@Header(AUTH) token: String?, @Path("courseId") courseId: Int,
        @Path("batchTestId") batchTestId: String, @Query("contentId") contentId: Int): Single<JsonObject>

    /** Body: the folder / test fields (name, type, typeOfTest, noOfAttempts, epochStartTime, epochEndTime, parentFolderId); `data` the item saved. */
    @POST("v1/free-tests/folders")
    fun createFreeTestFolder(@Header(AUTH) token: String?, @Body body: JsonObject): Single<JsonObject>

    /** Body as [createFreeTestFolder]; a field sent as null is kept. */
    @PUT("v1/free-tests/folders/{id}")
    fun updateFreeTestFolder(@Header(AUTH) token: String?, @Path("id") id: String?, @Body body: JsonObject): Single<JsonObject>

    // Fees: fee settings, the organisation's batches, fee structures, unpaid instalments

    /** `data{feeSettings{id, orgEMIAllowed, ezEMIAvailable, ezEMIMsg, taxPercent}}`. */
    @GET("v1/fees/settings")
    fun fetchFeeSettings(@Header(AUTH) token: String?, @Query("orgId") orgId: Int): Single<JsonObject>

    /** `data{batchesList}`. */
    @GET("v1/org/batches")
    fun fetchBatches(@Header(AUTH) token: String?, @Query("orgId") orgId: Int): Single<JsonObject>

    /** Body: a FeeStructure; the answer `data{feeStructure}` is the one saved. */
    @POST("v1/fees/structures")
    fun createFeeStructure(@Header(AUTH) token: String?, @Body body: JsonObject): Single<JsonObject>

    @PUT("v1/fees/structures/{id}")
    fun updateFeeStructure(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<JsonObject>

    /** `data[FeeTransaction]`: unpaid instalments past due (status overdue) or to come (upcoming). */
    @GET("v1/fees/instalments")
    fun fetchInstalments(@Header(AUTH) token: String?, @Query("status") status: String, @Query("tutorId") tutorId: Int?): Single<JsonObject>

    /** `data[StudentBaseModel]`: the students of the tutor's batches (adminId: a tutor in the caller's care). */
    @GET("v1/fees/students")
    fun fetchFeeStudents(@Header(AUTH) token: String?, @Query("adminId") adminId: Int?): Single<JsonObject>

    /** Body: studentIds, name, date (yyyy-MM-dd), taxType, feeStructure, discount, handlingChargeOnStudent, ezEMIAvailable. */
    @POST("v1/fees/records")
    fun recordFee(@Header(AUTH) token: String?, @Body body: JsonObject, @Query("adminId") adminId: Int?): Single<BaseResponseModel>

    // Tutor homework: a batch's homework, its students to pick, a homework's submitted students to approve

    /** `data[{id, topic, ...}]`. */
    @GET("v1/batches/{code}/homework")
    fun getBatchHomework(@Header(AUTH) token: String?, @Path("code") batchCode: String): Single<JsonObject>

    /** `data[{studentId, name, imageUrl, signedUp}]`. */
    @GET("v1/batches/{code}/students")
    fun getBatchStudents(@Header(AUTH) token: String?, @Path("code") batchCode: String, @Query("limit") limit: Int,
                         @Query("offset") offset: Int, @Query("search") search: String?): Single<JsonObject>

    /** `data{totalStudents, students[{studentId, name, imageUrl}]}`. */
    @GET("v1/homework/{id}/submissions")
    fun getSubmittedStudents(@Header(AUTH) token: String?, @Path("id") homeworkId: Int, @Query("limit") limit: Int,
                             @Query("offset") offset: Int, @Query("search") search: String?): Single<JsonObject>

    /** Body: selected, unselected (student ids), isAllSelected, sendSMS (1/0). */
    @POST("v1/homework/{id}/approve")
    fun approveStudents(@Header(AUTH) token: String?, @Path("id") homeworkId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    // Credits recharge with coins (SMS, e-mail, live hours) and coupon students

    @GET("v1/credits/header")
    fun fetchRechargeHeader(@Header(AUTH) token: String?): Single<co.valmera.app.data.model.credit.RechargeHeaderData>

    /** [type]: sms, email or live; answers `data` with the balance, the price and the coins. */
    @GET("v1/credits/details")
    fun fetchRechargeDetails(@Header(AUTH) token: String?, @Query("type") type: String): Single<JsonObject>

    /** Body: type, paymentId (none when nothing was paid), amount (paise paid), count, coinsPaise, coinsToUse. */
    @POST("v1/credits/recharge")
    fun completeRecharge(@Header(AUTH) token: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /** Filters: the chosen filters by key (e.g. courseId=[41,42]). */
    @GET("v1/coupons/students")
    fun fetchCouponStudents(
        @Header(AUTH) token: String?, @Query("page") page: Int, @Query("search") search: String?,
        @retrofit2.http.QueryMap filters: Map<String, String>
    ): Single<couponselection.SelectionModel>

    @GET("v1/coupons/filters")
    fun fetchCouponFilters(@Header(AUTH) token: String?): Single<filters.GenericFiltersModel>

    /** Body: the coupon (code, appliedFiltersUsers, ...); no code: the server gives one. */
    @POST("v1/coupons")
    fun createCoupon(@Header(AUTH) token: String?, @Body body: JsonObject):
        Single<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel>

    @POST("v1/coupons/edit")
    fun editCoupon(@Header(AUTH) token: String?, @Body body: JsonObject):
        Single<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel>

    /** Body: code, eventLog. */
    @POST("v1/coupons/students")
    fun updateCouponStudents(@Header(AUTH) token: String?, @Body body: JsonObject):
        Single<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel>

    /** `data{coupon{code, percentOff, validTill, studentCount}}`. */
    @GET("v1/coupons/details")
    fun fetchCoupon(@Header(AUTH) token: String?, @Query("code") code: String):
        Single<co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel>
    // Tests: a batch's tests, a batch test's results and marks, test updates

    /** `data{batch, coownerSettings, tests[]}` of the batch with this code (its tutor only). */
    @GET("v1/batches/{code}/tests")
    fun fetchBatchTests(@Header(AUTH) token: String?, @Path("code") batchCode: String?): Single<JsonObject>

    /** `data` the test's BatchStats, with one page of its students ([offset], [limit]). */
    @GET("v1/batch-tests/{id}/stats")
    fun fetchBatchTestStats(@Header(AUTH) token: String?, @Path("id") batchTestId: Int, @Query("onlineTestType") onlineTestType: Int,
        @Query("offset") offset: Int, @Query("limit") limit: Int): Single<JsonObject>

    @DELETE("v1/batch-tests/{id}")
    fun deleteBatchTest(@Header(AUTH) token: String?, @Path("id") batchTestId: Int, @Query("batchCode") batchCode: String?,
        @Query("onlineTestType") onlineTestType: Int): Single<BaseResponseModel>

    /** Body: `maxMarks`, `sections[{name, maxMarks}]` (null: no sections). */
    @POST("v1/batch-tests/{id}/marks-setup")
    fun saveTestMarksSetup(@Header(AUTH) token: String?, @Path("id") batchTestId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: `maxMarks`, `notify`, `onlineTestType`, `marks[{studentId, marks, isPresent}]`, `deletedIds[]`. */
    @POST("v1/batch-tests/{id}/marks")
    fun submitStudentMarks(@Header(AUTH) token: String?, @Path("id") batchTestId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: the test's times, attempts, result settings and students; `data{cmsUrl}` names a CMS page to finish on. */
    @PUT("v1/batch-tests/{id}")
    fun updateBatchTest(@Header(AUTH) token: String?, @Path("id") batchTestId: Int, @Body body: JsonObject): Single<JsonObject>

    /** Body: `attachments[]`, `correctMarks`, `incorrectMarks`, `unattemptedMarks`, `totalQuestions`, `practiceTestId`, `practiceBatchId`. */
    @PUT("v1/batch-tests/{id}/practice")
    fun updatePracticeTest(@Header(AUTH) token: String?, @Path("id") batchTestId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: `sections[{name, maxMarks}]`, `totalQuestions`. */
    @PUT("v1/batch-tests/{id}/sections")
    fun updateTestSections(@Header(AUTH) token: String?, @Path("id") batchTestId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    // Batch details: resources and students

    /** `data{batchId, batchCode, name, ownerId, ownerPremiumStatus, coownerSettings}` of a batch ([key]: its code or id). */
    @GET("v1/batches/{key}")
    fun fetchBatchDetails(@Header(AUTH) token: String?, @Path("key") key: String): Single<JsonObject>

    @GET("v1/batches/{batchId}/resources")
    fun fetchBatchResources(@Header(AUTH) token: String?, @Path("batchId") batchId: Int, @Query("folderId") folderId: Int?,
                            @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("search") search: String?,
                            @Query("sortBy") sortBy: String?, @Query("tags") tags: String?): Single<FreeResourceV2ApiModel>

    @GET("v1/free-resources")
    fun fetchFreeResources(@Header(AUTH) token: String?, @Query("folderId") folderId: Int?, @Query("offset") offset: Int, @Query("limit") limit: Int,
                           @Query("search") search: String?, @Query("sortBy") sortBy: String?, @Query("tags") tags: String?): Single<FreeResourceV2ApiModel>

    /** `data{list[{id, name}]}`. */
    @GET("v1/resources/tags")
    fun fetchResourceTags(@Header(AUTH) token: String?): Single<JsonObject>

    /** Body: batchId (0: a free video), title, link (YouTube or a media file). `data{id, shareabilityDialog}`. */
    @POST("v1/resources")
    fun addResource(@Header(AUTH) token: String?, @Body body: JsonObject): Single<JsonObject>

    /** Body: title. `data{updatedName}`. */
    @PUT("v1/resources/{id}")
    fun renameResource(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<JsonObject>

    @DELETE("v1/resources/{id}")
    fun deleteResource(@Header(AUTH) token: String?, @Path("id") id: Int): Single<BaseResponseModel>

    /** Body: isHidden (1 hidden from students, 0 visible). `data{isHidden}`. */
    @PUT("v1/resources/{id}/visibility")
    fun setResourceVisibility(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<JsonObject>

    @DELETE("v1/folders/{id}")
    fun deleteFolder(@Header(AUTH) token: String?, @Path("id") folderId: Int): Single<BaseResponseModel>

    @DELETE("v1/batches/{batchId}/folders/{id}")
    fun deleteBatchFolder(@Header(AUTH) token: String?, @Path("batchId") batchId: Int, @Path("id") folderId: Int): Single<BaseResponseModel>

    /** Body: type, name, batchCode, batchId, parentFolderId, testFolderId, testParentFolderId, tags. `data{id}`. */
    @POST("v1/folders")
    fun createFolder(@Header(AUTH) token: String?, @Body body: JsonObject): Single<JsonObject>

    /** Body: name, and tags when they change. */
    @PUT("v1/folders/{id}")
    fun updateFolder(@Header(AUTH) token: String?, @Path("id") folderId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    // Study material: a folder's sub-folders and attachments, attachments, the batch's external link

    /** `data{folders, attachments, studyMaterialUrl, foldersCount, attachmentsCount}`; batchId 0: the free material. */
    @GET("v1/study-material")
    fun fetchStudyMaterial(@Header(AUTH) token: String?, @Query("batchId") batchId: Int, @Query("folderId") folderId: Int,
                           @Query("offset") offset: Int, @Query("limit") limit: Int, @Query("search") search: String?,
                           @Query("sortBy") sortBy: String?, @Query("tags") tags: String?): Single<JsonObject>

    /** Body: batchId, folderId, attachments[{url, fileName, format, public_id}]. */
    @POST("v1/study-material")
    fun uploadStudyMaterial(@Header(AUTH) token: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: fileName. `data{updatedName}`. */
    @PUT("v1/attachments/{id}")
    fun renameAttachment(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<JsonObject>

    @DELETE("v1/attachments/{id}")
    fun deleteAttachment(@Header(AUTH) token: String?, @Path("id") id: Int): Single<BaseResponseModel>

    /** Body: url (empty removes the link). `data{url}`. */
    @PUT("v1/batches/{batchCode}/study-material-link")
    fun updateExternalLink(@Header(AUTH) token: String?, @Path("batchCode") batchCode: String?, @Body body: JsonObject): Single<JsonObject>

    /** `data{attachments}` of a folder. */
    @GET("v1/folders/{id}")
    fun fetchFolderDetail(@Header(AUTH) token: String?, @Path("id") folderId: Int): Single<JsonObject>

    /** Body: one attachment {url, fileName, format, public_id}. */
    @POST("v1/folders/{id}/attachments")
    fun addFolderAttachment(@Header(AUTH) token: String?, @Path("id") folderId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    @DELETE("v1/folders/{id}/attachments/{attachmentId}")
    fun removeFolderAttachment(@Header(AUTH) token: String?, @Path("id") folderId: Int, @Path("attachmentId") attachmentId: Int): Single<BaseResponseModel>

    /** `data{students[StudentBaseModel], totalCount}`; type "current" or "requested". */
    @GET("v1/batches/{batchId}/students")
    fun fetchBatchStudents(@Header(AUTH) token: String?, @Path("batchId") batchId: Int, @Query("type") type: String,
                           @Query("search") search: String?): Single<JsonObject>

    @GET("v1/courses/{courseId}/students")
    fun fetchCourseStudents(@Header(AUTH) token: String?, @Path("courseId") courseId: Int, @Query("type") type: String,
                            @Query("search") search: String?): Single<JsonObject>

    @POST("v1/batches/{batchId}/requests/accept-all")
    fun acceptAllRequests(@Header(AUTH) token: String?, @Path("batchId") batchId: Int): Single<BaseResponseModel>

    /** Body: students[{name, mobile, email}], countryCode. `data{errorList, header, footer}` when rows were rejected. */
    @POST("v1/batches/{batchCode}/students")
    fun addStudents(@Header(AUTH) token: String?, @Path("batchCode") batchCode: String, @Body body: JsonObject): Single<JsonObject>

    /** Body: name, mobile, email. */
    @PUT("v1/batches/{batchCode}/students/{studentId}")
    fun updateStudentContact(@Header(AUTH) token: String?, @Path("batchCode") batchCode: String, @Path("studentId") studentId: Int,
                             @Body body: JsonObject): Single<BaseResponseModel>

    // Enquiries: the tutor's enquiries, one enquiry, its status, follow-ups, deletion, enrolment

    /** `data[Enquiry]`. */
    @GET("v1/enquiries")
    fun getEnquiries(@Header(AUTH) token: String?, @Query("adminId") adminId: Int): Single<JsonObject>

    /** `data{enquiry}`. */
    @GET("v1/enquiries/{id}")
    fun getEnquiry(@Header(AUTH) token: String?, @Path("id") id: Int, @Query("adminId") adminId: Int): Single<JsonObject>

    /** Body: status, adminId. */
    @PUT("v1/enquiries/{id}/status")
    fun updateEnquiryStatus(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /** `data{enquiryActivityModel{batchData, enquiryActivities[{id, type, endTime, status}]}}`. */
    @GET("v1/enquiries/{id}/activities")
    fun getEnquiryActivities(@Header(AUTH) token: String?, @Path("id") id: Int, @Query("adminId") adminId: Int): Single<JsonObject>

    /** Body: type, endTime, adminId. */
    @POST("v1/enquiries/{id}/activities")
    fun addEnquiryActivity(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: status (done / missed), adminId. */
    @PUT("v1/enquiries/{id}/activities/{activityId}")
    fun updateEnquiryActivity(@Header(AUTH) token: String?, @Path("id") id: Int, @Path("activityId") activityId: Int,
                              @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: name, mobile, subject, source, notes, adminId. `data{enquiry}`. */
    @PUT("v1/enquiries/{id}")
    fun editEnquiry(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<JsonObject>

    /** `data[{description, time}]`. */
    @GET("v1/enquiries/{id}/history")
    fun getEnquiryHistory(@Header(AUTH) token: String?, @Path("id") id: Int, @Query("adminId") adminId: Int): Single<JsonObject>

    /** Body: message, adminId. */
    @POST("v1/enquiries/{id}/sms")
    fun sendEnquirySms(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<BaseResponseModel>

    @DELETE("v1/enquiries/{id}")
    fun deleteEnquiry(@Header(AUTH) token: String?, @Path("id") id: Int, @Query("adminId") adminId: Int): Single<BaseResponseModel>

    /** Body: name, mobile, batchIds. */
    @POST("v1/enquiries/{id}/enrol")
    fun enrolEnquiry(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<BaseResponseModel>
    // Timetable: a batch's subjects and faculties, its classes; events of the tutor's batches

    /** `data{subjects[{id, name}], faculties[{id, name}]}`. */
    @GET("v1/batches/{batchCode}/class-options")
    fun fetchClassOptions(@Header(AUTH) token: String?, @Path("batchCode") batchCode: String): Single<JsonObject>

    /** Body: days[DayV2] with subjectId, facultyId; or timing (a one-time class). */
    @POST("v1/batches/{batchId}/classes")
    fun createClass(@Header(AUTH) token: String?, @Path("batchId") batchId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: name, batchIds, date ("yyyy-MM-dd HH:mm:ss"), sendNotification. */
    @POST("v1/events")
    fun createEvent(@Header(AUTH) token: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: name, date, sendNotification. */
    @PUT("v1/events/{eventId}")
    fun updateEvent(@Header(AUTH) token: String?, @Path("eventId") eventId: Int, @Body body: JsonObject): Single<BaseResponseModel>
    // Store: a course's bundle courses, states, coupons and order; recommending a course; shipping addresses
    @GET("v1/store/courses/{courseId}/bundle")
    fun fetchBundleCourses(@Header(AUTH) token: String?, @Path("courseId") courseId: String): Single<JsonObject>

    @GET("v1/store/states")
    fun fetchStates(@Header(AUTH) token: String?): Single<JsonObject>

    /** `data{couponsList[{priceDetails}], label{submitButton{text, value}}}` for the course with the chosen bundle courses. */
    @GET("v1/store/courses/{courseId}/coupons")
    fun fetchCourseCoupons(@Header(AUTH) token: String?, @Path("courseId") courseId: String,
                           @Query("bundleCourses") bundleCourses: String?): Single<JsonObject>

    /** Body: courseIds, orderId, redemptionId, amount, couponCode, isCouponApplied. `data{orderId}`. */
    @POST("v1/store/orders")
    fun createOrder(@Header(AUTH) token: String?, @Body body: JsonObject): Single<JsonObject>

    /** Body: razorpayPaymentId, amount, state, isCouponApplied, redemptionId, couponCode. */
    @POST("v1/store/orders/{orderId}/verify")
    fun verifyOrder(@Header(AUTH) token: String?, @Path("orderId") orderId: String, @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: title, message, sendSMS, recipients[{id}]. */
    @POST("v1/store/courses/{courseId}/recommend")
    fun recommendCourse(@Header(AUTH) token: String?, @Path("courseId") courseId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /** `data[{id, name, mobile}]`: the users a tutor may recommend a course to. */
    @GET("v1/store/courses/{courseId}/recommend/users")
    fun fetchRecommendUsers(@Header(AUTH) token: String?, @Path("courseId") courseId: Int): Single<JsonObject>

    @GET("v1/store/addresses")
    fun fetchShipmentAddresses(@Header(AUTH) token: String?): Single<JsonObject>

    @POST("v1/store/addresses")
    fun addShipmentAddress(@Header(AUTH) token: String?, @Body body: JsonObject): Single<JsonObject>

    @PUT("v1/store/addresses/{id}")
    fun updateShipmentAddress(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<JsonObject>

    @DELETE("v1/store/addresses/{id}")
    fun deleteShipmentAddress(@Header(AUTH) token: String?, @Path("id") id: Int): Single<BaseResponseModel>

    // Notifications: the tutor's push notifications, the screens they open, a message's SMS count

    /** `data[NotificationData]`: the notifications the tutor sent or scheduled, newest first. */
    @GET("v1/notifications")
    fun fetchNotifications(@Header(AUTH) token: String?): Single<JsonObject>

    /** Body: notificationText, notificationType (title), recipients, courseIdArr, allCourses, batchIdArr, allBatches,
     *  appDownloads, unselectedBatchIdArr, unselectCourseIdArr, deeplinkForEdit, scheduledAt, sendSMS, imageUrl, imageName. */
    @POST("v1/notifications")
    fun createNotification(@Header(AUTH) token: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: as [createNotification], without the recipients. */
    @PUT("v1/notifications/{id}")
    fun editNotification(@Header(AUTH) token: String?, @Path("id") id: String, @Body body: JsonObject): Single<BaseResponseModel>

    @DELETE("v1/notifications/{id}")
    fun deleteNotification(@Header(AUTH) token: String?, @Path("id") id: String): Single<BaseResponseModel>

    /** `data{landingPages[{name, value, type, paramOne{label, values[{id, name}]}, paramTwo}], totalNotificationsSent}`. */
    @GET("v1/notifications/landing-screens")
    fun fetchLandingScreens(@Header(AUTH) token: String?): Single<JsonObject>

    /** Body: text, type. `data{smsLength, smsPercentage, infoMessageList}`. */
    @POST("v1/sms/count")
    fun fetchSmsCount(@Header(AUTH) token: String?, @Body body: JsonObject): Single<JsonObject>
    // Chat: a group's participants (paged, searched), new groups, renaming, members, replies; messages
    @GET("v1/chat/conversations/{id}/participants")
    fun fetchParticipants(@Header(AUTH) token: String?, @Path("id") conversationId: String, @Query("page") page: Int,
                          @Query("limit") limit: Int, @Query("search") search: String): Single<ParticipantsResponseModel>

    /** Body: mobiles (numbers of the users to add). */
    @POST("v1/chat/conversations/{id}/participants")
    fun addParticipants(@Header(AUTH) token: String?, @Path("id") conversationId: String, @Body body: JsonObject): Single<BaseResponseModel>

    @DELETE("v1/chat/conversations/{id}/participants/{userId}")
    fun removeParticipant(@Header(AUTH) token: String?, @Path("id") conversationId: String, @Path("userId") userId: Int): Single<BaseResponseModel>

    /** Body: canReply (1/0). */
    @PUT("v1/chat/conversations/{id}/participants/{userId}/reply")
    fun updateReplyPermission(@Header(AUTH) token: String?, @Path("id") conversationId: String, @Path("userId") userId: Int,
                              @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: type, name, userIds. `data{conversationId}`. */
    @POST("v1/chat/groups")
    fun createGroupChat(@Header(AUTH) token: String?, @Body body: JsonObject): Single<JsonObject>

    /** Body: name. */
    @PUT("v1/chat/conversations/{id}/name")
    fun updateGroupName(@Header(AUTH) token: String?, @Path("id") conversationId: String, @Body body: JsonObject): Single<BaseResponseModel>

    /** Body: message, and for a media or audio file type, fileName and url. */
    @POST("v1/chat/conversations/{id}/messages")
    fun sendChatMessage(@Header(AUTH) token: String?, @Path("id") conversationId: String, @Body body: JsonObject): Single<BaseResponseModel>

    /** `data{name, userId, messages[{senderId, senderName, message, type, fileName, url}], totalCount}`: page 1 the newest, newest last. */
    @GET("v1/chat/conversations/{id}/messages")
    fun fetchChatMessages(@Header(AUTH) token: String?, @Path("id") conversationId: String, @Query("page") page: Int,
                          @Query("limit") limit: Int): Single<JsonObject>

    /** `data[{conversationId, name, membersCount, lastMessage}]`: the user's group chats of a type. */
    @GET("v1/chat/groups")
    fun fetchGroupChats(@Header(AUTH) token: String?, @Query("type") type: Int): Single<JsonObject>
    // Live classes: a batch's live session by id (the batch id); joins answer the room token and stream URL

    @POST("v1/live/sessions/{id}")
    fun createLiveSession(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<GetExistingSessionResponseModel>

    @GET("v1/live/sessions/{id}")
    fun fetchExistingSession(@Header(AUTH) token: String?, @Path("id") id: Int, @Query("isAgora") isAgora: Int?): Single<GetExistingSessionResponseModel>

    @GET("v1/live/v3/sessions/{id}")
    fun fetchExistingSessionV3(@Header(AUTH) token: String?, @Path("id") id: Int, @Query("entityType") entityType: String?,
                               @Query("index") index: Int): Single<GetExistingSessionV3ResponseModel>

    @POST("v1/live/sessions/{id}/join")
    fun joinHmsSession(@Header(AUTH) token: String?, @Path("id") id: Int, @Body params: ParamList): Single<JoinHMSSessionResponseModel>

    @POST("v1/live/v3/sessions/{id}/join")
    fun joinHmsSessionV3(@Header(AUTH) token: String?, @Path("id") id: Int, @Body params: ParamList): Single<JoinHmsSessionResponseV3>

    /** `data`: "success" once started. */
    @POST("v1/live/sessions/{id}/start")
    fun startLiveSession(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<JsonObject>

    @POST("v1/live/entity-sessions/start")
    fun startEntitySession(@Header(AUTH) token: String?, @Body request: StartSessionRequest): Single<JsonObject>

    @GET("v1/live/sessions/{id}/stream-url")
    fun fetchStreamUrl(@Header(AUTH) token: String?, @Path("id") id: Int, @Query("url") url: String): Single<HmsStreamUrlResponse>

    @POST("v1/live/sessions/{id}/end")
    fun endLiveClass(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<EndLiveClassResponseModel>

    @POST("v1/live/course-sessions/end")
    fun endCourseLive(@Header(AUTH) token: String?, @Body request: EndLiveRequest): Single<EndLiveClassResponseModel>

    @POST("v1/live/hms-sessions/end")
    fun endHmsSession(@Header(AUTH) token: String?, @Body request: EndSessionRequest): Single<EndLiveClassResponseModel>

    @GET("v1/live/sessions/{id}/students")
    fun fetchHybridStudentCount(@Header(AUTH) token: String?, @Path("id") id: Int): Single<HybridSessionStudentCount>

    /** Body: pollId, open, options; `data` the session's polls. */
    @POST("v1/live/sessions/{id}/polls")
    fun savePoll(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<JsonObject>

    /** Body: pollId, optionIndex (the signed-in student's answer); `data` the poll's answers by user id. */
    @POST("v1/live/sessions/{id}/poll-answers")
    fun savePollAnswer(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<JsonObject>

    /** Body: state (a HandRaiseState name); `data` the session's hand raises by user id. */
    @POST("v1/live/sessions/{id}/hand-raises")
    fun sendHandRaiseState(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<JsonObject>

    /** Body: kind and its values; `data` how many reports the session holds. */
    @POST("v1/live/sessions/{id}/stats")
    fun sendLiveStats(@Header(AUTH) token: String?, @Path("id") id: Int, @Body body: JsonObject): Single<JsonObject>

    companion object {
        const val AUTH = "Authorization"

        /** Builds the client against [baseUrl] (the configured server by default). */
        fun create(baseUrl: String = AppConfig.getBaseUrl()): ApiService = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
