package co.valmera.app.data.model.base

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** The survey the user should answer now: the screen that opens it. */
class ActiveSurveyData {
    var deeplink: DeeplinkModel? = null
}
