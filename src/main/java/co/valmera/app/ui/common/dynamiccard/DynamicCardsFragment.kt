package co.valmera.app.ui.common.dynamiccard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.ui.common.EmptyViewFragment
import com.google.gson.Gson
import com.google.gson.JsonObject
import data.DataManager
import helpers.DeeplinkNavigator
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import viewmodels.fetch
import javax.inject.Inject

/** A home page of cards (the home and grow tabs): the titles of the cards its query returns. */
open class DynamicCardsFragment : EmptyViewFragment() {

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    private val disposables = CompositeDisposable()
    private var cards: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getFragmentComponent().inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = (resources.displayMetrics.density * 16).toInt()
        cards = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        return ScrollView(context).apply { addView(cards) }
    }

    /** Answer `data`: a list of cards, each shown by its `title`; a card's `deeplink` opens when it is tapped. */
    override fun load() {
        val query = arguments?.getString(PARAM_QUERY) ?: return
        disposables.fetch(dataManager.fetchCards(query), schedulerProvider) { response ->
            setDataLoaded(true)
            cards?.removeAllViews()
            response.data?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { card ->
                val title = card.takeIf { it.isJsonObject }?.asJsonObject?.get("title")
                val deeplink = card.takeIf { it.isJsonObject }?.asJsonObject?.get("deeplink")?.takeIf { it.isJsonObject }
                    ?.let { Gson().fromJson(it, DeeplinkModel::class.java) }
                if (title != null && !title.isJsonNull) cards?.addView(cardView(card.asJsonObject).apply {
                    // A card with a deeplink opens its screen when tapped.
                    deeplink?.let { model ->
                        setOnClickListener { DeeplinkNavigator.navigate(requireContext(), model, dataManager.getCurrentUserType()) }
                    }
                })
            }
        }
    }

    /** The view of a card that has a title: its title. */
    protected open fun cardView(card: JsonObject): View = TextView(context).apply {
        text = card.get("title").asString
        textSize = 18f
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        const val PARAM_QUERY = "PARAM_QUERY"
        private var callbackType: String? = null

        /** The kind of callback a card asked for, while one is pending. */
        fun getCallbackType(): String? = callbackType

        fun newInstance(query: String?, fixed: FixedModel?, flag: Boolean, screen: String?): DynamicCardsFragment =
            DynamicCardsFragment().apply { arguments = Bundle().apply {
                putString(PARAM_QUERY, query)
                putString("PARAM_SCREEN", screen)
                putBoolean("PARAM_FLAG", flag)
            } }
    }
}
