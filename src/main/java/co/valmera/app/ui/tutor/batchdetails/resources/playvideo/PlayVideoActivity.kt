package co.valmera.app.ui.tutor.batchdetails.resources.playvideo

import co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity

/** Plays a resource video by its YouTube key (`PARAM_VIDEO_ID`), as [YTPlayerActivity] does. */
class PlayVideoActivity : YTPlayerActivity()
