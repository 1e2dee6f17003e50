/*
 * Keeps the live class screen's state and runs its server calls. Each call goes through the
 * private call helper, which subscribes on the io scheduler, delivers on the ui scheduler, turns
 * an error into a message for a failure lambda, and adds the subscription to one
 * CompositeDisposable that onCleared clears. Answers and errors are posted to LiveData the screen
 * observes, while plain flags (started, ended, joined, WebRTC, hand raise, poll) are set by the
 * screen through setters and read back by the many query methods. The held sessionId starts at -1
 * and is set by createSession, fetchExistingSession, fetchExistingSessionV3 or setSessionId, so
 * one of these must run before polls, hand raises, stats or the student count are sent for it.
 * Room actions (role changes, broadcasts, metadata, the session store) go through HmsSdkHolder.sdk
 * and do nothing while it is null. Several getters under different names return the same holder,
 * such as the one MediaState.
 */
package viewmodel

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.ErrorResponses
import co.valmera.app.data.model.antmedia.HandRaiseMessage
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.antmedia.SendNewMessage
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.antmedia.getExistingSession.GetExistingSessionResponseModel
import co.valmera.app.data.model.antmedia.getExistingSession.GetExistingSessionV3ResponseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.data.model.hms.PinnedChatData
import co.valmera.app.data.model.hms.responseModel.HmsStreamUrlResponse
import co.valmera.app.data.model.hms.responseModel.HybridSessionStudentCount
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.antmedia.ui.session.HandRaiseState
import co.valmera.app.utils.AppConstants
import com.google.gson.Gson
import com.google.gson.JsonObject
import data.DataManager
import hms.HmsSdkHolder
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import live.hms.stats.model.PlayerStatsModel
import live.hms.video.connection.stats.HMSLocalAudioStats
import live.hms.video.connection.stats.HMSLocalVideoStats
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSRemoteAudioStats
import live.hms.video.connection.stats.HMSRemoteVideoStats
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSRole
import live.hms.video.sessionstore.HmsSessionStore
import models.EndSessionRequest
import requests.EndLiveRequest
import schedulers.SchedulerProvider
import session.SessionManager
import za.StartSessionRequest

/**
 * The live class screen's state and server calls: the session (create, fetch, join, start, end), its stream URL,
 * the room's settings and metadata, the local mic/camera state, hand raises, polls, chat and the statistics the
 * screen reports. Failures: a create/fetch goes to [getSessionError], a rejoin fetch to [getJoinError], a join,
 * start or end to [getResponseError] with code 0, 1 or 2.
 */
