/*
 * Builds a vertical layout in code: the name, a progress spinner, an empty container for details,
 * and a log-out button only when the host activity implements UserProfileListener. load fetches
 * the user as JSON on the io scheduler, sets the name and puts an InfoFragment built from the same
 * JSON into the container. The spinner shows while the request runs. Requests are collected in a
 * CompositeDisposable that onDestroy clears. The user id comes from the arguments written by
 * newInstance.
 */
package co.valmera.app.ui.common.userprofile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.EmptyViewFragment
import co.valmera.app.ui.common.userprofile.infofragment.InfoFragment
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** A user's profile (its id and the caller handed in): the name, the details section and, on the home, a log-out button. */
class UserProfileFragment : EmptyViewFragment() {

    /**
     * The host implementing this gets the log-out button, whose click calls onLogoutClicked.
     */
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
    /**
     * Nullable so updateUserName and toggleLoading do nothing if called before onCreateView.
     */
    private var name: TextView? = null
    private var progress: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injected in onCreate so both injected fields are set before load can run.
        getFragmentComponent().inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = (resources.displayMetrics.density * 24).toInt()
        name = TextView(context).apply { textSize = 20f }
        progress = ProgressBar(context).apply { visibility = View.GONE }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(name)
            addView(progress)
            // The id lets load's child transaction place InfoFragment here.
            addView(FrameLayout(context).apply { id = R.id.fragmentContainer })
            (activity as? UserProfileListener)?.let { listener ->
                addView(Button(context).apply {
                    setText(R.string.home_log_out)
                    setOnClickListener { listener.onLogoutClicked() }
                })
            }
        }
    }

    /** The user's profile (`{name, mobile, email}`): the name, and the details section. */
    override fun load() {
        toggleLoading(true)
        // requireArguments throws if the fragment was created without newInstance.
        disposables.add(dataManager.fetchUser(requireArguments().getInt(EXTRA_USER_ID)).subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .doFinally { toggleLoading(false) }
            .subscribe({ user ->
                setDataLoaded(true)
                // A missing or JSON-null name leaves the current text unchanged.
                user.get("name")?.takeUnless { it.isJsonNull }?.asString?.let { updateUserName(it) }
                // replace, not add, so a second load swaps the earlier InfoFragment instead of
                // stacking another.
                childFragmentManager.beginTransaction().replace(R.id.fragmentContainer, InfoFragment.newInstance(user)).commit()
            }, { showError((it as? RetrofitException)?.getErrorMessage() ?: it.message) }))
    }

    fun updateUserName(name: String) {
        this.name?.text = name
    }

    fun toggleLoading(isLoading: Boolean) {
        progress?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        // Disposes pending requests so their callbacks never touch a destroyed fragment; clear
        // keeps the container usable.
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_USER_ID = "EXTRA_USER_ID"

        /**
         * The id is stored under the same key load reads.
         */
        fun newInstance(userId: Int, source: String): UserProfileFragment =
            UserProfileFragment().apply { arguments = Bundle().apply { putInt(EXTRA_USER_ID, userId); putString("PARAM_SOURCE", source) } }
    }
}
