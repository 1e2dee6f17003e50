/*
 * A student's login details: course, institution, the student id (-1 until set) and the student's
 * parents.
 */
package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.base.UserBaseModel

class StudentLoginDetails : UserLoginDetails() {
    var course: String? = null
    var institution: String? = null
    var studentId: Int = -1
    var parents: ArrayList<UserBaseModel>? = null
}
