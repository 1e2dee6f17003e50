package co.valmera.app.data.model.login_signup_otp

/** The org details call's answer. */
class OrgDetailsResponse {
    var orgDetailsData: OrgDetailsData? = null

    class OrgDetailsData {
        var organizationDetails: OrganizationDetails? = null
    }
}
