/*
 * Shows a group chat's participants and, in one mode, builds a new group. The integer uiType read
 * from the intent picks the mode, and each mode sets which rows are visible and how clicks behave.
 * Mode 1 works only on a participant map passed in, and it either returns that map to the caller
 * or calls presenter.createGroup. The other modes load participants from ChatPresenter page by
 * page, with a debounced search, inline renaming, adding members through SelectRecipientActivity,
 * and a bottom sheet for removing a participant or toggling their replies. The presenter answers
 * through the ChatView callbacks, so onCreate must inject and attach the presenter before
 * setupScreen calls it, and onDestroy ends the search stream and detaches.
 */
package co.valmera.app.ui.common.chatV2.createGroup

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import chat.ChatPresenter
import chat.ChatView
import chat.ParticipantsAdapter
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.ParticipantsResponseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.AppConstants.TriState
import com.google.android.material.bottomsheet.BottomSheetDialog
import databinding.ActivityCreateGroupBinding
import dialogs.ConfirmDialog
import events.ConversationEvent
import extensions.ViewClickUtils
import helpers.ActivityUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * The suppressions cover the deprecated intent, back and activity-result calls and the unchecked
 * cast of the participant map in setupScreen.
 */
@Suppress("DEPRECATION", "UNCHECKED_CAST")
class CreateGroupActivity : BaseActivity(), ParticipantsAdapter.Listener, ChatView {

    companion object {
        /**
         * Search fetches wait 750 ms after the last keystroke, so typing "abc" quickly sends one
         * query for "abc" instead of three.
         */
        private const val TEXT_CHANGE_DEBOUNCE_INTERVAL = 750L
    }

    private lateinit var binding: ActivityCreateGroupBinding
    private var bottomSheet: BottomSheetDialog? = null
    /**
     * The values are -1 in mode 1, 0 when the name is locked behind Edit, 1 while the name is
     * editable and the button reads Save, and 2 in modes 3 and 5. The Edit handler acts only on 0
     * and 1.
     */
    private var editState = 0
    private var adapter: ParticipantsAdapter? = null
    /**
     * These three hold TriState ints from the intent and default to NO, so controls gated on them
     * stay hidden unless the caller grants them.
     */
    private var isAdmin = AppConstants.TriState.NO.value
    private var canAddMembers = AppConstants.TriState.NO.value
    private var canDeleteMembers = AppConstants.TriState.NO.value
    /**
     * The adapter is built over this list, but only mode 1 fills it directly. Fetched pages in
     * other modes go through adapter.updateParticipants.
     */
    private val participants: ArrayList<ChatUser> = ArrayList()
    /**
     * Stays -1 until read from the intent. It selects the branches in setupScreen, the add-row
     * click, the bottom sheet, paging and back handling.
     */
    var uiType = -1
    var conversationId: String? = null
    var conversation: Conversation? = null
    private var title: String = ""
    /**
     * In mode 1 the keys of this map are passed to createGroup, and the whole map goes back to the
     * caller on back or on the add row.
     */
    var selectedParticipants: HashMap<Int, ChatUser> = HashMap()
    /**
     * Set by onParticipantOptionsClick just before the sheet is shown, because the sheet's show
     * listener builds its options from it.
     */
    var selectedUser: ChatUser? = null
    private var searchEditText: EditText? = null
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null
    /**
     * Becomes true after a confirmed rename, so that back returns a result asking the caller to
     * refresh the conversation.
     */
    private var nameUpdated = false
    @Inject
    lateinit var presenter: ChatPresenter<ChatView>

