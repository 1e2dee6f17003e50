package co.valmera.app.ui.common.userprofile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.common.EmptyViewFragment
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** The profile page of the home: the user's name (from the profile call) and a log-out button. */
class UserProfileFragment : EmptyViewFragment() {

    interface UserProfileListener {
        fun onUserNameChanged(name: String)
        fun setProfileLoading(isLoading: Boolean)
        fun onLogoutClicked()
    }

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    private val disposables = CompositeDisposable()
    private var name: TextView? = null
    private var progress: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getFragmentComponent().inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = (resources.displayMetrics.density * 24).toInt()
        name = TextView(context).apply {
            text = dataManager.getCurrentUser().name
            textSize = 20f
        }
        progress = ProgressBar(context).apply { visibility = View.GONE }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(name)
            addView(progress)
            addView(Button(context).apply {
                setText(R.string.home_log_out)
                setOnClickListener { (activity as? UserProfileListener)?.onLogoutClicked() }
            })
        }
    }

    /** Answer `data.responseData.user.name`. */
    override fun load() {
        toggleLoading(true)
        disposables.add(dataManager.fetchUserDetails().subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .doFinally { toggleLoading(false) }
            .subscribe({ json ->
                setDataLoaded(true)
                json.getAsJsonObject("data")?.getAsJsonObject("responseData")?.getAsJsonObject("user")?.get("name")
                    ?.takeUnless { it.isJsonNull }?.asString?.let { updateUserName(it) }
            }, { ActivityUtils.logException(it) }))
    }

    fun updateUserName(name: String) {
        this.name?.text = name
    }

    fun toggleLoading(isLoading: Boolean) {
        progress?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        fun newInstance(userId: Int, source: String): UserProfileFragment =
            UserProfileFragment().apply { arguments = Bundle().apply { putInt("EXTRA_USER_ID", userId); putString("PARAM_SOURCE", source) } }
    }
}
