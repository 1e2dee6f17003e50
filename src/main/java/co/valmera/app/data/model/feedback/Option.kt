package co.valmera.app.data.model.feedback

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** An answer option of a feedback request: a callback ends the request with it as the thanks, a tag leads to more options. */
class Option {
    var id: Int = 0
    var text: String? = null
    var tag: String? = null
    var callback: String? = null
    var deeplink: DeeplinkModel? = null
}
