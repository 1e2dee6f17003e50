/*
 * Wraps the activity_live_session tree. The constructor first resolves every top-level view by id,
 * then builds one nested binding per included layout, and each nested binding searches only its
 * own include's subtree. Field initialisers run in declaration order and every lookup uses !!, so
 * an absent id or a mismatched widget class aborts construction before the binding exists. Nested
 * classes that hold only root still need their include id to resolve. inflate is the sole entry
 * point: it builds a parentless tree and passes it to the private constructor, and a model and
 * lifecycle owner can be attached afterwards.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TimeBar
import co.valmera.app.R
import org.webrtc.SurfaceViewRenderer

/** View binding of activity_live_session (written by hand); the includes are its nested classes. */
class LiveSessionBinding private constructor(val root: View) {

    /**
     * Typed only as View, so any widget class under this id satisfies the assignment. The typed
     * fields below instead fail with a cast exception if the found view's class does not match.
     */
    val clParent: View = root.findViewById(R.id.clParent)!!
    val parentLayout: View = root.findViewById(R.id.parentLayout)!!
    val sideContainer: View = root.findViewById(R.id.sideContainer)!!
    val sidePanel: View = root.findViewById(R.id.sidePanel)!!
    val videoContainer: View = root.findViewById(R.id.videoContainer)!!
    val flExoPlayer: View = root.findViewById(R.id.flExoPlayer)!!
    val videoView: View = root.findViewById(R.id.videoView)!!
    val secondaryContainer: View = root.findViewById(R.id.secondaryContainer)!!
    /**
     * PlayerView is the media3 UI class, and the view under playerView must be one or construction
     * fails.
     */
    val playerView: PlayerView = root.findViewById(R.id.playerView)!!
    /**
     * Four separate ids are bound to WebRTC SurfaceViewRenderer fields, and each resolved view
     * must be that class. Looking them up here does not initialise them; SurfaceViewRenderer needs
     * its own init call with an EGL context before it can render.
     */
    val surfaceView: SurfaceViewRenderer = root.findViewById(R.id.surfaceView)!!
    val surfaceViewRenderer: SurfaceViewRenderer = root.findViewById(R.id.surfaceViewRenderer)!!
    val webRtcRenderer: SurfaceViewRenderer = root.findViewById(R.id.webRtcRenderer)!!
    val localVideoRenderer: SurfaceViewRenderer = root.findViewById(R.id.localVideoRenderer)!!
    val statusText: TextView = root.findViewById(R.id.statusText)!!
    val tvPausedMessage: TextView = root.findViewById(R.id.tvPausedMessage)!!
    val tvUnreadCount: TextView = root.findViewById(R.id.tvUnreadCount)!!
    val tvToastMessage: TextView = root.findViewById(R.id.tvToastMessage)!!
    val tvWatermarkName: TextView = root.findViewById(R.id.tvWatermarkName)!!
    val tvWatermarkContact: TextView = root.findViewById(R.id.tvWatermarkContact)!!
    val rejoinText: TextView = root.findViewById(R.id.rejoinText)!!
    /**
     * The lookup from root also descends into included layouts, and findViewById returns the first
     * match of its depth-first search. If ivHandRaise exists only inside playerControls or
     * layoutToolbar, this field holds whichever of those the search meets first, which may be the
     * same view as a nested field.
     */
    val ivHandRaise: ImageView = root.findViewById(R.id.ivHandRaise)!!
    val ivRaisedHand: ImageView = root.findViewById(R.id.ivRaisedHand)!!
    val ivToastIcon: ImageView = root.findViewById(R.id.ivToastIcon)!!
    val ivWatermark: ImageView = root.findViewById(R.id.ivWatermark)!!
    val ctaLayout: View = root.findViewById(R.id.ctaLayout)!!
    val rlSession: View = root.findViewById(R.id.rlSession)!!
    val statusLayout: View = root.findViewById(R.id.statusLayout)!!
    val statusIcon: View = root.findViewById(R.id.statusIcon)!!
    val ivStatusIcon: View = root.findViewById(R.id.ivStatusIcon)!!
    val tvStatus: View = root.findViewById(R.id.tvStatus)!!
    val tvStreamStatus: View = root.findViewById(R.id.tvStreamStatus)!!
    val ivStreamStatus: View = root.findViewById(R.id.ivStreamStatus)!!
    val layoutStatus: View = root.findViewById(R.id.layoutStatus)!!
    val overlayLayout: View = root.findViewById(R.id.overlayLayout)!!
    val tvSessionStatus: View = root.findViewById(R.id.tvSessionStatus)!!
    val tvWaitingHint: View = root.findViewById(R.id.tvWaitingHint)!!
    val tvReconnecting: View = root.findViewById(R.id.tvReconnecting)!!
    val raiseHandLayout: View = root.findViewById(R.id.raiseHandLayout)!!
    val ivMuteMic: View = root.findViewById(R.id.ivMuteMic)!!
    val ivMuteCamera: View = root.findViewById(R.id.ivMuteCamera)!!
    val micToggle: View = root.findViewById(R.id.micToggle)!!
    val ivVideoOff: View = root.findViewById(R.id.ivVideoOff)!!
    val ivAudioOnly: View = root.findViewById(R.id.ivAudioOnly)!!
    val ivRoomIcon: View = root.findViewById(R.id.ivRoomIcon)!!
    /**
     * ivRaiseHand is also an id inside LayoutControls, and the same first-match rule decides which
     * view this root-level field receives.
     */
    val ivRaiseHand: View = root.findViewById(R.id.ivRaiseHand)!!
    val handRaiseIcon: View = root.findViewById(R.id.handRaiseIcon)!!
    val handRaiseLabel: View = root.findViewById(R.id.handRaiseLabel)!!
    val tvHandRaiseLabel: View = root.findViewById(R.id.tvHandRaiseLabel)!!
    val tvHandRaiseCount: View = root.findViewById(R.id.tvHandRaiseCount)!!
    val ivPeopleBadge: View = root.findViewById(R.id.ivPeopleBadge)!!
    val tvPollBadge: View = root.findViewById(R.id.tvPollBadge)!!
    val layoutWaiting: View = root.findViewById(R.id.layoutWaiting)!!
    val tvWaiting: View = root.findViewById(R.id.tvWaiting)!!
    val loadingText: View = root.findViewById(R.id.loadingText)!!
    val loadingLayout: View = root.findViewById(R.id.loadingLayout)!!
    val loadingMessageText: View = root.findViewById(R.id.loadingMessageText)!!
    val llLoader: View = root.findViewById(R.id.llLoader)!!
    val tvLoaderMessage: View = root.findViewById(R.id.tvLoaderMessage)!!
    val flLiveSessionFragment: View = root.findViewById(R.id.flLiveSessionFragment)!!
    val layoutFitScreen: View = root.findViewById(R.id.layoutFitScreen)!!
    val layoutSidePanel: View = root.findViewById(R.id.layoutSidePanel)!!
    val layoutStage: View = root.findViewById(R.id.layoutStage)!!
    val layoutGestureArea: View = root.findViewById(R.id.layoutGestureArea)!!
    val fragmentContainer: View = root.findViewById(R.id.fragmentContainer)!!
    val layoutToast: View = root.findViewById(R.id.layoutToast)!!
    val llWatermarkText: View = root.findViewById(R.id.llWatermarkText)!!
    val llFloatingView: View = root.findViewById(R.id.llFloatingView)!!
    val flFloatingContainer: View = root.findViewById(R.id.flFloatingContainer)!!
    /**
     * tvChat and tvPoll are also ids inside LayoutControls, so these root-level fields take the
     * first match anywhere under root.
     */
    val tvChat: View = root.findViewById(R.id.tvChat)!!
    val tvPoll: View = root.findViewById(R.id.tvPoll)!!
    val tvQuiz: View = root.findViewById(R.id.tvQuiz)!!
    val tvPeople: View = root.findViewById(R.id.tvPeople)!!
    val ivBack: View = root.findViewById(R.id.ivBack)!!
    val tvDoubts: View = root.findViewById(R.id.tvDoubts)!!
    val ivMore: View = root.findViewById(R.id.ivMore)!!
    /**
     * LayoutToolbar resolves its own tvHandRaise within its include, while this field takes the
     * first tvHandRaise found anywhere under root.
     */
    val tvHandRaise: View = root.findViewById(R.id.tvHandRaise)!!
    val tvSettings: View = root.findViewById(R.id.tvSettings)!!
    val tvEndClass: View = root.findViewById(R.id.tvEndClass)!!
    /**
     * Nested bindings are created after all top-level fields, in this order. Each one receives its
     * include's root view and resolves its children starting from there.
     */
    val playerControls = PlayerControls(root.findViewById<View>(R.id.playerControls)!!)
    val layoutPlayerControls = LayoutPlayerControls(root.findViewById<View>(R.id.layoutPlayerControls)!!)
    val layoutControls = LayoutControls(root.findViewById<View>(R.id.layoutControls)!!)
    /**
     * The id bottomControls also appears inside layoutPlayerControls. This lookup from root takes
     * the first match in the tree, which is not necessarily the view that
     * layoutPlayerControls.bottomControls holds.
     */
    val bottomControls = BottomControls(root.findViewById<View>(R.id.bottomControls)!!)
    val controls = Controls(root.findViewById<View>(R.id.controls)!!)
    val topBanner = TopBanner(root.findViewById<View>(R.id.topBanner)!!)
    val toastBinding = ToastBinding(root.findViewById<View>(R.id.toastBinding)!!)
    val overlay = Overlay(root.findViewById<View>(R.id.overlay)!!)
    val networkErrorLayout = NetworkErrorLayout(root.findViewById<View>(R.id.networkErrorLayout)!!)
    val placeholder = Placeholder(root.findViewById<View>(R.id.placeholder)!!)
    val layoutVideoOff = LayoutVideoOff(root.findViewById<View>(R.id.layoutVideoOff)!!)
    val layoutTutorBanner = LayoutTutorBanner(root.findViewById<View>(R.id.layoutTutorBanner)!!)
    val layoutToolbar = LayoutToolbar(root.findViewById<View>(R.id.layoutToolbar)!!)
    val layoutPopup = LayoutPopup(root.findViewById<View>(R.id.layoutPopup)!!)
    val layoutPortraitTabs = LayoutPortraitTabs(root.findViewById<View>(R.id.layoutPortraitTabs)!!)
    val layoutVolume = LayoutVolume(root.findViewById<View>(R.id.layoutVolume)!!)
    val volumeControl = VolumeControl(root.findViewById<View>(R.id.volumeControl)!!)
    val layoutSnackbar = LayoutSnackbar(root.findViewById<View>(R.id.layoutSnackbar)!!)
    val layoutOverlay = LayoutOverlay(root.findViewById<View>(R.id.layoutOverlay)!!)
    val layoutLiveLoader = LayoutLiveLoader(root.findViewById<View>(R.id.layoutLiveLoader)!!)
    val layoutWaitingLoader = LayoutWaitingLoader(root.findViewById<View>(R.id.layoutWaitingLoader)!!)
    val layoutJoiningLoader = LayoutJoiningLoader(root.findViewById<View>(R.id.layoutJoiningLoader)!!)
    val videoLayout = VideoLayout(root.findViewById<View>(R.id.videoLayout)!!)

