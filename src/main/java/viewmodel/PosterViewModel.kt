package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.grow.posters.PosterItemModel
import co.valmera.app.utils.AppConstants
import com.google.gson.Gson
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import resource.Resource
import schedulers.SchedulerProvider
import viewmodels.fetch
import viewmodels.publish

/** The tutor's marketing posters: the list the server holds, and the share of one (counted by the server). */
class PosterViewModel(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : ViewModel() {

    /** The signed-in user as the poster screen reads it. */
    class Profile(val id: Int) {
        /** The user model carries no flag, so none is set. */
        fun getUserFlag(): Int? = null
    }

    private val disposables = CompositeDisposable()
    private val posters = MutableLiveData<Resource<List<PosterItemModel>>>()

    val profile: Profile by lazy { Profile(dataManager.getCurrentUser().id) }

    fun postersState(): LiveData<Resource<List<PosterItemModel>>> = posters

    fun fetchPosters() = disposables.publish(posters, dataManager.fetchPosters(), scheduler) { json ->
        Gson().fromJson(json.get("data"), Array<PosterItemModel>::class.java).toList()
    }

    fun onShareRequested(posterId: Int) = disposables.fetch(dataManager.sharePoster(posterId), scheduler) {}

    fun getPermissionsFor(permission: String): Array<String> = arrayOf(permission)

    fun isTutor(): Boolean = dataManager.getCurrentUserType() == AppConstants.UserRole.TUTOR.value

    override fun onCleared() {
        disposables.clear()
    }
}
