/*
 * A parent's login details: base fields, the parent id (-1 until set) and the children.
 */
package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.base.StudentBaseModel

class ParentLoginDetails : UserLoginDetails() {
    var parentId: Int = -1
    var children: ArrayList<StudentBaseModel>? = null
}
