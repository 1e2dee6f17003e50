package co.valmera.app.data.model.notifications.landing

import co.valmera.app.data.model.base.NameId

/** The values a landing screen's param can take, under its label. */
class LandingScreenParamModel {
    var values: List<NameId>? = null
    var label: String? = null
}
