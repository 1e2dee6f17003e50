/*
 * Sends each test-results request through one helper. The helper subscribes on the I/O scheduler,
 * observes on the UI scheduler, logs any failure and then calls the request's own error handler.
 * The subscriptions share a CompositeDisposable that is cleared on detach. Saving the marks setup
 * chains into a fresh stats fetch. Every settings member throws, so this presenter serves only the
 * test results screen.
 */
package mvp

import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.utils.AppConstants
import data.DataManager
import editmarksmvp.EditMarksPresenter
import helpers.ActivityUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * [MvpPresenter] of the test results screen: a batch test's results (first page of its students), its max marks and
 * sections, the students' marks, and deleting it. The settings members belong to the settings screen's presenter.
 */
class TestPerformancePresenter<V : TestPerformanceView>(
    private val dataManager: DataManager,
    private val scheduler: SchedulerProvider
) : MvpPresenter<V> {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    override fun onAttach(view: V) {
        this.view = view
    }

    /**
     * Clearing disposes pending requests, so no callback runs against a detached view.
     */
    override fun onDetach() {
        disposables.clear()
        view = null
    }

    /**
     * Always requests from offset 0 with EditMarksPresenter.PAGE_SIZE students for the given
     * online test type. A failure is logged and reported as onFetchError, without a message.
     */
    override fun fetchTestStats(batchTestId: Int, query: Any?, firstPage: Boolean, onlineTestType: Int) =
        call(dataManager.fetchBatchTestStats(batchTestId, onlineTestType, 0, EditMarksPresenter.PAGE_SIZE),
            { view?.onStatsLoaded(it) }) { view?.onFetchError() }

    /** Saves the max marks (and sections), then loads the results again, which now open the students' marks. */
    override fun saveTestMarks(testId: Int, sections: ArrayList<TestSections>?, maxMarks: Int, test: TestBaseModel) =
        call(dataManager.saveTestMarksSetup(testId, maxMarks, sections),
            { fetchTestStats(testId, null, true, test.onlineTestType) }) { view?.onError((it as? RetrofitException)?.getErrorMessage()) }

    /**
     * On success, tells the view the marks were uploaded with isAutosave false. The notify flag
     * and deletedIds go to the server as given.
     */
    override fun submitStudentMarks(testId: Int, maxMarks: Int, marks: ArrayList<StudentMarks>, notify: Boolean,
                                    deletedIds: HashSet<Int>, onlineTestType: Int) =
        call(dataManager.submitStudentMarks(testId, maxMarks, marks, notify, deletedIds, onlineTestType),
            { view?.onMarksUploaded(false) }) { view?.onError((it as? RetrofitException)?.getErrorMessage()) }

    /**
     * True only when the stored user type equals the tutor role's value.
     */
    override fun isTutor(): Boolean = dataManager.getCurrentUserType() == AppConstants.UserRole.TUTOR.value

    /**
     * Compares the signed-in user's id with the batch owner's id, without a server call.
     */
    override fun isBatchOwner(ownerId: Int): Boolean = dataManager.getUserId() == ownerId

    override fun getCurrentUser(): UserBaseModel = dataManager.getCurrentUser()

    /**
     * The batch code may be null and is passed through unchanged; success calls onTestDeleted.
     */
    override fun deleteTest(batchTestId: Int, batchCode: String?, onlineTestType: Int) =
        call(dataManager.deleteBatchTest(batchTestId, batchCode, onlineTestType),
            { view?.onTestDeleted() }) { view?.onError((it as? RetrofitException)?.getErrorMessage()) }

    /**
     * The error lambda receives the Throwable. saveTestMarks, submitStudentMarks and deleteTest
     * turn it into onError with a RetrofitException's server message, or null for any other
     * failure.
     */
    private fun <T : Any> call(single: Single<T>, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) {
        disposables.add(single.subscribeOn(scheduler.io()).observeOn(scheduler.ui()).subscribe({ onSuccess(it) }, {
            ActivityUtils.logException(it)
            onError(it)
        }))
    }

    // The settings screen's members (SettingsPresenter); never called on this presenter
    override fun isGuestUser(): Boolean = settingsOnly()
    /**
     * Each of these delegates to settingsOnly, so any call, including isGuestUser above, throws
     * UnsupportedOperationException.
     */
    override fun loadSettings(): Unit = settingsOnly()
    override fun isPushEnabled(): Boolean = settingsOnly()
    override fun setPushEnabled(enabled: Boolean): Unit = settingsOnly()
    override fun isSoundEnabled(): Boolean = settingsOnly()
    override fun setSoundEnabled(enabled: Boolean): Unit = settingsOnly()
    override fun getTriState(): Int = settingsOnly()
    override fun enableTriState(enabled: Boolean): Unit = settingsOnly()
    override fun isAutoPipEnabled(): Boolean = settingsOnly()
    override fun setAutoPip(enabled: Boolean): Unit = settingsOnly()
    override fun isUserTutor(): Boolean = settingsOnly()
    override fun isUserLoggedIn(): Boolean = settingsOnly()
    override fun getSecondTriState(): Int = settingsOnly()
    override fun getFirstOption(): Boolean = settingsOnly()
    override fun setFirstOption(enabled: Boolean): Unit = settingsOnly()
    override fun getSecondOption(): Boolean = settingsOnly()
    override fun setSecondOption(enabled: Boolean): Unit = settingsOnly()
    override fun isRegisteredUser(): Boolean = settingsOnly()
    override fun getOrganizationDetails(): OrganizationDetails? = settingsOnly()
    override fun getUserRole(): Int = settingsOnly()
    override fun logout(): Unit = settingsOnly()
    override fun updateSignOutState(signingOut: Boolean): Unit = settingsOnly()

    /**
     * Returns Nothing, so one helper fits Boolean, Int, Unit and nullable return types alike.
     */
    private fun settingsOnly(): Nothing = throw UnsupportedOperationException("A member of the settings screen's presenter")
}
