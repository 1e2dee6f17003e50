package parent

import co.valmera.app.data.model.login_signup_otp.OrganizationDetails

/** Adds a parent to a student or updates one, for the add/edit parent screen. */
interface MvpPresenter<V> {
    fun onAttach(view: V)
    fun onDetach() {}
    fun getOrganizationDetails(): OrganizationDetails?
    fun addParent(name: String, mobile: String, email: String, studentId: Int)
    fun updateParent(name: String, mobile: String, email: String, parentId: Int, type: Int)
}
