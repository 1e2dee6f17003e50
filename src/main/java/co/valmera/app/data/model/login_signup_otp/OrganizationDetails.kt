package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.drawer.DrawerOptionsModel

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

    /** The side drawer's entries for the signed-in user's role. */
    var drawerOptions: ArrayList<DrawerOptionsModel>? = null

    /** 1: videos carry the moving text watermark (the user's name and contact). */
    var revolveShowStatus: Int? = null

    @get:JvmName("getIsNotificationPanel")
    var isNotificationPanel: Int = 0

    @get:JvmName("getIsVoiceNotes")
    var isVoiceNotes: Int = 0

    class HelpAndSupport {
        var deeplink: DeeplinkModel? = null
    }
}
