/*
 * Keeps a batch code and country ISO that must be set before the server calls. It sends contacts
 * through the DataManager on the io scheduler and posts the results on the ui scheduler into
 * LiveData. addContacts and updateStudentContact both report LOADING, SUCCESS or ERROR on the same
 * add-students LiveData, so an observer cannot tell which call answered. All subscriptions go into
 * one CompositeDisposable, which is cleared with the ViewModel.
 */
package contacts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.data.model.student.StudentErrorModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.ResourceStatus
import com.google.gson.Gson
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import resource.ApiError
import resource.Resource
import schedulers.SchedulerProvider

/**
 * Adds contacts as students of a batch, or changes one student's contact. The rows the server
 * rejects come back as a [StudentErrorModel] on [getStudentErrorLiveData].
 */
class ContactsViewModel(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : ViewModel() {

    /** Where help and support is reached by e-mail. */
    class UserInfo(val emailDeeplink: String?)

    /** The role (AppConstants.UserRole value) help is asked for. */
    class HelpType(val type: Int)

    private val disposables = CompositeDisposable()
    private val addStudents = MutableLiveData<Resource<Any>>()
    private val studentErrors = MutableLiveData<Resource<Any>>()
    private var countryIso: String = ""
    private var batchCode: String? = null
    private var contactErrors = ArrayList<ContactErrorModel>()

    fun getAddStudentsLiveData(): LiveData<Resource<Any>> = addStudents

    fun getStudentErrorLiveData(): LiveData<Resource<Any>> = studentErrors

    /**
     * Sent as the countryCode of addContacts' request. It stays empty until set.
     */
    fun setCountryIso(iso: String) {
        countryIso = iso
    }

    /**
     * Both server calls send a null batch code as an empty string.
     */
    fun setBatch(batchCode: String?) {
        this.batchCode = batchCode
    }

    fun organizationDetails(): OrganizationDetails? = dataManager.getOrganizationDetails()

    /** The rows the error sheet was asked to show. */
    fun setContactErrors(errors: ArrayList<ContactErrorModel>) {
        contactErrors = errors
    }

    /**
     * Null when no organisation details are stored or any link on the path to paramOne is null.
     */
    fun userInfo(): UserInfo = UserInfo(organizationDetails()?.helpAndSupport?.deeplink?.paramOne)

    fun getHelpType(): HelpType = HelpType(dataManager.getCurrentUserType())

    /** Adds the contacts; rejected rows go to [getStudentErrorLiveData] and leave the add unfinished (ERROR). */
    fun addContacts(list: ArrayList<ContactModel>) {
        // setValue needs the main thread, so these methods must be called from it. LOADING is
        // posted before subscribing, so it always precedes the result.
        addStudents.value = Resource(ResourceStatus.LOADING, null, null)
        // DataManager ends its failures in a RetrofitException, so the cast in the error branch
        // hands ApiError the failure. Any other throwable gives it null.
        disposables.add(dataManager.addStudents(batchCode ?: "", list, countryIso)
            .subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ answer ->
                val errors = answer.getAsJsonObject("data")?.let { Gson().fromJson(it, StudentErrorModel::class.java) }
                // errors is null when the answer has no data object. isNullOrEmpty treats that
                // case, a missing errorList and an empty one alike as full success. For example,
                // data with an errorList of two rows sends ERROR here and the two rows to the
                // error LiveData.
                if (errors?.errorList.isNullOrEmpty()) {
                    addStudents.value = Resource(ResourceStatus.SUCCESS, answer, null)
                } else {
                    // This ERROR carries no ApiError, which tells a partial rejection apart from a
                    // failed request.
                    addStudents.value = Resource(ResourceStatus.ERROR, null, null)
                    studentErrors.value = Resource(ResourceStatus.SUCCESS, errors, null)
                }
            }, { addStudents.value = Resource(ResourceStatus.ERROR, null, ApiError(it as? RetrofitException)) }))
    }

    fun updateStudentContact(model: ContactModel, studentId: Int) {
        addStudents.value = Resource(ResourceStatus.LOADING, null, null)
        disposables.add(dataManager.updateStudentContact(batchCode ?: "", studentId, model)
            .subscribeOn(scheduler.io()).observeOn(scheduler.ui())
            .subscribe({ addStudents.value = Resource(ResourceStatus.SUCCESS, it, null) },
                { addStudents.value = Resource(ResourceStatus.ERROR, null, ApiError(it as? RetrofitException)) }))
    }

    override fun onCleared() {
        // Disposes every pending request, so no result is posted after the ViewModel is cleared.
        disposables.clear()
    }
}
