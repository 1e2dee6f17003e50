package co.valmera.app.ui.common.dynamicStore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.EmptyViewFragment
import co.valmera.app.utils.CurrencyFormatter
import com.google.gson.Gson
import data.DataManager
import helpers.DeeplinkNavigator
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import viewmodels.fetch
import javax.inject.Inject

/** The course store page of the home: the courses its cards query returns (name, price); a course opens when tapped. */
class DynamicStoreFragment : EmptyViewFragment() {

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    private val disposables = CompositeDisposable()
    private var courses: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getFragmentComponent().inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = (resources.displayMetrics.density * 16).toInt()
        courses = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        return ScrollView(context).apply { addView(courses) }
    }

    /** Answer `data`: the course cards, each with its `title`, `amount` and the `deeplink` that opens it. */
    override fun load() {
        val query = arguments?.getString(PARAM_QUERY) ?: return
        disposables.fetch(dataManager.fetchCards(query), schedulerProvider) { response ->
            setDataLoaded(true)
            courses?.removeAllViews()
            response.data?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }?.forEach { course ->
                val deeplink = course.get("deeplink")?.takeIf { it.isJsonObject }?.let { Gson().fromJson(it, DeeplinkModel::class.java) }
                courses?.addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(0, 0, 0, (resources.displayMetrics.density * 16).toInt())
                    addView(TextView(context).apply { text = course.get("title").asString; textSize = 18f })
                    addView(TextView(context).apply { text = CurrencyFormatter.getInstance().formatPrice(course.get("amount").asString) })
                    deeplink?.let { model ->
                        setOnClickListener { DeeplinkNavigator.navigate(requireContext(), model, dataManager.getCurrentUserType()) }
                    }
                })
            }
        }
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        private const val PARAM_QUERY = "PARAM_QUERY"

        fun newInstance(query: String?, isSecondary: Boolean): DynamicStoreFragment =
            DynamicStoreFragment().apply { arguments = Bundle().apply {
                putString(PARAM_QUERY, query)
                putBoolean("PARAM_IS_SECONDARY", isSecondary)
            } }
    }
}