    /** Kept from the data-binding form of the layout; the layout has no expressions. */
    private var viewModel: ViewModel? = null
    var lifecycleOwner: LifecycleOwner? = null

    /**
     * Stores the given model, or clears it when given null. The call updates no views.
     */
    fun setViewModel(viewModel: ViewModel?) {
        this.viewModel = viewModel
    }

    /**
     * Binds the playerControls include. Ids such as tvTitle, tvDuration, timeBar and ivHandRaise
     * repeat in other includes, but each lookup here starts at this include's root and so gets the
     * copy inside playerControls.
     */
    class PlayerControls(val root: View) {
        val anchorView: View = root.findViewById(R.id.anchorView)!!
        val emojiBar: View = root.findViewById(R.id.emojiBar)!!
        val tvBottom: View = root.findViewById(R.id.tvBottom)!!
        val tvTitle: TextView = root.findViewById(R.id.tvTitle)!!
        val titleText: TextView = root.findViewById(R.id.titleText)!!
        val tvParticipantCount: TextView = root.findViewById(R.id.tvParticipantCount)!!
        val participantCountText: TextView = root.findViewById(R.id.participantCountText)!!
        val endLeaveText: TextView = root.findViewById(R.id.endLeaveText)!!
        val statusLabel: TextView = root.findViewById(R.id.statusLabel)!!
        val sessionTitleText: TextView = root.findViewById(R.id.sessionTitleText)!!
        val tvDuration: TextView = root.findViewById(R.id.tvDuration)!!
        val timerText: TextView = root.findViewById(R.id.timerText)!!
        val tvSessionTimer: TextView = root.findViewById(R.id.tvSessionTimer)!!
        val tvGoLiveTag: TextView = root.findViewById(R.id.tvGoLiveTag)!!
        val tvLiveTag: TextView = root.findViewById(R.id.tvLiveTag)!!
        val micIcon: ImageView = root.findViewById(R.id.micIcon)!!
        val micButton: ImageView = root.findViewById(R.id.micButton)!!
        /**
         * Declared as the media3 TimeBar interface, so any implementing view fits, DefaultTimeBar
         * among them. LayoutPlayerControls binds its own timeBar as the concrete DefaultTimeBar.
         */
        val timeBar: TimeBar = root.findViewById(R.id.timeBar)!!
        val ivFullscreen: View = root.findViewById(R.id.ivFullscreen)!!
        val micLabel: View = root.findViewById(R.id.micLabel)!!
        val qualityButton: View = root.findViewById(R.id.qualityButton)!!
        val liveBadgeIcon: View = root.findViewById(R.id.liveBadgeIcon)!!
        val muteIcon: View = root.findViewById(R.id.muteIcon)!!
        val ivCloseSession: View = root.findViewById(R.id.ivCloseSession)!!
        val ivHandRaise: View = root.findViewById(R.id.ivHandRaise)!!
        val ivLayoutToggle: View = root.findViewById(R.id.ivLayoutToggle)!!
        val ivMicStatus: View = root.findViewById(R.id.ivMicStatus)!!
        val ivSpeaker: View = root.findViewById(R.id.ivSpeaker)!!
        val ivSwitchCamera: View = root.findViewById(R.id.ivSwitchCamera)!!
        val ivVideoQuality: View = root.findViewById(R.id.ivVideoQuality)!!
        val tvLiveDuration: View = root.findViewById(R.id.tvLiveDuration)!!
        val tvRecording: View = root.findViewById(R.id.tvRecording)!!
        val imageView: View = root.findViewById(R.id.imageView)!!
        val textView: View = root.findViewById(R.id.textView)!!
    }