    /**
     * Runs after setupScreen in onCreate. The up arrow reaches onBackPressed through
     * onOptionsItemSelected.
     */
    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Reads the extras, builds the adapter, configures the views for the current uiType and wires
     * every listener, including the search stream and the scroll pager.
     */
    private fun setupScreen() {
        if (intent.hasExtra("PARAM_UI_TYPE")) {
            uiType = intent.getIntExtra("PARAM_UI_TYPE", -1)
            conversationId = intent.getStringExtra("PARAM_CONVERSATION_ID")
            isAdmin = intent.getIntExtra("PARAM_IS_ADMIN", AppConstants.TriState.NO.value)
            canAddMembers =
                intent.getIntExtra("PARAM_CAN_ADD_MEMBERS", AppConstants.TriState.NO.value)
            canDeleteMembers =
                intent.getIntExtra("PARAM_CAN_DELETE_MEMBERS", AppConstants.TriState.NO.value)
            if (intent.hasExtra("PARAM_CONVERSATION")) {
                conversation = intent.getParcelableExtra("PARAM_CONVERSATION")
            }
            // The title is empty when there is no conversation or it has no name. Mode 1 replaces
            // it with the new-group label further down.
            title = if (!conversation?.getConversationName().isNullOrEmpty()) {
                conversation?.getConversationName().toString()
            } else {
                ""
            }
            // The sheet is built once here, and its options are rebuilt on every show from
            // selectedUser.
            createBottomSheet()
        } else {
            finish()
        }

        binding.rvParticipants.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL,false)
        // The adapter is told the mode and whether the current user is an admin.
        adapter = ParticipantsAdapter(this, participants, this, uiType, isAdmin == TriState.YES.value)
        binding.rvParticipants.adapter = adapter

        when (uiType) {
            1 -> {
                binding.llGroupName.visibility = View.VISIBLE
                binding.llParticipantList.visibility = View.VISIBLE
                // With editState -1 the Edit handler does nothing, and tvEdit is hidden in this
                // mode anyway.
                editState = -1
                binding.etGroupName.isEnabled = true
                binding.layoutDone.visibility = View.VISIBLE
                if (intent.hasExtra("PARAM_GROUP_NAME")) {
                    binding.etGroupName.setText(intent.getStringExtra("PARAM_GROUP_NAME"))
                }
                binding.tvEdit.visibility = View.GONE

                context?.let {
                    title = it.getString(R.string.label_new_group_chat)
                }
                // Mode 1 needs the PARAM_PARTICIPANT_LIST extra. The cast to a non-null map throws
                // if it is absent.
                selectedParticipants =
                    intent.getSerializableExtra("PARAM_PARTICIPANT_LIST") as HashMap<Int, ChatUser>
                participants.addAll(selectedParticipants.values)
                adapter?.notifyDataSetChanged()
                // The count is the size of the passed-in map. For example, 4 entries format
                // selected_participants with 4.
                binding.tvParticipantsCount.text = getString(R.string.selected_participants, participants.size)
            }
            2 -> {
                // Modes 2, 3, 5 and 8 all need a conversationId. Each starts with a reset fetch
                // using an empty query.
                if (conversationId != null) {
                    binding.llGroupName.visibility = View.VISIBLE
                    binding.etGroupName.setText(title)
                    binding.etGroupName.isEnabled = false
                    binding.llParticipantList.visibility = View.VISIBLE
                    binding.llSearch.visibility = View.VISIBLE
                    binding.tvEdit.visibility = View.VISIBLE
                    editState = 0
                    conversationId?.let {
                        presenter.fetchParticipants(true, it, "")
                    }
                } else {
                    finish()
                }
            }
            3 -> {
                binding.llAddParticipants.visibility = View.GONE
                if (conversationId != null) {
                    binding.llParticipantList.visibility = View.VISIBLE
                    binding.llGroupName.visibility = View.GONE
                    binding.llSearch.visibility = View.VISIBLE
                    editState = 2
                    conversationId?.let {
                        presenter.fetchParticipants(true, it, "")
                    }
                } else {
                    finish()
                }
            }
            5 -> {
                // Mode 5 shows the add row only when canAddMembers is YES, and labels it for
                // adding faculties.
                if (canAddMembers == TriState.YES.value) {
                    binding.llAddParticipants.visibility = View.VISIBLE
                    binding.tvAddParticipants.text = getString(R.string.add_faculties)
                } else {
                    binding.llAddParticipants.visibility = View.GONE
                }
                if (conversationId != null) {
                    binding.llParticipantList.visibility = View.VISIBLE
                    binding.llGroupName.visibility = View.GONE
                    binding.llSearch.visibility = View.VISIBLE
                    editState = 2
                    conversationId?.let {
                        presenter.fetchParticipants(true, it, "")
                    }
                } else {
                    finish()
                }
            }
            8 -> {
                if (conversationId != null) {
                    binding.llGroupName.visibility = View.VISIBLE
                    binding.etGroupName.setText(title)
                    binding.etGroupName.isEnabled = false
                    binding.llSearch.visibility = View.VISIBLE
                    binding.llParticipantList.visibility = View.VISIBLE
                    // In mode 8 non-admins lose both the Edit button and the add row.
                    if (isAdmin == TriState.YES.value) {
                        binding.tvEdit.visibility = View.VISIBLE
                    } else {
                        binding.tvEdit.visibility = View.GONE
                        binding.llAddParticipants.visibility = View.GONE
                    }
                    editState = 0
                    conversationId?.let {
                        presenter.fetchParticipants(true, it, "")
                    }
                } else {
                    finish()
                }
            }
        }

