package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** The organisation block of the login and org-details responses (Gson). */
class OrganizationDetails {
    var orgId: Int? = null
    var orgCode: String? = null
    var orgName: String? = null
    var orgCreatedDate: String? = null
    var appIconUrl: String? = null
    var isWatermarkImg: Int? = null
    var waterMarkUrl: String = ""
    var helpAndSupport: HelpAndSupport? = null
    var privacyPolicyUrl: String? = null
    var appUrl: String? = null
    var mobileRegex: String? = null
    /** The dial code, e.g. "91". */
    var countryISO: String? = null
    var countryCode: String? = null
    var saveUserInfoType: Int? = null
    var isInternational: Int? = null
    var isShareOnFacebookVisible: Int? = null
    var isWebSocketEnabled: Int? = null
    var surveyEnabled: Int? = null
    var isBatchVideoUploadEnabled: Int? = null
    var flyyOrgKeys: String? = null
    var weCategory: String? = null
    var weCohort: String? = null
    var weIsBlacklisted: Int? = null
    var weIsStore: Int? = null
    var weIsSale: Int? = null

    @get:JvmName("getIsNotificationPanel")
    var isNotificationPanel: Int = 0

    @get:JvmName("getIsVoiceNotes")
    var isVoiceNotes: Int = 0

    class HelpAndSupport {
        var deeplink: DeeplinkModel? = null
    }
}