    /**
     * Binds layoutPlayerControls. Its bottomControls, tvDuration, ivPlayPause and ivFullScreen are
     * looked up only within this include, apart from views with the same ids elsewhere.
     */
    class LayoutPlayerControls(val root: View) {
        val topControls: View = root.findViewById(R.id.topControls)!!
        val bottomControls: View = root.findViewById(R.id.bottomControls)!!
        val tvDuration: View = root.findViewById(R.id.tvDuration)!!
        val tvSeekAvailable: View = root.findViewById(R.id.tvSeekAvailable)!!
        val tvSeekUnavailable: View = root.findViewById(R.id.tvSeekUnavailable)!!
        val btnSeekForward: View = root.findViewById(R.id.btnSeekForward)!!
        val ivPlayerState: View = root.findViewById(R.id.ivPlayerState)!!
        val ivDots: View = root.findViewById(R.id.ivDots)!!
        val ivMuting: ImageView = root.findViewById(R.id.ivMuting)!!
        val ivFullScreen: ImageView = root.findViewById(R.id.ivFullScreen)!!
        val ivPlayPause: ImageView = root.findViewById(R.id.ivPlayPause)!!
        val tvCurrentPosition: TextView = root.findViewById(R.id.tvCurrentPosition)!!
        /**
         * Requires the concrete DefaultTimeBar class, which is stricter than the TimeBar type used
         * in PlayerControls.
         */
        val timeBar: DefaultTimeBar = root.findViewById(R.id.timeBar)!!
    }

