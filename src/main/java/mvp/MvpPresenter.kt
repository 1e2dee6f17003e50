/*
 * Declares one presenter contract shared by two screens. The settings members are abstract, while
 * the test-results members have default bodies that throw, so the settings presenter need not
 * implement them. A caller must therefore know which screen's presenter it holds. Calling a
 * test-results member on a presenter that does not override it throws
 * UnsupportedOperationException.
 */
package mvp

import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.model.tests.stats.StudentMarks

/**
 * The presenter of the settings screen: the user's settings, who the user is, and signing out. The test results
 * screen uses the same name: its members (last block) are implemented by that screen's presenter only.
 */
interface MvpPresenter<V> {
    fun onAttach(view: V)
    fun onDetach()
    fun isGuestUser(): Boolean
    fun loadSettings()
    fun isPushEnabled(): Boolean
    fun setPushEnabled(enabled: Boolean)
    fun isSoundEnabled(): Boolean
    fun setSoundEnabled(enabled: Boolean)
    fun getTriState(): Int
    fun enableTriState(enabled: Boolean)
    fun isAutoPipEnabled(): Boolean
    fun setAutoPip(enabled: Boolean)
    fun isUserTutor(): Boolean
    fun isUserLoggedIn(): Boolean
    fun getSecondTriState(): Int
    fun getFirstOption(): Boolean
    fun setFirstOption(enabled: Boolean)
    fun getSecondOption(): Boolean
    fun setSecondOption(enabled: Boolean)
    fun isRegisteredUser(): Boolean
    fun getOrganizationDetails(): OrganizationDetails?
    fun getUserRole(): Int
    fun logout()
    fun updateSignOutState(signingOut: Boolean)

    // The test results screen (TestPerformancePresenter)
    fun fetchTestStats(batchTestId: Int, query: Any?, firstPage: Boolean, onlineTestType: Int): Unit = unsupported()
    fun saveTestMarks(testId: Int, sections: ArrayList<TestSections>?, maxMarks: Int, test: TestBaseModel): Unit = unsupported()
    fun submitStudentMarks(testId: Int, maxMarks: Int, marks: ArrayList<StudentMarks>, notify: Boolean, deletedIds: HashSet<Int>,
                           onlineTestType: Int): Unit = unsupported()
    fun isTutor(): Boolean = unsupported()
    fun isBatchOwner(ownerId: Int): Boolean = unsupported()
    fun getCurrentUser(): UserBaseModel = unsupported()
    fun deleteTest(batchTestId: Int, batchCode: String?, onlineTestType: Int): Unit = unsupported()

    /**
     * A private interface function with a body, visible only to these defaults; implementers
     * cannot call or override it.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("Not a member of this screen's presenter")
}