class LiveSessionViewModel(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : ViewModel() {

    /** The camera, mic and private-chat state; one holder under the names the screen asks for it by. */
    class MediaState(var cam: Boolean = true, var mic: Boolean = true, var pc: Boolean = false)

    /** Whether the device is connected, as the screen's connectivity checks set it. */
    class ConnectionState {
        /**
         * Set together with internetAvailable by setInternetAvailable; it starts true, so the
         * device counts as connected until a check says otherwise.
         */
        var isConnected = true
        var skipInternetUpdates = false
        var skipNetworkUpdates = false
        /**
         * Posted by setInternetAvailable; internetStatus below is the same object, read-only.
         */
        val internetAvailable = MutableLiveData<Boolean>()
        /**
         * Posted by setConnectivityChanged; it is also the LiveData the view model's
         * NetworkMonitor is built over.
         */
        val networkAvailable = MutableLiveData<Boolean>()
        /**
         * A read-only view of internetAvailable, so observers cannot post to it.
         */
        val internetStatus: LiveData<Boolean> get() = internetAvailable
    }

    /**
     * Holds one update flag; this view model creates it once and only hands it out through
     * getStateHolder.
     */
    class StateHolder {
        val updateStatusLiveData = MutableLiveData<Boolean>()
    }

    /**
     * Built over connectionState.networkAvailable, so its networkLiveData carries each value
     * setConnectivityChanged posts.
     */
    class NetworkMonitor(val networkLiveData: LiveData<Boolean>)

    /**
     * Reads connectivity from the platform's ConnectivityManager when asked, independent of the
     * flags this view model keeps.
     */
    class NetworkHelper {
        fun isConnected(context: Context): Boolean {
            // activeNetworkInfo is deprecated on newer platforms, hence the suppression; with no
            // active network the == true comparison gives false.
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            @Suppress("DEPRECATION")
            return manager.activeNetworkInfo?.isConnected == true
        }
    }

    /**
     * Inner, so each instance reads the enclosing view model's settings at the time of asking;
     * getSettingsState builds a new one per call and it keeps no state of its own.
     */
    inner class SettingsState {
        /**
         * Goes through isChatEnabled, which prefers the last applied metadata over
         * sessionSettings.
         */
        fun isChatAllowed(): Boolean = isChatEnabled()
        /**
         * Follows sessionSettings.hr alone, unlike the view model's isHandRaiseEnabled, which also
         * needs handRaiseEnabled.
         */
        fun isHandRaiseAllowed(): Boolean = sessionSettings.hr
    }

    /**
     * Built by getLiveCourseDetails from the session title and the organisation's app icon; the
     * description stays null there.
     */
    class LiveCourseDetails(val details: Details?) {
        class Details(val name: String?, val description: String?, val imageUrl: String?)
    }

    /** The host's audio as the volume control reads it. */
    class HostPeer(val isLocal: Boolean, val isAudioOn: Boolean, val audioState: LiveData<Boolean>)

    /**
     * Every call() subscription is added here; clearing it in onCleared disposes them, so no
     * answer is posted after the view model is cleared.
     */
    private val disposables = CompositeDisposable()

    // The session and the server's answers
    private var sessionId = -1
    /**
     * Set from the existing-session answers and the V3 join; a V3 join without a title keeps the
     * one held.
     */
    private var sessionTitle: String? = null
    private var sessionType: Int? = null
    private var agoraType: Int? = null
    /**
     * Chooses the V3 join in isJoinHmsSessionV3Enabled and marks entity sessions in
     * isEntitySession; false until setNewServicesEnabled.
     */
    private var newServicesEnabled = false
    /**
     * The room token from a join answer or a setter; getRoomId takes the part before its first
     * ':', e.g. "abc:xyz" gives "abc", and a token with no ':' is returned whole.
     */
    private var token: String? = null
    private var meetingUrl = ""
    /**
     * Taken from the existing-session answers or setStreamKey; getSvpSessionData returns it.
     */
    private var streamKey: String? = null
    /**
     * Its hlsRecordingConfig decides isRecordingOn and whether startRecording reports anything;
     * setHlsConfig replaces the whole config.
     */
    private var hlsConfig = HMSHLSConfig()
    /**
     * Besides the screen's observer, endTimeMillis reads the expected duration from its latest
     * value.
     */
    private val existingSession = MutableLiveData<GetExistingSessionResponseModel>()
    private val existingSessionV3 = MutableLiveData<GetExistingSessionV3ResponseModel>()
    /**
     * Observed under two names, getJoinHmsSessionResponse and getJoinSessionResponse, both giving
     * the V2 join answer.
     */
    private val joinResponse = MutableLiveData<JoinHMSSessionResponseModel?>()
    private val joinResponseV3 = MutableLiveData<JoinHmsSessionResponseV3>()
    /**
     * The start answer's data as a string, or null when data is missing or JSON null.
     */
    private val startResponse = MutableLiveData<String?>()
    /**
     * A failed fetch posts null here, so observers see the failure as a null value and
     * hasStreamUrl turns false.
     */
    private val streamUrl = MutableLiveData<HmsStreamUrlResponse?>()
    /**
     * One LiveData for all three end calls, exposed under two getter names.
     */
    private val endResponse = MutableLiveData<EndLiveClassResponseModel>()
    private val studentCount = MutableLiveData<HybridSessionStudentCount?>()
    private val sessionError = MutableLiveData<String?>()
    private val joinError = MutableLiveData<String?>()
    private val responseError = MutableLiveData<ErrorResponses>()

    // The room: settings, metadata, peers, tracks and stream
    private val sessionSettings = HMSMetaDataValues()
    /**
     * The only MediaState; every media getter returns this object. cam and mic start on and pc
     * off, and getSessionSettings rewrites pc from the session flags each time it is called.
     */
    private val localMedia = MediaState()
    /**
     * Replaced by setSessionStore, which also resets storeSubscribed so the new store counts as
     * not yet subscribed.
     */
    private var sessionStore: HmsSessionStore? = null
    private var storeSubscribed = false
    /**
     * The settings as last applied: setSessionMetaData and storeMetaData post here, and
     * getAmsUserMetaData falls back to sessionSettings while it holds nothing.
     */
    private val metaDataLive = MutableLiveData<HMSMetaDataValues?>()
    /**
     * A settings change to apply: setChatEnabled posts a copy with the chat value replaced,
     * updateMetaData posts its argument as is; two getters expose it.
     */
    private val metaDataChanges = MutableLiveData<HMSMetaDataValues>()
    private var localVideoTrack: HMSVideoTrack? = null
    private var remoteVideoTrack: HMSVideoTrack? = null
    private val participantCount = MutableLiveData<Int>()
    /**
     * Refilled with a copy of SessionManager's participant list each time updateParticipant runs.
     */
    private val participants = MutableLiveData<List<RoomParticipants>?>()
    /**
     * Posted by every mic setter and by refreshMediaState; nullable only in its type, as the
     * setters post a Boolean.
     */
    private val micState = MutableLiveData<Boolean?>()
    private val cameraState = MutableLiveData<Boolean>()
    private val speakerState = MutableLiveData<Boolean>()
    private var scalingType = ""
    private var cameraFacing = -1
    /**
     * Starts at 10.0; only setVolume changes it and getVolume hands it back.
     */
    private var volume = 10.0
    /**
     * Filled by setVideoQualities with one TrackSelectionOverride per video track; empty until
     * then or when the selector has no mapped track info.
     */
    private var videoQualities: List<Any> = emptyList()
    /**
     * getTrackList hands out this same mutable list, so what one caller adds is seen by every
     * later caller.
     */
    private val trackList = ArrayList<Any>()
    private var qualityList: ArrayList<Any> = arrayListOf()
    private var sessionMode = 0
    private var screenMirroringMode = 0
    private var rejoinDelay = 0
    /**
     * Kept by setPinnedChat; the chat action it sets tells whether the pin is empty.
     */
    private var pinnedChat: PinnedChatData? = null
    private var blockedUsers: List<*> = emptyList<Any>()
    /**
     * Raised by setBlockedUsers when the current user's blocked status flips; it stays raised
     * until setBlockStatusChanged(false).
     */
    private var blockStatusChanged = false
    /**
     * The kind of the last chat update: -1 none or an empty pin, 0 a pin with text, 1 a
     * blocked-users update.
     */
    private var chatAction = -1
    private var activeFragmentTag = ""
    /**
     * Filled from the current user by loadSession or by setUserName; isDataLoaded is true once it
     * is not empty, and getBlockedUserName returns it.
     */
    private var userName = ""
    private var participantRole = 1
    /**
     * One holder for the lifetime of the view model; both connection-state getters return it.
     */
    private val connectionState = ConnectionState()
    private val stateHolder = StateHolder()
    private val networkMonitor = NetworkMonitor(connectionState.networkAvailable)
    /**
     * Posted by setInternetAvailable alongside the connection state, for observers of
     * getInternetFlowLiveData.
     */
    private val internetFlow = MutableLiveData<Boolean?>()

    // What happens in the class
    private var sessionStarted = false
    /**
     * Set by a successful end, onSessionEnded or setSessionEnded; cleared by prepareSession or
     * setSessionEnded(false). While set, replay mode is on, retries stop and the session is not
     * live.
     */
    private var sessionEnded = false
    /**
     * Set only through setSessionJoined; with it set and no room in the SDK, hasLeftRoom is true.
     */
    private var sessionJoined = false
    private var sessionPaused = false
    private var streamStarted = false
    private var streamActive = false
    private var playerActive = false
    private var renderingActive = false
    /**
     * While set, shouldKeepMediaOnStop is true, and shouldRefreshVideo is true whenever rendering
     * is not active.
     */
    private var webRtcStarted = false
    /**
     * A student in WebRTC is out of HLS and ExoPlayer mode, is in an RTC session and has controls
     * hidden.
     */
    private var studentInWebRtc = false
    /**
     * Set by reconnectSession and setReconnecting; only setReconnecting clears it.
     */
    private var reconnecting = false
    /**
     * isInForeground is its negation.
     */
    private var destroyed = false
    private var loading = false
    /**
     * Set by initJoinHmsSession and setJoinInProgress, cleared when a join answers or fails;
     * isGoingLive and isJoinDeferred read it.
     */
    private var joinInProgress = false
    /**
     * Until set, isAutoJoinPending is true; once set, the auto join counts as complete only when
     * no join is in progress.
     */
    private var autoJoinStarted = false
    /**
     * Both shouldSkipInternetCheck and isMonitoringStopped read it, with opposite meanings.
     */
    private var internetCheckStarted = false
    private var noInternet = false
    /**
     * Compared with MAX_RETRIES in isReconnectable; it is only set from outside through
     * updateLiveRetryCount.
     */
    private var liveRetryCount = 0
    private var lastCheckedTime = 0
    /**
     * Posted true by onSessionStarted.
     */
    private val liveStatus = MutableLiveData<Boolean?>()
    /**
     * Starts false so an observer has a value before the first setSidePanelVisible.
     */
    private val sidePanelVisible = MutableLiveData<Boolean>(false)
    private var sideMenuVisible = false
    private var portraitMode = true
    /**
     * Messages of failed polls, hand raises, chat and settings. The SDK listeners post with
     * postValue, which may be called from any thread; call() failures already run on the ui
     * scheduler and set the value directly.
     */
    private val toastMessage = MutableLiveData<String?>()
    private val blockMessage = MutableLiveData<String?>()
    /**
     * Posted true by refreshSessionData.
     */
    private val refreshStatus = MutableLiveData<Boolean>()

    // Session flags from the join
    private var hybridSession = false
    /**
     * Either this or peerPcSession makes isPcSession true and sets pc in getSessionSettings.
     */
    private var pcSession = false
    private var peerPcSession = false
    private var zeroLag = false
    private var echoCancellation = false
    /**
     * When set, formatCount doubles the count before taking its offset.
     */
    private var doubleStudentCount = false
    /**
     * shouldHideCount returns it and shouldShowParticipantCount its negation.
     */
    private var hideStudentCount = false
    /**
     * isSeekForwardAllowed returns it; the two seekbar setters both write it.
     */
    private var seekbar = false
    private var noChats = false
    private var localLogEnabled = false
    private var sessionMetaDataAvailable = false

    // Hand raise
    private val handRaise = MutableLiveData(HandRaiseState.HR_NONE)
    /**
     * The hand-raise state as the screen observes it; it starts at HR_NONE.
     */
    val handRaiseState: LiveData<HandRaiseState> get() = handRaise
    /**
     * Posted only by setHandRaised; setHandRaiseState does not post here.
     */
    private val handRaiseLive = MutableLiveData<Boolean?>()
    /**
     * True after HR_REQ or HR_ACC when set from a state, otherwise whatever setHandRaised gave
     * last.
     */
    private var handRaised = false
    /**
     * Starts true, but isHandRaiseEnabled also needs the session's hr setting.
     */
    private var handRaiseEnabled = true
    private var allowHandraise = false
    private var handRaiseVisible = false
    private var showHandRaise = false
    /**
     * Set when the server accepts a hand-raise state; setHandRaiseSent can also set or clear it.
     */
    private var handRaiseSent = false
    private var handRaiseAccepted = false
    private var handRaiseResetPending = false
    private var inHandRaiseSession = false
    /**
     * User ids the server last reported in HR_REQ; it is cleared before each refill in
     * sendHandRaiseState and by clearSessionData.
     */
    private val raisedHands = HashSet<String>()

    // Polls and chat
    private var createdPoll: CreatedPollData? = null
    /**
     * Set by startPoll and setPollActive, cleared by a submitted submitPoll; isPollOpen also needs
     * a created poll.
     */
    private var pollActive = false
    private var pollOptions: ArrayList<OptionData> = arrayListOf()
    private val pollOption = MutableLiveData<OptionData?>()
    /**
     * Handed out mutable through getSubmittedPolls; only clearSessionData empties it here.
     */
    private val submittedPolls = ArrayList<SubmitPollData>()
    /**
     * The working list; chatMessagesLive gets a copy on each add, so an observer never holds the
     * list being changed.
     */
    private val chatMessages = ArrayList<SendNewMessage>()
    private val chatMessagesLive = MutableLiveData<List<SendNewMessage>>()

    // Statistics the screen reports
    private var localAudioStats: HMSLocalAudioStats? = null
    /**
     * Each stats update stores its value here before reporting it, so getRecordedStats returns the
     * latest of each kind.
     */
    private var localVideoStats: HMSLocalVideoStats? = null
    private var rtcStats: HMSRTCStatsReport? = null
    private var remoteAudioStats: HMSRemoteAudioStats? = null
    private var remoteVideoStats: HMSRemoteVideoStats? = null
    private var playerStats: PlayerStatsModel? = null

    /**
     * Set and read by the screen; nothing in this class changes it.
     */
    var isPlaybackStarted = false
    /**
     * Anyone but a tutor watches as a player; the user type is read from the data manager on each
     * access.
     */
    val isPlayerMode: Boolean get() = !dataManagerIsTutor()
    val isReplayMode: Boolean get() = sessionEnded
    val isRetryAllowed: Boolean get() = !sessionEnded
    var videoHeight = ""

    /**
     * Reads the current user type on each call, so a change of user is seen at once.
     */
    private fun dataManagerIsTutor() = dataManager.getCurrentUserType() == AppConstants.UserRole.TUTOR.value

    /**
     * Prefers the RetrofitException's own error message; any other throwable, or a Retrofit error
     * without one, gives the throwable's message, which may be null.
     */
    private fun errorOf(e: Throwable): String? = (e as? RetrofitException)?.getErrorMessage() ?: e.message

    /**
     * Runs single on the io scheduler and delivers on the ui scheduler, so both lambdas may set
     * LiveData values directly. An error never reaches onSuccess; errorOf reduces it to a message
     * first.
     */
    private fun <T : Any> call(single: Single<T>, onError: (String?) -> Unit, onSuccess: (T) -> Unit) {
        disposables.add(single.subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ onSuccess(it) }, { onError(errorOf(it)) }))
    }

    // Session setup

    fun prepareSession() {
        // Clears the ended flag both in the SessionManager singleton and here, so a new session
        // does not start out as ended.
        SessionManager.getInstance().setSessionEnded(false)
        sessionEnded = false
    }

    fun loadSession() {
        // Reads the user name from the data manager; isDataLoaded turns true once it is not empty.
        userName = dataManager.getCurrentUser().name
    }

    /**
     * Only loads the session's user name through loadSession.
     */
    fun loadData() {
        loadSession()
    }

    fun isDataLoaded(): Boolean = userName.isNotEmpty()

    fun refreshSessionData() {
        // Posts true each time; observers of refreshStatusData react to the event rather than to a
        // change of value.
        refreshStatus.value = true
    }

    fun clearSessionData() {
        // Only the lists and the created poll go: chat LiveData, hand-raise state and pollActive
        // keep their values.
        chatMessages.clear()
        raisedHands.clear()
        submittedPolls.clear()
        createdPoll = null
    }

    /** Opens (or finds) the live session [sessionId2] on the server. */
    fun createSession(sessionId2: Int, isTutor: Boolean, sessionId: String?, currentIndex: Int, userId: String, sessionName: String,
                      isAgora: Int?, params: ParamList) {
        // The Int id is the one later calls use; the String sessionId parameter only goes into the
        // body as existingSessionId.
        this.sessionId = sessionId2
        val body = JsonObject().apply {
            addProperty("isTutor", isTutor)
            addProperty("existingSessionId", sessionId)
            addProperty("currentIndex", currentIndex)
            addProperty("userId", userId)
            addProperty("sessionName", sessionName)
            addProperty("isAgora", isAgora)
            addProperty("entityName", params.entityName)
        }
        // A failure posts its message to sessionError; success stores title and stream key through
        // onExistingSession before posting.
        call(dataManager.createLiveSession(sessionId2, body), { sessionError.value = it }) { onExistingSession(it) }
    }

    fun fetchExistingSession(sessionId: Int, isAgora: Int?) {
        this.sessionId = sessionId
        // Fails into sessionError like createSession, so a screen observing that one LiveData
        // covers both.
        call(dataManager.fetchExistingSession(sessionId, isAgora), { sessionError.value = it }) { onExistingSession(it) }
    }

    /**
     * Title and stream key are stored before the model is posted, so an observer calling
     * getSessionTitle sees the new title.
     */
    private fun onExistingSession(model: GetExistingSessionResponseModel) {
        sessionTitle = model.existingData.title
        streamKey = model.existingData.streamKey
        existingSession.value = model
    }

    fun fetchExistingSessionV3(entityType: String?, sessionId: Int, currentIndex: Int) {
        this.sessionId = sessionId
        // Unlike the V2 fetch, a failure here goes to joinError and the answer to its own
        // LiveData.
        call(dataManager.fetchExistingSessionV3(sessionId, entityType, currentIndex), { joinError.value = it }) {
            sessionTitle = it.existingData.title
            streamKey = it.existingData.streamKey
            existingSessionV3.value = it
        }
    }

    fun getExistingSessionResponse(): LiveData<GetExistingSessionResponseModel> = existingSession

    fun getExistingSessionV3Response(): LiveData<GetExistingSessionV3ResponseModel> = existingSessionV3

    // Join

    fun initJoinHmsSession() {
        // Marks a join as running; the join answer or its failure clears the mark.
        joinInProgress = true
    }

    /** Joins the session the params name (else the one held): V3 or V2 as [isJoinHmsSessionV3Enabled] picks. */
    fun joinHmsSession(params: ParamList) {
        // The params' id wins; a null one falls back to the held id, as in reconnectSession.
        val id = params.sessionId ?: sessionId
        // Clears joinInProgress before posting code 0, so an observer reading isGoingLive already
        // sees the join as over.
        val failed: (String?) -> Unit = { joinInProgress = false; responseError.value = ErrorResponses(0, it) }
        if (isJoinHmsSessionV3Enabled()) {
            call(dataManager.joinHmsSessionV3(id, params), failed) {
                joinInProgress = false
                // The token is kept before the answer is posted, so getRoomId works in the
                // observer.
                token = it.data.hms.token
                // A null title keeps the one held from the existing-session answer.
                sessionTitle = it.data.title ?: sessionTitle
                // Metadata, when present, is applied before the answer is posted, so observers of
                // the join already see the session's settings.
                it.data.metadata?.session?.let { values -> setSessionMetaData(values) }
                joinResponseV3.value = it
            }
        } else {
            call(dataManager.joinHmsSession(id, params), failed) {
                joinInProgress = false
                // The V2 answer carries no title, so the held one stays.
                token = it.data.token
                it.data.metadata?.session?.let { values -> setSessionMetaData(values) }
                joinResponse.value = it
            }
        }
    }

    fun isJoinHmsSessionV3Enabled(): Boolean = newServicesEnabled

    fun getJoinHmsSessionResponse(): LiveData<JoinHMSSessionResponseModel?> = joinResponse

    /**
     * Another name for the V2 join answer; both getters return the same LiveData.
     */
    fun getJoinSessionResponse(): LiveData<JoinHMSSessionResponseModel?> = joinResponse

    fun getJoinHmsSessionResponseV3(): LiveData<JoinHmsSessionResponseV3> = joinResponseV3

    fun reconnectSession() {
        // Marks the reconnect and rejoins the held session with otherwise empty params;
        // joinInProgress is not set here, only cleared when the join answers.
        reconnecting = true
        val params = ParamList().apply { sessionId = this@LiveSessionViewModel.sessionId }
        joinHmsSession(params)
    }

    // Start, stream and end

    fun startSession(liveSessionId: Int, sessionId: String?, roomId: Int?) {
        val body = JsonObject().apply {
            addProperty("sessionId", sessionId)
            addProperty("roomId", roomId)
        }
        // A failure posts code 1; success marks the session started and posts the answer's data.
        call(dataManager.startLiveSession(liveSessionId, body), { responseError.value = ErrorResponses(1, it) }) { onStarted(it) }
    }

    fun startEntitySession(request: StartSessionRequest) {
        // Same handling as startSession, for an entity session's request.
        call(dataManager.startEntitySession(request), { responseError.value = ErrorResponses(1, it) }) { onStarted(it) }
    }

    /**
     * Turns the answer's data into a string: a data of "abc" gives "abc", while a JSON null or
     * missing data gives null.
     */
    private fun onStarted(answer: JsonObject) {
        sessionStarted = true
        startResponse.value = answer.get("data")?.takeIf { !it.isJsonNull }?.asString
    }

    fun getStartSessionResponse(): LiveData<String?> = startResponse

    fun onSessionStarted() {
        // Also posts true to the live status, unlike onStarted, which only sets the flag.
        sessionStarted = true
        liveStatus.value = true
    }

    fun startRecording() {
        // Reports only when a recording config exists; the report is a stats call of kind
        // recording with on set true.
        hlsConfig.hlsRecordingConfig?.let { sendStats("recording", JsonObject().apply { addProperty("on", true) }) }
    }

    fun startStreamDetails() {
        // Makes isStreamMode true; setStreamStarted can clear it.
        streamStarted = true
    }

    fun fetchStreamUrl(sessionId: String, url: String) {
        // A numeric id is used as given ("42" gives 42); anything else falls back to the held id.
        // A failure posts null rather than an error.
        call(dataManager.fetchStreamUrl(sessionId.toIntOrNull() ?: this.sessionId, url), { streamUrl.value = null }) {
            streamUrl.value = it
        }
    }

    fun getStreamUrlLiveData(): LiveData<HmsStreamUrlResponse?> = streamUrl

    /**
     * False with no answer yet, a null data or an empty one.
     */
    fun hasStreamUrl(): Boolean = !streamUrl.value?.data.isNullOrEmpty()

    fun endLiveClass(index: Int, reason: String?, isAgora: Int?) {
        val body = JsonObject().apply {
            addProperty("reason", reason)
            addProperty("isAgora", isAgora)
        }
        // The index goes to the server as given; the reason and isAgora ride in the body.
        end(dataManager.endLiveClass(index, body))
    }

    fun endCourseLive(request: EndLiveRequest) = end(dataManager.endCourseLive(request))

    fun endHmsSession(request: EndSessionRequest) = end(dataManager.endHmsSession(request))

    /**
     * Shared by the three end calls; a failure posts code 2 and leaves sessionEnded as it was.
     */
    private fun end(single: Single<EndLiveClassResponseModel>) {
        call(single, { responseError.value = ErrorResponses(2, it) }) {
            // Posted while the session is not yet ended, so the screen's end observer leaves or ends the room first.
            endResponse.value = it
            sessionEnded = true
        }
    }

    fun getEndLiveClassResponse(): LiveData<EndLiveClassResponseModel> = endResponse

    fun getEndSessionResponse(): LiveData<EndLiveClassResponseModel> = endResponse

    fun onSessionEnded(text: String) {
        // Marks the end and shows text as a toast, without any server call.
        sessionEnded = true
        toastMessage.value = text
    }

    /** The students in a hybrid session now; polled by the screen. */
    fun pollSessionStatus() {
        // Errors are dropped, so a failed poll leaves the last count posted in place.
        call(dataManager.fetchHybridStudentCount(sessionId), {}) { studentCount.value = it }
    }

    fun getStudentCountData(): LiveData<HybridSessionStudentCount?> = studentCount

    fun getSessionError(): LiveData<String?> = sessionError

    fun getJoinError(): LiveData<String?> = joinError

    fun getResponseError(): LiveData<ErrorResponses> = responseError

    // Polls

    fun startPoll(poll: CreatedPollData?, start: Boolean) {
        // Keeps the poll and its active flag, then saves it on the server as open or closed; a
        // null poll only clears createdPoll and sets the flag.
        createdPoll = poll
        pollActive = start
        poll?.let { savePoll(it, start) }
    }

    fun submitPoll(poll: CreatedPollData?, submitted: Boolean) {
        // Saved as open while not submitted and as closed once submitted; a submission clears
        // pollActive, and nothing here sets it.
        poll?.let { savePoll(it, !submitted) }
        if (submitted) pollActive = false
    }

    /**
     * Options go as a JSON tree of the poll's option list; failures show as a toast and the answer
     * is ignored.
     */
    private fun savePoll(poll: CreatedPollData, open: Boolean) {
        val body = JsonObject().apply {
            addProperty("pollId", poll.pollId)
            addProperty("duration", poll.duration)
            addProperty("open", open)
            add("options", com.google.gson.Gson().toJsonTree(poll.optionList))
        }
        call(dataManager.savePoll(sessionId, body), { toastMessage.value = it }) {}
    }

    fun setCreatedPoll(poll: CreatedPollData?) {
        // Sets the poll without any server call, unlike startPoll.
        createdPoll = poll
    }

    fun setPollActive(value: Boolean) {
        pollActive = value
    }

    fun setPollOptions(options: ArrayList<OptionData>) {
        pollOptions = options
    }

    fun pollOptionData(): LiveData<OptionData?> = pollOption

    /** The option the student picked in the polls panel. */
    fun setPollOption(option: OptionData) {
        pollOption.value = option
    }

    fun getCreatedPoll(): CreatedPollData? = createdPoll

    /** Stores the student's answer to a poll with the server. */
    fun sendPollAnswer(answer: SubmitPollData) {
        // Only the poll id and chosen option index are sent; the answer is not added to
        // submittedPolls here.
        val body = JsonObject().apply {
            addProperty("pollId", answer.pollId)
            addProperty("optionIndex", answer.optionIndex)
        }
        call(dataManager.savePollAnswer(sessionId, body), { toastMessage.value = it }) {}
    }

    fun getSubmittedPolls(): MutableList<SubmitPollData> = submittedPolls

    /**
     * Open needs both an active flag and a created poll; either missing gives false.
     */
    fun isPollOpen(): Boolean = pollActive && createdPoll != null

    fun isPollActiveOf(): Boolean = pollActive

    /**
     * Same value as isPollTimeOver: both are just the negated active flag.
     */
    fun hasPollEnded(): Boolean = !pollActive

    fun isPollTimeOver(): Boolean = !pollActive

    // Hand raise

    fun setHandRaiseState(state: HandRaiseState) {
        // Posts the state, then derives the raised flag: HR_REQ and HR_ACC count as raised, every
        // other state as lowered.
        handRaise.value = state
        handRaised = state == HandRaiseState.HR_REQ || state == HandRaiseState.HR_ACC
    }

    fun setHandRaiseStatus(state: HandRaiseState) = setHandRaiseState(state)

    /** Sends the student's hand-raise state to the server and, as the peer's metadata, to the tutor; and keeps it. */
    fun sendHandRaiseState(state: HandRaiseState) {
        setHandRaiseState(state)
        // The peer metadata is changed whether or not the server call below succeeds; an SDK error
        // is posted as a toast.
        HmsSdkHolder.sdk?.changeMetadata(Gson().toJson(HmsStudentMetaData(state.name)), object : HMSActionResultListener {
            override fun onSuccess() {}
            override fun onError(error: HMSException) = toastMessage.postValue(error.message)
        })
        // The server keeps the state for the session; a failure shows as a toast, and the local
        // state set above stays.
        call(dataManager.sendHandRaiseState(sessionId, JsonObject().apply { addProperty("state", state.name) }), { toastMessage.value = it }) {
            handRaiseSent = true
            // The answer's data maps user ids to states; the set is rebuilt from it, e.g. data of
            // {"7":"HR_REQ","9":"HR_ACC"} leaves only "7".
            raisedHands.clear()
            it.getAsJsonObject("data")?.entrySet()?.forEach { (user, value) ->
                if (value.asString == HandRaiseState.HR_REQ.name) raisedHands.add(user)
            }
        }
    }

    /**
     * Another name for sendHandRaiseState, as is updateHandRaiseStatus.
     */
    fun updateHandRaiseState(state: HandRaiseState) = sendHandRaiseState(state)

    /** A student takes the role the tutor asked them to take (an accepted hand raise). */
    fun acceptRoleChange(request: HMSRoleChangeRequest) {
        HmsSdkHolder.sdk?.acceptChangeRole(request, ignoreResult)
    }

    /**
     * Initialised with the view model, before any method can run, so acceptRoleChange always finds
     * it; results of the role change are dropped.
     */
    private val ignoreResult = object : HMSActionResultListener {
        override fun onSuccess() {}
        override fun onError(error: HMSException) {}
    }

    fun updateHandRaiseStatus(state: HandRaiseState) = sendHandRaiseState(state)

    fun setHandRaised(value: Boolean) {
        // Sets the flag and posts it, without touching the hand-raise state LiveData.
        handRaised = value
        handRaiseLive.value = value
    }

    fun isHandRaised(): Boolean = handRaised

    fun getHandRaiseLiveData(): LiveData<Boolean?> = handRaiseLive

    /**
     * Reads the set from the last sendHandRaiseState answer; it is empty before one.
     */
    fun hasUserRaisedHand(userId: String): Boolean = raisedHands.contains(userId)

    /**
     * Reads the posted state, so a null state counts as not active.
     */
    fun isHandRaiseActive(): Boolean = handRaise.value == HandRaiseState.HR_REQ || handRaise.value == HandRaiseState.HR_ACC

    fun isHandRaiseAllowed(): Boolean = allowHandraise

    /**
     * Both the local switch and the session's hr setting must be on.
     */
    fun isHandRaiseEnabled(): Boolean = handRaiseEnabled && sessionSettings.hr

    fun isHandRaiseButtonShown(): Boolean = showHandRaise

    fun isHandRaiseHidden(): Boolean = !handRaiseVisible

    fun isHandRaiseSoundEnabled(): Boolean = true

    fun setAllowHandraise(value: Boolean) {
        allowHandraise = value
    }

    fun setHandRaiseEnabled(value: Boolean) {
        handRaiseEnabled = value
    }

    fun setHandRaiseVisible(value: Boolean) {
        handRaiseVisible = value
    }

    fun setShowHandRaise(value: Boolean) {
        showHandRaise = value
    }

    fun setHandRaiseSent(value: Boolean) {
        handRaiseSent = value
    }

    fun setHandRaiseAccepted(value: Boolean) {
        handRaiseAccepted = value
    }

    fun setHandRaiseResetPending(value: Boolean) {
        handRaiseResetPending = value
    }

    fun setInHandRaiseSession(value: Boolean) {
        inHandRaiseSession = value
    }

    /**
     * Only a null value acts: it clears handRaiseResetPending, and any other value is ignored.
     */
    fun setPendingHandRaise(value: Any?) {
        if (value == null) handRaiseResetPending = false
    }

    /** The tutor accepts [participant]'s raised hand: the student's peer is asked into the "studenthandraise" role. */
    fun acceptHandRaise(participant: RoomParticipants) {
        // Without a peer, or without the studenthandraise role in the SDK, nothing is sent.
        val peer = participant.hmsPeer ?: return
        val role = getHmsRole() ?: return
        // With force false the student gets a role change request instead of being moved at once;
        // acceptRoleChange is the answer to it.
        HmsSdkHolder.sdk?.changeRoleOfPeer(peer, role, false, object : HMSActionResultListener {
            override fun onSuccess() {
                // The participant's status is set only after the SDK reports success, then the
                // list is re-posted.
                participant.studentMetaData?.handraiseStatus = HandRaiseState.HR_ACC.name
                updateParticipant(participant)
            }
            override fun onError(error: HMSException) = toastMessage.postValue(error.message)
        })
    }

    /** The tutor rejects [participant]'s raised hand: the student is told (HR_REQ_REJ with the student's user id). */
    fun rejectHandRaise(participant: RoomParticipants) {
        // The message carries the student's unique id under the HR_REQ_REJ type; the participant's
        // status changes only when sending succeeds.
        HmsSdkHolder.sdk?.sendBroadcastMessage(Gson().toJson(HandRaiseMessage(participant.uniqueID)), "HR_REQ_REJ",
            object : HMSMessageResultListener {
                override fun onSuccess(hmsMessage: HMSMessage) {
                    participant.studentMetaData?.handraiseStatus = HandRaiseState.HR_REQ_REJ.name
                    updateParticipant(participant)
                }
                override fun onError(error: HMSException) = toastMessage.postValue(error.message)
            })
    }

    // Chat

    fun addChatMessage(message: SendNewMessage) {
        // Adds to the working list and posts a copy of the whole list.
        chatMessages.add(message)
        // postValue lets the SDK's message callbacks, which may run off the main thread, add
        // messages.
        chatMessagesLive.postValue(chatMessages.toList())
    }

    /** The class's chat messages, received and sent. */
    fun chatMessagesData(): LiveData<List<SendNewMessage>> = chatMessagesLive

    /** Sends [text] to the room as a CHAT broadcast (as the other members read it); once sent it is one of the messages. */
    fun sendChatMessage(text: String) {
        // The sender's name, id and image come from the current user, so a message reads the same
        // on every member's screen.
        val user = dataManager.getCurrentUser()
        val message = SendNewMessage(SendNewMessage.User(user.name, user.id, user.imageUrl), text)
        HmsSdkHolder.sdk?.sendBroadcastMessage(Gson().toJson(message), "CHAT", object : HMSMessageResultListener {
            // A message is added locally only once the SDK reports it sent; a failed send shows as
            // a toast instead.
            override fun onSuccess(hmsMessage: HMSMessage) = addChatMessage(message)
            override fun onError(error: HMSException) = toastMessage.postValue(error.message)
        })
    }

    /** Whether chat is on, as the session store's "chat" key or the tutor's metadata last set it. */
    fun isChatEnabled(): Boolean = getAmsUserMetaData().chat

    fun setChatEnabled(value: Boolean) {
        // Builds a copy of sessionSettings with the chat value replaced and posts it as a change;
        // sessionSettings itself is not changed.
        sessionSettings.let { metaDataChanges.value = HMSMetaDataValues(it.blocked, it.mic, it.cam, it.hr, value, it.noChats) }
        // The value set on the line above is read back at once, as setValue stores it
        // synchronously; it is then posted as the applied metadata too.
        storeMetaData(metaDataChanges.value!!)
    }

    /**
     * Public chat needs chat on, noChats off and no private-chat session; getSessionSettings also
     * refreshes the media state's pc on the way.
     */
    fun isPublicChatEnabled(): Boolean = sessionSettings.chat && !sessionSettings.noChats && !getSessionSettings().pc

    fun setNoChats(noChats: Boolean) {
        this.noChats = noChats
    }

    fun setPinnedChat(data: PinnedChatData) {
        pinnedChat = data
        // An empty pin (none yet, or a cleared one) is no pin to confirm.
        chatAction = if (data.message.isEmpty()) -1 else 0
    }

    /**
     * Compares the blocked status before and after the new list, so blockStatusChanged is raised
     * only by a real flip.
     */
    fun setBlockedUsers(users: ArrayList<*>) {
        val wasBlocked = isUserBlocked()
        blockedUsers = users
        chatAction = 1
        if (wasBlocked != isUserBlocked()) blockStatusChanged = true
    }

    /**
     * Compares string forms, so a numeric id and the same id as a string match; an empty list
     * gives false.
     */
    fun isUserBlocked(): Boolean = blockedUsers.any { it.toString() == dataManager.getUserId().toString() }

    fun getBlockedUserName(): String? = userName

    fun isBlockStatusChanged(): Boolean = blockStatusChanged

    fun setBlockStatusChanged(value: Boolean) {
        blockStatusChanged = value
    }

    fun getChatAction(): Int = chatAction

    fun blockMessageData(): LiveData<String?> = blockMessage

    fun toastMessageData(): LiveData<String?> = toastMessage

    /**
     * The emoji bar follows the chat setting held in sessionSettings, not the last applied
     * metadata.
     */
    fun isEmojiBarEnabled(): Boolean = sessionSettings.chat

    // Session settings and metadata (the session store and the server's metadata)

    fun setSessionStore(store: HmsSessionStore) {
        // A new store counts as not subscribed until isStoreSubscribed is asked.
        sessionStore = store
        storeSubscribed = false
    }

    fun getSessionStore(): HmsSessionStore? = sessionStore

    /**
     * Returns the flag and then sets it, so the first call after setSessionStore gives false and
     * each later one true, letting the caller subscribe once per store.
     */
    fun isStoreSubscribed(): Boolean = storeSubscribed.also { storeSubscribed = true }

    /** Writes the session's settings into a new room's session store; the tutor's, as a student's join must not reset them. */
    fun setupNewSessionStore() {
        // Nothing is written without a store or for a non-tutor user.
        val store = sessionStore?.takeIf { dataManagerIsTutor() } ?: return
        val done = object : HMSActionResultListener {
            override fun onSuccess() {}
            override fun onError(error: HMSException) {}
        }
        // Each setting goes under its own key; write failures are ignored.
        store.set(sessionSettings.mic, "mic", done)
        store.set(sessionSettings.cam, "cam", done)
        store.set(sessionSettings.hr, "hr", done)
        store.set(sessionSettings.chat, "chat", done)
    }

    fun setSessionMetaData(values: HMSMetaDataValues?) {
        // A null value leaves everything as it was.
        values ?: return
        // Only mic, cam, hr and chat are copied into sessionSettings; the whole object is still
        // posted, so observers also see its other fields.
        sessionSettings.mic = values.mic
        sessionSettings.cam = values.cam
        sessionSettings.hr = values.hr
        sessionSettings.chat = values.chat
        metaDataLive.value = values
        sessionMetaDataAvailable = true
    }

    fun setInitialSessionMetaData(values: HMSMetaDataValues?) = setSessionMetaData(values)

    fun setSessionMetaDataAvailable(value: Boolean) {
        sessionMetaDataAvailable = value
    }

    /**
     * Posts without copying into sessionSettings, so getAmsUserMetaData reflects it while the
     * session settings do not.
     */
    fun storeMetaData(values: HMSMetaDataValues) {
        metaDataLive.value = values
    }

    /**
     * Posts a change without applying it anywhere.
     */
    fun updateMetaData(values: HMSMetaDataValues) {
        metaDataChanges.value = values
    }

    fun metaData(): LiveData<HMSMetaDataValues?> = metaDataLive

    fun getMetaDataLiveData(): LiveData<HMSMetaDataValues> = metaDataChanges

    /** Sets a session setting ("chat", "hr") in the room's session store, from which every member applies it. */
    fun changeSessionSetting(key: String, value: Boolean) {
        // Without a store nothing is sent, and no message is shown.
        sessionStore?.set(value, key, object : HMSActionResultListener {
            override fun onSuccess() {}
            override fun onError(error: HMSException) {
                toastMessage.postValue(error.message)
            }
        })
    }

    fun getMetaDataChangesLiveData(): LiveData<HMSMetaDataValues> = metaDataChanges

    /**
     * The last applied metadata wins; before any, the session settings stand in.
     */
    fun getAmsUserMetaData(): HMSMetaDataValues = metaDataLive.value ?: sessionSettings

    fun getSettingsState(): SettingsState = SettingsState()

    // Local media

    fun getMediaState(): MediaState = localMedia

    fun getLocalMediaState(): MediaState = localMedia

    fun getLocalPeerMedia(): MediaState = localMedia

    fun getLocalPeerState(): MediaState = localMedia

    fun getAvSettings(): MediaState = localMedia

    fun getMetaDataValues(): MediaState = localMedia

    fun getSessionMeta(): MediaState = localMedia

    /**
     * Refreshes pc from the two private-chat flags on every call; as it changes the shared holder,
     * every other media getter sees the new pc too.
     */
    fun getSessionSettings(): MediaState = localMedia.also { it.pc = pcSession || peerPcSession }

    /**
     * Records the mic state and posts it; the SDK's audio is left alone.
     */
    fun setMicEnabled(value: Boolean) {
        localMedia.mic = value
        micState.value = value
    }

    fun setMicEnabledState(value: Boolean) = setMicEnabled(value)

    fun updateMic(on: Boolean) = setMicEnabled(on)

    /**
     * The only mic setter that also switches the SDK's audio; the others only record and post the
     * state.
     */
    fun updateMicState(on: Boolean) {
        setMicEnabled(on)
        HmsSdkHolder.setAudioState(on)
    }

    fun isMicEnabled(): Boolean = localMedia.mic

    fun isAudioOn(): Boolean = localMedia.mic

    /**
     * The session's mic setting, not the local one: isMicLocked is its negation.
     */
    fun isMicAllowedNow(): Boolean = sessionSettings.mic

    fun isMicLocked(): Boolean = !sessionSettings.mic

    fun getMicStateLiveData(): LiveData<Boolean?> = micState

    fun setCamEnabled(value: Boolean) {
        localMedia.cam = value
        cameraState.value = value
    }

    fun setCameraEnabled(value: Boolean) = setCamEnabled(value)

    fun updateCam(on: Boolean) = setCamEnabled(on)

    fun updateCamera(on: Boolean) = setCamEnabled(on)

    /**
     * The only camera setter that also switches the SDK's video; the others only record and post
     * the state.
     */
    fun updateCamState(on: Boolean) {
        setCamEnabled(on)
        HmsSdkHolder.setVideoState(on)
    }

    fun cameraStateData(): LiveData<Boolean> = cameraState

    fun speakerStateData(): LiveData<Boolean> = speakerState

    /**
     * Re-posts the held mic and camera state, so a new observer gets the current values.
     */
    fun refreshMediaState() {
        micState.value = localMedia.mic
        cameraState.value = localMedia.cam
    }

    /**
     * Media may be toggled once the room is joined or the session started.
     */
    fun canToggleMedia(): Boolean = sessionJoined || sessionStarted

    /**
     * True while the SDK has a room, i.e. audio status can go to it.
     */
    fun canSendAudioStatus(): Boolean = HmsSdkHolder.sdk?.room != null

    fun shouldKeepMediaOnStop(): Boolean = webRtcStarted

    fun getCameraFacing(): Int = cameraFacing

    fun getVolume(): Double = volume

    fun setVolume(volume: Double) {
        this.volume = volume
    }

    fun setLocalVideoTrack(track: HMSVideoTrack?) {
        localVideoTrack = track
    }

    fun getLocalVideoTrack(): HMSVideoTrack? = localVideoTrack

    fun setRemoteVideoTrack(track: HMSVideoTrack?) {
        remoteVideoTrack = track
    }

    fun getRemoteVideoTrack(): HMSVideoTrack? = remoteVideoTrack

    /** The tutor's audio track, once a tutor is in the room. */
    fun getHostTrack(): HMSTrack? = HmsSdkHolder.sdk?.peers?.firstOrNull { it.hmsRole.name == "tutor" }?.audioTrack

    /**
     * The first peer in the tutor role; a missing audio track counts as off, and the audio
     * LiveData holds only the value at this call, not later mutes.
     */
    fun getHostPeer(): HostPeer? = HmsSdkHolder.sdk?.peers?.firstOrNull { it.hmsRole.name == "tutor" }?.let { peer ->
        val audioOn = peer.audioTrack?.isMute == false
        HostPeer(peer.isLocal, audioOn, MutableLiveData(audioOn))
    }

    /**
     * The role a raised hand is moved into; null without an SDK or when the room has no such role.
     */
    fun getHmsRole(): HMSRole? = HmsSdkHolder.sdk?.getRoles()?.firstOrNull { it.name == "studenthandraise" }

    fun getStudentRole(): HMSRole? = HmsSdkHolder.sdk?.getRoles()?.firstOrNull { it.name == "student" }

    fun getHlsConfig(): HMSHLSConfig = hlsConfig

    fun setHlsConfig(config: HMSHLSConfig) {
        hlsConfig = config
    }

    // The session's identity and flags

    fun setSessionId(id: String) {
        // A non-numeric id is ignored, keeping the held one.
        id.toIntOrNull()?.let { sessionId = it }
    }

    fun getSessionId(): Int = sessionId

    /**
     * Empty without a token.
     */
    fun getRoomId(): String = token?.substringBefore(':') ?: ""

    fun setHmsToken(token: String?) {
        this.token = token
    }

    fun setToken(token: String?) {
        this.token = token
    }

    fun getMeetingUrl(): String = meetingUrl

    fun setMeetingUrl(url: String) {
        meetingUrl = url
    }

    fun setStreamKey(key: String?) {
        streamKey = key
    }

    fun getSessionTitle(): String? = sessionTitle

    fun setSessionTitle(title: String?) {
        sessionTitle = title
    }

    fun setSessionType(type: Int?) {
        sessionType = type
    }

    fun getSessionMode(): Int = sessionMode

    fun setSessionMode(mode: Int) {
        sessionMode = mode
    }

    fun getAgoraType(): Int? = agoraType

    fun setAgoraType(type: Int?) {
        agoraType = type
    }

    fun setNewServicesEnabled(enabled: Boolean) {
        newServicesEnabled = enabled
    }

    fun setUserName(name: String) {
        userName = name
    }

    /**
     * The data manager's id in string form, as isUserBlocked compares ids.
     */
    fun getUserId(): String = dataManager.getUserId().toString()

    fun getLoggedInUser(): UserBaseModel = dataManager.getCurrentUser()

    fun getOrganizationDetails(): OrganizationDetails? = dataManager.getOrganizationDetails()

    /**
     * True only when the SDK has a peer with this user id in the tutor role; false without an SDK.
     */
    fun isHostUser(userId: String): Boolean = HmsSdkHolder.sdk?.peers?.any { it.customerUserID == userId && it.hmsRole.name == "tutor" } == true

    fun setParticipantRole(role: Int) {
        participantRole = role
    }

    fun setHybridSession(value: Boolean) {
        hybridSession = value
    }

    fun isHybrid(): Boolean = hybridSession

    fun setPcSession(value: Boolean) {
        pcSession = value
    }

    fun setPeerPcSession(value: Boolean) {
        peerPcSession = value
    }

    /**
     * Either the session's own flag or the peer's makes it private-chat.
     */
    fun isPcSession(): Boolean = pcSession || peerPcSession

    fun setZeroLag(value: Boolean) {
        zeroLag = value
    }

    fun isZeroLag(): Boolean = zeroLag

    fun setEchoCancellation(value: Boolean) {
        echoCancellation = value
    }

    fun isEchoCancellationEnabled(): Boolean = echoCancellation

    fun setDoubleStudentCount(value: Boolean) {
        doubleStudentCount = value
    }

    fun setHideStudentCount(value: Boolean) {
        hideStudentCount = value
    }

    fun shouldHideCount(): Boolean = hideStudentCount

    fun shouldShowParticipantCount(): Boolean = !hideStudentCount

    fun setSeekbar(enabled: Boolean) {
        seekbar = enabled
    }

    fun setSeekbarEnabled(enabled: Boolean) = setSeekbar(enabled)

    fun isSeekForwardAllowed(): Boolean = seekbar

    fun setScreenMirroringMode(mode: Int) {
        screenMirroringMode = mode
    }

    fun setRejoinDelay(delay: Int) {
        rejoinDelay = delay
    }

    fun setLocalLogEnabled(enabled: Boolean) {
        localLogEnabled = enabled
    }

    fun isHmsSession(): Boolean = dataManager.isHmsEnabled()

    /**
     * Unlike isHlsMode, this ignores whether the student is in WebRTC.
     */
    fun isHlsSession(): Boolean = !dataManagerIsTutor()

    fun isHlsMode(): Boolean = !studentInWebRtc && !dataManagerIsTutor()

    fun isStreamMode(): Boolean = streamStarted

    fun isWebRtcSession(): Boolean = studentInWebRtc

    fun isWebRtcMode(): Boolean = studentInWebRtc

    fun isRtcSession(): Boolean = studentInWebRtc || pcSession

    /**
     * Same condition as isHlsMode: a non-tutor not in WebRTC.
     */
    fun isExoPlayerSession(): Boolean = !dataManagerIsTutor() && !studentInWebRtc

    fun isEntitySession(): Boolean = newServicesEnabled

    fun isCourseLive(): Boolean = false

    fun isLiveSession(): Boolean = true

    fun isBroadcast(): Boolean = false

    fun isBroadcastMode(): Boolean = false

    fun isWebinarMode(): Boolean = false

    fun isAudioOnlyClass(): Boolean = false

    fun isAudioOnlyMode(): Boolean = false

    fun isAiSessionActive(): Boolean = false

    fun isPaymentEnabled(): Boolean = false

    fun isWhiteBoardShared(): Boolean = false

    fun isScreenShared(): Boolean = false

    fun isScreenShareOn(): Boolean = false

    /**
     * Follows the held HLS config: set once setHlsConfig gives one with a recording config.
     */
    fun isRecordingOn(): Boolean = hlsConfig.hlsRecordingConfig != null

    fun isRecordingEnabled(): Boolean = isRecordingOn()

    fun getRecordingStatus(): String = if (isRecordingOn()) "recording" else "not recording"

    fun isTimerEnabled(): Boolean = true

    fun isTimerHidden(): Boolean = false

    /**
     * Runs from a start until an end.
     */
    fun isTimerRunning(): Boolean = sessionStarted && !sessionEnded

    /**
     * The watermark shows for every user but a tutor.
     */
    fun isWatermarkTextEnabled(): Boolean = !dataManagerIsTutor()

    fun getSvpSessionData(): String? = streamKey

    /**
     * Null until a title is known; the details then carry the title and the organisation's app
     * icon.
     */
    fun getLiveCourseDetails(): LiveCourseDetails? =
        sessionTitle?.let { LiveCourseDetails(LiveCourseDetails.Details(it, null, getOrganizationDetails()?.appIconUrl)) }

    // What happens in the class

    fun setSessionStarted(value: Boolean) {
        sessionStarted = value
    }

    fun isSessionStarted(): Boolean = sessionStarted

    fun isClassStarted(): Boolean = sessionStarted

    /**
     * Live from a start until an end; the three names below return the same.
     */
    fun isSessionLive(): Boolean = sessionStarted && !sessionEnded

    fun isLive(): Boolean = isSessionLive()

    fun isSessionActive(): Boolean = isSessionLive()

    fun isGoingLive(): Boolean = joinInProgress

    fun setSessionEnded(value: Boolean) {
        sessionEnded = value
    }

    fun isSessionEnded(): Boolean = sessionEnded

    fun isSessionClosed(): Boolean = sessionEnded

    fun setSessionJoined(value: Boolean) {
        sessionJoined = value
    }

    /**
     * Reads the SDK's room each time, so it follows leaving and rejoining without any flag here.
     */
    fun isRoomJoined(): Boolean = HmsSdkHolder.sdk?.room != null

    fun isAlreadyConnected(): Boolean = isRoomJoined()

    fun isInCall(): Boolean = isRoomJoined()

    /**
     * Joined once but with no room now in the SDK.
     */
    fun hasLeftRoom(): Boolean = sessionJoined && !isRoomJoined()

    /**
     * Any peer in the tutor role counts; false without an SDK.
     */
    fun isTutorOnline(): Boolean = HmsSdkHolder.sdk?.peers?.any { it.hmsRole.name == "tutor" } == true

    fun setSessionPaused(value: Boolean) {
        sessionPaused = value
    }

    fun setStreamStarted(value: Boolean) {
        streamStarted = value
    }

    fun setStreamActive(value: Boolean) {
        streamActive = value
    }

    fun setPlayerActive(value: Boolean) {
        playerActive = value
    }

    fun isHlsPlaying(): Boolean = playerActive

    fun setRenderingActive(value: Boolean) {
        renderingActive = value
    }

    fun setWebRtcStarted(value: Boolean) {
        webRtcStarted = value
    }

    fun isWebRtcStarted(): Boolean = webRtcStarted

    fun setStudentInWebRtc(value: Boolean) {
        studentInWebRtc = value
    }

    fun isStudentInWebRtc(): Boolean = studentInWebRtc

    /**
     * WebRTC has started but nothing is rendering yet.
     */
    fun shouldRefreshVideo(): Boolean = webRtcStarted && !renderingActive

    fun setReconnecting(value: Boolean) {
        reconnecting = value
    }

    fun isRepublishing(): Boolean = reconnecting

    /**
     * With MAX_RETRIES of 3, a retry count of 2 still allows a reconnect and 3 does not; an ended
     * session never does.
     */
    fun isReconnectable(): Boolean = !sessionEnded && liveRetryCount < MAX_RETRIES

    /**
     * Rejoin only while reconnecting is allowed and the SDK holds no room.
     */
    fun shouldRejoin(): Boolean = isReconnectable() && !isRoomJoined()

    fun setDestroyed(value: Boolean) {
        destroyed = value
    }

    fun isInForeground(): Boolean = !destroyed

    fun setLoading(value: Boolean) {
        loading = value
    }

    fun setJoinInProgress(value: Boolean) {
        joinInProgress = value
    }

    fun isJoinDeferred(): Boolean = joinInProgress

    fun setAutoJoinStarted(value: Boolean) {
        autoJoinStarted = value
    }

    /**
     * Pending until setAutoJoinStarted(true).
     */
    fun isAutoJoinPending(): Boolean = !autoJoinStarted

    fun isAutoJoinCompleted(): Boolean = autoJoinStarted && !joinInProgress

    /**
     * Reads the subscription flag without setting it, unlike isStoreSubscribed.
     */
    fun isObserving(): Boolean = storeSubscribed

    fun isBatchEventEmitted(): Boolean = sessionJoined

    fun updateLiveRetryCount(count: Int) {
        liveRetryCount = count
    }

    /**
     * Nullable only in its type; the count itself is never null.
     */
    fun getLiveRetryCount(): Int? = liveRetryCount

    fun getLiveStatusLiveData(): LiveData<Boolean?> = liveStatus

    /**
     * The go-live tag is for students only; tutors see the plain live tag.
     */
    fun shouldShowGoLiveTag(): Boolean = isSessionLive() && !dataManagerIsTutor()

    fun isLiveTagVisible(): Boolean = isSessionLive()

    /**
     * Controls hide only for a student in WebRTC.
     */
    fun shouldHideControls(): Boolean = dataManagerIsTutor().not() && studentInWebRtc

    fun getStateHolder(): StateHolder? = stateHolder

    fun refreshStatusData(): LiveData<Boolean> = refreshStatus

    // Connectivity

    fun getConnectionState(): ConnectionState? = connectionState

    fun getInternetConnectionState(): ConnectionState? = connectionState

    fun getNetworkMonitor(): NetworkMonitor? = networkMonitor

    fun getNetworkHelper(): NetworkHelper? = NetworkHelper()

    fun getInternetFlowLiveData(): LiveData<Boolean?> = internetFlow

    /**
     * Updates the flag, the state's LiveData and the flow LiveData together, so each reader sees
     * the same value.
     */
    fun setInternetAvailable(value: Boolean) {
        connectionState.isConnected = value
        connectionState.internetAvailable.value = value
        internetFlow.value = value
    }

    fun setNoInternetState(value: Boolean) {
        noInternet = value
    }

    fun setConnectivityChanged(value: Boolean) {
        // Posts to the LiveData the network monitor wraps, so its observers get the change.
        connectionState.networkAvailable.value = value
    }

    fun setInternetCheckStarted(value: Boolean) {
        internetCheckStarted = value
    }

    /**
     * True once a check has started; isMonitoringStopped is its negation.
     */
    fun shouldSkipInternetCheck(): Boolean = internetCheckStarted

    fun isMonitoringStopped(): Boolean = !internetCheckStarted

    fun getLastCheckedTime(): Int = lastCheckedTime

    fun setLastCheckedTime(seconds: Int) {
        lastCheckedTime = seconds
    }

    // Participants and panels

    fun setParticipantCount(count: Int) {
        // Posts the raw count; formatCount applies doubling and offsets when showing it.
        participantCount.value = count
    }

    fun getParticipantCount(): LiveData<Int> = participantCount

    fun participantCountData(): LiveData<Int> = participantCount

    fun participantsData(): LiveData<List<RoomParticipants>?> = participants

    fun updateParticipant(participant: RoomParticipants) {
        // The argument is not read; a fresh copy of SessionManager's whole participant list is
        // posted, with postValue so SDK callbacks may call it.
        participants.postValue(SessionManager.getInstance().participants.toList())
    }

    /**
     * Doubles when set, subtracts the offset and floors at 0: count 5 with offset 1 gives 9
     * doubled and 4 plain, and offset 7 on 5 plain gives 0.
     */
    fun formatCount(count: Int, offset: Int): String = (if (doubleStudentCount) count * 2 else count).minus(offset).coerceAtLeast(0).toString()

    /**
     * Count without offset, then the raised hands in brackets: 12 students and 3 hands give "12
     * (3)" plain, or "24 (3)" doubled.
     */
    fun formatParticipantCount(count: Int, raisedHandCount: Int): String = "${formatCount(count, 0)} ($raisedHandCount)"

    fun setSidePanelVisible(value: Boolean) {
        sidePanelVisible.value = value
    }

    fun getSidePanelVisible(): LiveData<Boolean> = sidePanelVisible

    fun setSideMenuVisibility(value: Boolean) {
        sideMenuVisible = value
    }

    fun setActiveFragmentTag(tag: String) {
        activeFragmentTag = tag
    }

    fun setPortraitMode(value: Boolean) {
        portraitMode = value
    }

    fun getScalingType(): String = scalingType

    fun setScalingType(name: String) {
        scalingType = name
    }

    fun setScalingTypeName(name: String) = setScalingType(name)

    /** The video qualities the player's tracks offer: one per video track, as the override that selects it. */
    fun setVideoQualities(selector: DefaultTrackSelector) {
        // Only renderers of video type; every track of every group gives one override, e.g. one
        // group of three tracks gives three entries, and no mapped info gives an empty list.
        videoQualities = selector.currentMappedTrackInfo?.let { info ->
            (0 until info.rendererCount).filter { info.getRendererType(it) == C.TRACK_TYPE_VIDEO }
                .flatMap { r -> (0 until info.getTrackGroups(r).length).map { info.getTrackGroups(r)[it] } }
                .flatMap { group -> (0 until group.length).map { TrackSelectionOverride(group, it) } }
        } ?: emptyList()
    }

    fun getVideoQualities(): List<Any> = videoQualities

    fun getTrackList(): MutableList<Any> = trackList

    /**
     * Replaces the held list with the caller's one, without copying.
     */
    fun setQualityList(list: ArrayList<Any>) {
        qualityList = list
    }

    fun courseDetailsData(): LiveData<Any?> = MutableLiveData()

    fun courseListData(): LiveData<Any?> = MutableLiveData()

    fun peerCallStateData(): LiveData<Any?> = MutableLiveData()

    fun viewStateData(): LiveData<Any?> = MutableLiveData()

    /**
     * Now in epoch ms plus the existing session's expected duration, added as is; with no answer
     * or duration, just now.
     */
    suspend fun endTimeMillis(): Long = System.currentTimeMillis() + (existingSession.value?.existingData?.expectedDuration ?: 0L)

    // Statistics

    private fun sendStats(kind: String, values: JsonObject) {
        // Adds the kind to the caller's values object itself before sending it for the held
        // session id.
        values.addProperty("kind", kind)
        // Both the answer and any error are dropped, so a failed report changes nothing.
        call(dataManager.sendLiveStats(sessionId, values), {}) {}
    }

    fun updateLocalAudioStats(stats: HMSLocalAudioStats) {
        localAudioStats = stats
        // Only the bitrate goes to the server; the whole stats object is kept for the stats
        // dialog.
        sendStats("localAudio", JsonObject().apply { addProperty("bitrate", stats.bitrate) })
    }

    fun updateLocalVideoStats(stats: HMSLocalVideoStats) {
        localVideoStats = stats
        sendStats("localVideo", JsonObject().apply { addProperty("bitrate", stats.bitrate) })
    }

    fun updateRtcStats(stats: HMSRTCStatsReport) {
        rtcStats = stats
        // The RTC report sends its lost packets under kind rtc.
        sendStats("rtc", JsonObject().apply { addProperty("packetsLost", stats.packetsLost) })
    }

    fun updateRemoteAudioStats(stats: HMSRemoteAudioStats) {
        remoteAudioStats = stats
        sendStats("remoteAudio", JsonObject().apply { addProperty("bitrate", stats.bitrate) })
    }

    fun updateRemoteVideoStats(stats: HMSRemoteVideoStats) {
        remoteVideoStats = stats
        sendStats("remoteVideo", JsonObject().apply { addProperty("bitrate", stats.bitrate) })
    }

    /** The statistics recorded last, as the stats-for-nerds dialog shows them; null where none came yet. */
    class RecordedStats(
        val localAudio: HMSLocalAudioStats?, val localVideo: HMSLocalVideoStats?, val remoteAudio: HMSRemoteAudioStats?,
        val remoteVideo: HMSRemoteVideoStats?, val rtc: HMSRTCStatsReport?, val player: PlayerStatsModel?
    )

    /**
     * A new snapshot each call; kinds with no update yet are null.
     */
    fun getRecordedStats() = RecordedStats(localAudioStats, localVideoStats, remoteAudioStats, remoteVideoStats, rtcStats, playerStats)

    fun updatePlayerStats(stats: PlayerStatsModel) {
        playerStats = stats
        /**
         * Stores the player's stats, then reports its buffered duration and distance from live.
         */
        sendStats("player", JsonObject().apply {
            addProperty("bufferedDuration", stats.bufferedDuration)
            addProperty("distanceFromLive", stats.distanceFromLive)
        })
    }

    fun logEvent(context: Context, name: String, args: Bundle) {
        // Each key of the Bundle becomes a map entry with its value, which may be null.
        analytics.Analytics.logEvent(name, HashMap(args.keySet().associateWith { args.get(it) }), context)
    }

    override fun onCleared() {
        // Disposes every running call, so no answer reaches a LiveData after the screen is gone.
        disposables.clear()
    }

    companion object {
        /**
         * The retry count at which isReconnectable turns false.
         */
        private const val MAX_RETRIES = 3
    }
}