    /**
     * Binds layoutControls. Only four fields are typed widgets (ivMic, ivVideo, ivPlayPause and
     * tvTimer); the rest are plain View.
     */
    class LayoutControls(val root: View) {
        val ivMic: ImageView = root.findViewById(R.id.ivMic)!!
        val ivVideo: ImageView = root.findViewById(R.id.ivVideo)!!
        val ivPlayPause: ImageView = root.findViewById(R.id.ivPlayPause)!!
        val tvTimer: TextView = root.findViewById(R.id.tvTimer)!!
        val tvMic: View = root.findViewById(R.id.tvMic)!!
        val ivRaiseHand: View = root.findViewById(R.id.ivRaiseHand)!!
        val tvRaiseHand: View = root.findViewById(R.id.tvRaiseHand)!!
        val tvParticipants: View = root.findViewById(R.id.tvParticipants)!!
        val ivScreenShare: View = root.findViewById(R.id.ivScreenShare)!!
        val tvCaption: View = root.findViewById(R.id.tvCaption)!!
        val ivChat: View = root.findViewById(R.id.ivChat)!!
        val tvChat: View = root.findViewById(R.id.tvChat)!!
        val ivPoll: View = root.findViewById(R.id.ivPoll)!!
        val tvPoll: View = root.findViewById(R.id.tvPoll)!!
        val ivQuiz: View = root.findViewById(R.id.ivQuiz)!!
        val ivSettings: View = root.findViewById(R.id.ivSettings)!!
        val ivFullScreen: View = root.findViewById(R.id.ivFullScreen)!!
        val ivRotate: View = root.findViewById(R.id.ivRotate)!!
        val ivSignal: View = root.findViewById(R.id.ivSignal)!!
        val tvSignal: View = root.findViewById(R.id.tvSignal)!!
        val btnRewind: View = root.findViewById(R.id.btnRewind)!!
        val btnForward: View = root.findViewById(R.id.btnForward)!!
        val btnQuality: View = root.findViewById(R.id.btnQuality)!!
        val btnSpeed: View = root.findViewById(R.id.btnSpeed)!!
    }

