package co.valmera.app.data.model.chatV2

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** A row of an options sheet: its text, an icon URL and the screen it opens. */
class BottomSheetOption {
    var text: String? = null
    var icon: String? = null
    var deeplink: DeeplinkModel? = null
}
