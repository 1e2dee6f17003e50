package rxevents

import co.valmera.app.utils.AppConstants

/** Sent on the app bus to pause, resume or stop whichever player is playing. */
class PlayerActionEvent(val action: AppConstants.PlayerAction, val data: Any?)