    class BottomControls(val root: View) {
        val tvBottom: View = root.findViewById(R.id.tvBottom)!!
        val tvBottomFullScreen: View = root.findViewById(R.id.tvBottomFullScreen)!!
    }

    /**
     * Controls resolves its own ivMic, which is separate from layoutControls.ivMic because each
     * binding searches only its own include.
     */
    class Controls(val root: View) {
        val ivMic: ImageView = root.findViewById(R.id.ivMic)!!
        val ivOption: View = root.findViewById(R.id.ivOption)!!
        val tvOption: View = root.findViewById(R.id.tvOption)!!
    }

    /**
     * Exposes the banner text and image as typed widgets, and closeButton and cta2Button as plain
     * views.
     */
    class TopBanner(val root: View) {
        val bannerText: TextView = root.findViewById(R.id.bannerText)!!
        val bannerImage: ImageView = root.findViewById(R.id.bannerImage)!!
        val closeButton: View = root.findViewById(R.id.closeButton)!!
        val cta2Button: View = root.findViewById(R.id.cta2Button)!!
    }

    class ToastBinding(val root: View) {
        val toastText: TextView = root.findViewById(R.id.toastText)!!
    }

    class Overlay(val root: View) {
        val overlayText: TextView = root.findViewById(R.id.overlayText)!!
        val overlayImage: ImageView = root.findViewById(R.id.overlayImage)!!
    }

