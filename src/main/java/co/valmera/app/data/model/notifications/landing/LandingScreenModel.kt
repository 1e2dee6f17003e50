package co.valmera.app.data.model.notifications.landing

/** A screen a notification can open; `type` "url" takes a free-text URL, else up to two params to pick. */
class LandingScreenModel {
    var name: String? = null
    var value: String? = null
    var type: String? = null
    var paramOne: LandingScreenParamModel? = null
    var paramTwo: LandingScreenParamModel? = null
}
