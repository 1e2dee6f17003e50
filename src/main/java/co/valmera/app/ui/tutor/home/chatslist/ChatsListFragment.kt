package co.valmera.app.ui.tutor.home.chatslist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.ui.common.EmptyViewFragment
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import viewmodels.fetch
import javax.inject.Inject

/** The chats page of the home; a groups-only page (student groups) lists the user's group chats of its type. */
class ChatsListFragment : EmptyViewFragment() {

    interface ChatsListListener {
        fun isChatsTabSelected(): Boolean = true

        /** A chat of the list was tapped (the home's own chats page lists none yet). */
        fun onChatSelected(participant: DbParticipant) {}
    }

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    private val disposables = CompositeDisposable()
    private var chats: LinearLayout? = null

    /** The type of group chats listed; null for the home's chats page. */
    private val groupsType: Int? get() = arguments?.takeIf { it.getBoolean(PARAM_GROUPS_ONLY) }?.getInt(PARAM_TYPE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getFragmentComponent().inject(this)
        if (groupsType != null) loadData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (groupsType == null) return super.onCreateView(inflater, container, savedInstanceState)
        chats = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding(16), padding(16), padding(16), padding(16))
        }
        return ScrollView(context).apply { addView(chats) }
    }

    /** Answer `data`: each group's name, member count and last message; a tap opens its chat. */
    override fun load() {
        val type = groupsType ?: return super.load()
        disposables.fetch(dataManager.fetchGroupChats(type), schedulerProvider) { response ->
            setDataLoaded(true)
            chats?.removeAllViews()
            response.getAsJsonArray("data").map { it.asJsonObject }.forEach { group ->
                val last = group.get("lastMessage").takeUnless { it.isJsonNull }?.asString
                chats?.addView(TextView(context).apply {
                    text = listOfNotNull(group.get("name").asString,
                        getString(R.string.chat_group_members, group.get("membersCount").asInt), last).joinToString("\n")
                    textSize = 16f
                    setPadding(0, 0, 0, padding(16))
                    setOnClickListener {
                        (activity as? ChatsListListener)?.onChatSelected(DbParticipant().apply { conversationId = group.get("conversationId").asString })
                    }
                })
            }
        }
    }

    private fun padding(dp: Int) = (resources.displayMetrics.density * dp).toInt()

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /** The page became the selected tab. */
    fun onTabSelected() = loadData()

    fun refreshChats() = loadData()

    /** Told when the home moves to another page; this page keeps nothing page-bound yet. */
    fun onPageChanged() {}

    companion object {
        private const val PARAM_GROUPS_ONLY = "PARAM_GROUPS_ONLY"
        private const val PARAM_TYPE = "PARAM_TYPE"

        fun newInstance(message: DbMessage?): ChatsListFragment = ChatsListFragment()

        /** The group chats of one type (StudentGroupsActivity: student groups, type 2). */
        fun newInstance(isGroupsOnly: Boolean, type: Int): ChatsListFragment = ChatsListFragment().apply {
            arguments = Bundle().apply {
                putBoolean(PARAM_GROUPS_ONLY, isGroupsOnly)
                putInt(PARAM_TYPE, type)
            }
        }
    }
}