    class NetworkErrorLayout(val root: View) {
        val networkErrorText: TextView = root.findViewById(R.id.networkErrorText)!!
        val networkErrorIcon: ImageView = root.findViewById(R.id.networkErrorIcon)!!
    }

    class Placeholder(val root: View) {
        val ivPlaceholder: ImageView = root.findViewById(R.id.ivPlaceholder)!!
    }

    class LayoutVideoOff(val root: View) {
        val tvVideoOffMessage: TextView = root.findViewById(R.id.tvVideoOffMessage)!!
    }

    /**
     * Binds the tutor name and image as typed widgets, and tvClose as a plain View.
     */
    class LayoutTutorBanner(val root: View) {
        val tvTutorName: TextView = root.findViewById(R.id.tvTutorName)!!
        val ivTutor: ImageView = root.findViewById(R.id.ivTutor)!!
        val tvClose: View = root.findViewById(R.id.tvClose)!!
    }

    class LayoutToolbar(val root: View) {
        /**
         * This tvTitle is resolved inside layoutToolbar, separate from playerControls.tvTitle.
         */
        val tvTitle: TextView = root.findViewById(R.id.tvTitle)!!
        val ivHandRaise: View = root.findViewById(R.id.ivHandRaise)!!
        val tvHandRaise: View = root.findViewById(R.id.tvHandRaise)!!
    }

    class LayoutPopup(val root: View) {
        val ivPopupClose: View = root.findViewById(R.id.ivPopupClose)!!
        val tvPopupTitle: View = root.findViewById(R.id.tvPopupTitle)!!
        val tvPopupAction: View = root.findViewById(R.id.tvPopupAction)!!
        val tvPopupSecondaryAction: View = root.findViewById(R.id.tvPopupSecondaryAction)!!
    }

    class LayoutPortraitTabs(val root: View) {
        val tvLiveSessionChatHeader: View = root.findViewById(R.id.tvLiveSessionChatHeader)!!
        val tvLiveSessionChatPolls: View = root.findViewById(R.id.tvLiveSessionChatPolls)!!
        val tvLiveSessionCourse: View = root.findViewById(R.id.tvLiveSessionCourse)!!
    }

    /**
     * Typed as SeekBar, so callers can set progress and listeners without a cast.
     */
    class LayoutVolume(val root: View) {
        val seekBarVolume: SeekBar = root.findViewById(R.id.seekBarVolume)!!
    }

    /**
     * This class and the next five include bindings hold only root. Building them still needs
     * their ids to be present, so a missing one fails construction like any other lookup.
     */
    class VolumeControl(val root: View) {
    }

    class LayoutSnackbar(val root: View) {
    }

    class LayoutOverlay(val root: View) {
    }

    class LayoutLiveLoader(val root: View) {
    }

    class LayoutWaitingLoader(val root: View) {
    }

    class LayoutJoiningLoader(val root: View) {
    }

    class VideoLayout(val root: View) {
        val tvHmsSessionTitle: TextView = root.findViewById(R.id.tvHmsSessionTitle)!!
    }

    companion object {
        /**
         * Inflates without a parent, so layout attributes on the root are not applied as layout
         * params until a caller attaches the view. Every lookup above runs before this returns.
         */
        fun inflate(inflater: LayoutInflater) =
            LiveSessionBinding(inflater.inflate(R.layout.activity_live_session, null, false))
    }
}