        binding.tvTitle.text = title
        binding.ivGroupIcon.setImageDrawable(
            ActivityUtils.getDrawableCompat(
                R.drawable.ic_group_chat_black, this
            )
        )

        // The button toggles two states. From 0 it unlocks the name field. From 1 it sends the
        // typed name, then relocks the field at once without waiting for the presenter;
        // onGroupNameUpdated sets the final text when the rename succeeds.
        binding.tvEdit.setOnClickListener {
            when (editState) {
                0 -> {
                    editState = 1
                    binding.tvEdit.text = getString(R.string.save)
                    binding.etGroupName.isEnabled = true
                }
                1 -> {
                    editState = 0
                    conversationId?.let {
                        presenter.updateGroupName(it, binding.etGroupName.text.toString())
                    }
                    binding.tvEdit.text = getString(R.string.edit)
                    binding.etGroupName.isEnabled = false
                }
            }
        }

        // The search field is looked up by id rather than through the binding.
        searchEditText = findViewById(R.id.et_search)
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each change pushes the trimmed text. The subject is created below, and the
                // null-safe call drops any event sent before it exists.
                searchSubject?.onNext(s.toString().trim())
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Each debounced query refetches from the first page (reset true). An error is printed and
        // ends the subscription, so later typing fetches nothing.
        searchSubject = PublishSubject.create()
        searchDisposable = searchSubject?.debounce(TEXT_CHANGE_DEBOUNCE_INTERVAL, TimeUnit.MILLISECONDS)
                ?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe({ query ->
                    conversationId?.let {
                        presenter.fetchParticipants(true, it, query)
                    }
                }, {
                    it.printStackTrace()
                })

        // Loads the next page when the last row becomes visible. For example, with 20 items and
        // last visible position 19, a fetch with reset false runs if the presenter is not loading
        // and can load more. Mode 1 is excluded because its list is local.
        binding.rvParticipants.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val lastPosition = layoutManager!!.findLastVisibleItemPosition()
                val adapter = recyclerView.adapter
                if (adapter != null && lastPosition + 1 == adapter.itemCount && !presenter.isLoading()) {
                    if (presenter.canLoadMore() && uiType != 1) {
                        conversationId?.let {
                            presenter.fetchParticipants(
                                false,
                                it,
                                searchEditText?.text.toString()
                            )
                        }
                    }
                }
            }
        })

        // Mode 1 returns the selection and the typed name to the caller instead of opening a
        // picker. Modes 2 and 5, and mode 8 for admins, open SelectRecipientActivity under request
        // code 102, which onActivityResult checks. Mode 5 also sets the course-chat flag.
        binding.llAddParticipants.setOnClickListener {
            when(uiType){
                1 -> {
                    val i = Intent()
                    i.putExtra("extra_selected_items", selectedParticipants)
                    i.putExtra("PARAM_GROUP_NAME", binding.etGroupName.text.toString())
                    setResult(RESULT_OK, i)
                    finish()
                }
                5 -> {
                    val intent = Intent(this, SelectRecipientActivity::class.java)
                    intent.putExtra("PARAM_CONVERSATION_ID", conversationId)
                    intent.putExtra("extra_title", title)
                    intent.putExtra("extra_is_course_chat", true)
                    intent.putExtra("extra_type", "update_group_chat")
                    startActivityForResult(intent, 102)
                }
                2 -> {
                    val intent = Intent(this, SelectRecipientActivity::class.java)
                    intent.putExtra("PARAM_CONVERSATION_ID", conversationId)
                    intent.putExtra("extra_title", title)
                    intent.putExtra("extra_type", "update_group_chat")
                    startActivityForResult(intent, 102)
                }
                8 -> {
                    if(isAdmin == TriState.YES.value){
                        val intent = Intent(this, SelectRecipientActivity::class.java)
                        intent.putExtra("PARAM_CONVERSATION_ID", conversationId)
                        intent.putExtra("extra_title", title)
                        intent.putExtra("extra_type", "update_group_chat")
                        startActivityForResult(intent, 102)
                    }
                }
            }
        }

        // The click is throttled against repeat taps. A non-empty name is required, and the map's
        // keys are sent as the member list.
        ViewClickUtils.setThrottledClickListener(binding.btnDone) {
            if (!TextUtils.isEmpty(binding.etGroupName.text.toString())) {
                presenter.createGroup(
                    2, binding.etGroupName.text.toString(), ArrayList(selectedParticipants.keys)
                )
            } else {
                Toast.makeText(this, getString(R.string.gp_name_required), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun createBottomSheet() {
        bottomSheet = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.layout_bottomsheet_chats_new, null)
        val option1 = sheetView.findViewById<TextView>(R.id.tv_option_1)
        val option2 = sheetView.findViewById<TextView>(R.id.tv_option_2)
        val option3 = sheetView.findViewById<TextView>(R.id.tv_cancel)
        option3.setOnClickListener {
            bottomSheet?.dismiss()
        }

        // The second option removes the selected user, the first one toggles their reply permission
        bottomSheet?.setOnShowListener {
            // With no selected user the sheet dismisses itself as soon as it shows.
            if (selectedUser != null) {
                // The faculty-removal branch needs mode 5, the delete permission from the intent,
                // and a tutor as the selected user. The inner when repeats the tutor check, so it
                // always matches here.
                if ((uiType == 5 && canDeleteMembers == TriState.YES.value && (selectedUser?.getUserType() == AppConstants.UserRole.TUTOR.value))
                ) {
                    when {
                        selectedUser?.getUserType() == AppConstants.UserRole.TUTOR.value -> {
                            option2.visibility = View.VISIBLE
                            option2.text = option2.context.getString(R.string.remove_faculty)
                            option2.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_close_cross_seconday, 0, 0, 0
                            )
                            option2.setOnClickListener {
                                val title = option2.context.getString(R.string.remove_confirmation)
                                val confirmationText =  option2.context.getString(R.string.are_you_sure_wanna_remove_faculty_from_gp)
                                val negativeButtonText = option2.context.getString(R.string.delete_caps)
                                val dialogListener = object : ConfirmDialog.ConfirmDialogListener {
                                    override fun onNegativeClick(dialogId: Int) {}
                                    override fun onPositiveClick(dialogId: Int) {
                                        // Removal runs only when both the user id and the
                                        // conversation id are present.
                                        selectedUser?.getUserId()?.let { userId ->
                                            conversationId?.let { conversationId ->
                                                presenter.removeParticipant(conversationId, userId)
                                            }
                                        }
                                    }
                                }

                                ConfirmDialog(
                                    this,
                                    3,
                                    R.drawable.ic_delete_dialog,
                                    title,
                                    confirmationText,
                                    negativeButtonText,
                                    dialogListener,
                                    false,
                                    ""
                                ).show()
                                // The sheet closes right after the confirm dialog opens. The
                                // dialog's listener still reads selectedUser, which stays set
                                // until the next options click.
                                bottomSheet?.dismiss()
                            }
                        }
                    }
                } else {
                    // Modes 3 and 5 get no general removal option. Every other mode shows a
                    // remove-participant option.
                    if (uiType == 3 || uiType == 5) {
                        option2.visibility = View.GONE
                    } else {
                        option2.visibility = View.VISIBLE
                        option2.text = option2.context.getString(R.string.label_remove_participants)
                        option2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close_cross_seconday, 0, 0, 0)
                        option2.setOnClickListener {
                            val title = option2.context.getString(R.string.remove_confirmation)
                            val confirmationText =  option2.context.getString(R.string.are_you_sure_wanna_remove_participant_from_gp)
                            val negativeButtonText = "DELETE"
                            val dialogListener = object : ConfirmDialog.ConfirmDialogListener {
                                override fun onNegativeClick(dialogId: Int) {}
                                override fun onPositiveClick(dialogId: Int) {
                                    // A confirmed removal acts only in mode 2, or in mode 8 for
                                    // admins. Even then it also needs the conversation's own
                                    // canDeleteMembers to be YES, otherwise the user sees a
                                    // no-permission toast.
                                    if (uiType == 2 || (isAdmin == TriState.YES.value &&
                                                    uiType == 8)
                                    ) {
                                        if (conversation?.getPermissions()
                                                ?.getCanDeleteMembers() == TriState.YES.value
                                        ) {
                                            selectedUser?.getUserId()?.let { userId ->
                                                conversationId?.let { conversationId ->
                                                    presenter.removeParticipant(conversationId, userId)
                                                }
                                            }
                                        }else{
                                            showToast(option2.context.getString(R.string.you_dont_have_required_permission))
                                        }
                                    }
                                }
                            }

                            ConfirmDialog(
                                this,
                                3,R.drawable.ic_delete_dialog,
                                title,
                                confirmationText,
                                negativeButtonText,
                                dialogListener,
                                false,
                                ""
                            ).show()
                            bottomSheet?.dismiss()
                        }
                    }
                }
                // The label follows the user's current canReply value: 1 offers turning replies
                // off, any other value except -1 offers turning them on, and -1 keeps whatever
                // label was set last.
                option1.visibility = View.VISIBLE
                if (selectedUser?.getPermissions()?.getCanReply() == -1) {
                }
                else {
                    if (selectedUser?.getPermissions()?.getCanReply() == 1) {
                        option1.text = option1.context.getString(R.string.label_turn_off_reply)
                        option1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_off_replies, 0, 0, 0)

                    } else {
                        option1.text = option1.context.getString(R.string.label_turn_on_reply)
                        option1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_on_replies, 0, 0, 0)
                    }
                }
                option1.setOnClickListener {
                    // Gated by the conversation's canTurnOffReply. The new value inverts the
                    // current one: canReply 1 sends 0, and anything else sends 1.
                    if(conversation?.getPermissions()?.getCanTurnOffReply() == TriState.YES.value){
                        selectedUser?.getUserId()?.let { userId ->
                            conversationId?.let { conversationId ->
                                val currentReplyPermission =
                                    selectedUser?.getPermissions()?.getCanReply() == 1
                                presenter.updateReplyPermission(conversationId, userId, if (currentReplyPermission) 0 else 1)
                            }
                        }
                    }
                    else{
                        showMessage(R.string.you_dont_have_required_permission)
                    }
                    bottomSheet?.dismiss()
                }
            } else {
                bottomSheet?.dismiss()
            }
        }
        bottomSheet?.setContentView(sheetView)

        option3.setOnClickListener {
            bottomSheet?.dismiss()
        }
    }

    /**
     * Clears the loading flag and passes the filtered list to the adapter with the presenter's
     * reset choice. The header reads, for example, "Participants (12)" for a total of 12, and just
     * the label for -1 or 0. Only modes 2, 3 and 8 update that header. The empty view is then
     * toggled from the adapter's item count.
     */
    override fun onParticipantsFetched(
        data: ParticipantsResponseModel,
        shouldReset: Boolean,
        filteredParticipantsList: ArrayList<ChatUser>
    ) {
        presenter.setLoading(false)
        data.let {
            it.getParticipantsResponse()?.let { participantsResponse ->
                participantsResponse.getParticipantList()?.let {
                    binding.llParticipants.visibility = View.VISIBLE
                    binding.llNoParticipants.visibility = View.GONE
                    adapter?.updateParticipants( filteredParticipantsList, shouldReset)
                    val title = StringBuilder()
                    if (participantsResponse.getTotalCount() == -1 || participantsResponse.getTotalCount() == 0
                    ) {
                        title.append(applicationContext.getString(R.string.label_participants))
                    } else {
                        title.append(applicationContext.getString(R.string.label_participants))
                            .append(" (").append(participantsResponse.getTotalCount()).append(")")
                    }
                    when (uiType) {
                        2, 3, 8 -> {
                            binding.tvParticipantsCount.text = title
                        }
                    }
                }
            }
        }
        val itemCount = adapter?.getItemCount()
        if (itemCount != null) {
            if (itemCount > 0) {
                binding.llNoParticipants.visibility = View.GONE
            } else {
                binding.llNoParticipants.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Mode 1 always returns the current selection and name with RESULT_OK, so the caller keeps any
     * edits. After a rename, the caller gets a flag to refresh. Otherwise default back handling
     * applies.
     */
    override fun onBackPressed() {
        if (uiType == 1) {
            val i = Intent()
            i.putExtra("extra_selected_items", selectedParticipants)
            i.putExtra("PARAM_GROUP_NAME", binding.etGroupName.getText().toString())
            setResult(RESULT_OK, i)
            finish()
        } else if (nameUpdated) {
            val intent = Intent()
            intent.putExtra("EXT_TO_UPDATE_CONVERSTAION", true)
            setResult(RESULT_OK, intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The binding is inflated before setupScreen touches views. The presenter is injected and
     * attached first because setupScreen already calls it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateGroupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        injectDependencies()
        setupScreen()
        setupToolbar()
    }

    /**
     * Completes the subject, disposes the debounce subscription so no fetch fires after
     * destruction, then detaches the presenter.
     */
    override fun onDestroy() {
        super.onDestroy()
        searchSubject?.onComplete()
        if(searchDisposable != null && searchDisposable?.isDisposed == false) {
            searchDisposable?.dispose()
        }
        presenter.onDetach()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun injectDependencies() {
        // Relies on BaseActivity providing activityComponent here. onAttach registers this
        // activity as the presenter's view.
        activityComponent!!.inject(this)
        presenter.onAttach(this)
    }

    /**
     * After any participant change, the first page is refetched with the current search text so
     * the list reflects the change.
     */
    override fun onParticipantsUpdated() {
        conversationId?.let {
            presenter.fetchParticipants(true, it, searchEditText?.text.toString())
        }
    }

    /**
     * The presenter has confirmed the rename, so the field and toolbar title are updated, the
     * field is locked again, and back will report the change.
     */
    override fun onGroupNameUpdated(name: String) {
        binding.etGroupName.setText(name)
        binding.tvTitle.setText(name)
        this.editState = 0
        binding.etGroupName.isEnabled = false
        nameUpdated = true
        showSuccessMessage(getString(R.string.gp_name_updated_successfully))
    }

    /**
     * Posts a ConversationEvent on the application's Rx bus before finishing with RESULT_OK and a
     * result extra of 1.
     */
    override fun onGroupCreated(conversationId: String) {
        (application as ValmeraApplication).getRxBus()
                .send(ConversationEvent(conversationId))
        val i = Intent()
        i.putExtra("extra_result_intent", 1)
        setResult(RESULT_OK, i)
        finish()
    }

    /**
     * Your own row opens your profile when canOpenOwnProfile allows it. Any other row, or your own
     * when that check fails, opens a profile only for students and only when
     * canOpenParticipantProfile allows it.
     */
    override fun onParticipantClick(chatUser: ChatUser) {
        if(presenter.canOpenOwnProfile()) {
            if (chatUser.getUserId() == presenter.getCurrentUser().id) {
                openUserProfile(chatUser.getUserId())
                return
            }
        }
        if(presenter.canOpenParticipantProfile()) {
            if (chatUser.getUserType() == AppConstants.UserRole.STUDENT.value)
                openUserProfile(chatUser.getUserId())
        }
    }

    override fun onParticipantOptionsClick(user: ChatUser) {
        when (uiType) {
            1 -> {
                // No options while participants of a new group are being picked
            }
            else -> {
                // Admin participants never get the options sheet.
                if(user.getPermissions()?.isAdmin() != TriState.YES.value) {
                    selectedUser = user
                    bottomSheet?.show()
                }
            }
        }
    }

    private fun openUserProfile(id: Int) {
        val intent = Intent(this, UserProfileActivity::class.java)
        // The profile screen receives the user id as a string.
        intent.putExtra("EXTRA_USER_ID", id.toString())
        startActivity(intent)
    }

    /**
     * Only an OK result for request 102 that carries data refreshes the list from the first page
     * and shows the success message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 102 && resultCode == RESULT_OK) {
            data?.let {
                conversationId?.let {
                    presenter.fetchParticipants(true, it, "")
                }
                showSuccessMessage(getString(R.string.information_updated))
            }
        }
    }

}
