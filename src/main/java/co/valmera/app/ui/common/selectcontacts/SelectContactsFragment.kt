/*
 * Lists the device's phone contacts so the user can search them, select them and send them to the
 * host activity. setUp builds the adapter and then either starts a cursor loader over phone-number
 * rows, when READ_CONTACTS is granted, or asks for that permission; onPermissionResult starts the
 * loader once it is granted. onLoadFinished turns the cursor into ContactModel entries, keeps one
 * entry per number, sorts them and fills the adapter. onDoneClicked checks each selected number
 * against the country code and ISO in the org settings, lists the ones that fail, and passes the
 * rest to the listener that onAttach requires the host to implement.
 */
package co.valmera.app.ui.common.selectcontacts

import android.Manifest
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import co.valmera.app.R
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.ui.base.BaseFragment

import extensions.toVisibility

import databinding.FragmentSelectContactsBinding

import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import utils.NumberUtils
import utils.displayMessage

import kotlinx.coroutines.Dispatchers

import base.AnnouncementPresenterBase
import base.OnlinePayView

import androidx.loader.app.LoaderManager

import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

class SelectContactsFragment : BaseFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onCreateView and cleared in onDestroy; every access uses !!, so view methods must
     * only run between those two calls.
     */
    private var binding: FragmentSelectContactsBinding? = null

    @Inject
    lateinit var presenter: AnnouncementPresenterBase<OnlinePayView>

    @Inject
    lateinit var numberUtils: NumberUtils

    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Assigned in setUp. The search listener and onDoneClicked read it, so neither may run before
     * setUp.
     */
    private lateinit var adapter: AddFromContactsAdapter
    private var listener: OnContactsSelectedListener? = null
    private val contentUri: Uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
    /**
     * Sorts by display name without regard to case.
     */
    private val sortOrder = "upper(${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}) ASC"
    private var contacts = ArrayList<ContactModel>()
    /**
     * Maps a number with its spaces removed to its contact, so a later row with the same key
     * replaces an earlier one.
     */
    private var contactsByMobile = HashMap<String, ContactModel>()

    companion object {
        private const val IS_SINGLE_SELECT = "param_is_single_select"

        // The flag goes into the arguments, so it survives fragment recreation; setUp reads it and
        // treats a missing value as false.
        fun newInstance(isSingleSelect: Boolean) = SelectContactsFragment().apply {
            arguments = Bundle().apply {
                putBoolean(IS_SINGLE_SELECT, isSingleSelect)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentSelectContactsBinding.inflate(inflater, container, false)
        registerCallbacks()
        return binding!!.root
    }

    fun registerCallbacks() {
        // Injection runs in onCreateView, so presenter is ready and attached before setUp uses it
        // for permissions.
        getFragmentComponent().inject(this)
        presenter.onAttach(this)
    }

    override fun setUp(view: View) {
        val isSingleSelect = arguments?.getBoolean(IS_SINGLE_SELECT) ?: false
        setupClickListeners()
        binding!!.recyclerView.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity)
            adapter = AddFromContactsAdapter(activity, ArrayList(), isSingleSelect)
            // Inside apply, adapter means the RecyclerView's adapter; this line casts it and
            // stores it in the fragment's field for filtering and selection.
            this@SelectContactsFragment.adapter = adapter as AddFromContactsAdapter
        }
        if (hasPermission(Manifest.permission.READ_CONTACTS)) {
            setProgressVisible(true)
            setDoneButtonVisibility(false)
            // This loader is scoped to the activity, so an existing loader with id 1 is reused and
            // its last cursor is delivered again.
            LoaderManager.getInstance(requireActivity()).initLoader(1, null, this)
        } else askPermissions(1, *presenter.getPermissions(
                Manifest.permission.READ_CONTACTS))
        setupSearchView()
    }

    /**
     * With no projection or selection, every column of every phone-number row is loaded, ordered
     * by sortOrder.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> = CursorLoader(getActivityContext(), contentUri, null, null, null, sortOrder)

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        lifecycleScope.launch {
            // Cleared first, so a redelivered cursor replaces the map's contents instead of adding
            // to them.
            contactsByMobile.clear()
            while (cursor.moveToNext()) {
                // A row that throws is printed and skipped; the loop goes on with the next row.
                try {
                    val contactModel = ContactModel()
                    val nameFieldColumnIndex = cursor
                            .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    contactModel.name = if (nameFieldColumnIndex != -1) cursor.getString(nameFieldColumnIndex) else ""
                    val mobileFieldColumnIndex = cursor
                            .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA1)
                    contactModel.mobile = if (mobileFieldColumnIndex == -1) null else cursor.getString(mobileFieldColumnIndex)
                    // Keyed by the number without spaces, so the same number is listed once
                    contactModel.mobile?.let {
                        // For example, "12 34" and "1234" both become key "1234", and only the
                        // later row stays.
                        contactsByMobile[it.replace(" ", "")] = contactModel
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            // The HashMap loses the cursor's order, so the list is sorted again here using
            // ContactModel's own ordering.
            contacts = ArrayList(contactsByMobile.values)
            contacts.sort()
            withContext(Dispatchers.Main) {
                setProgressVisible(false)
                setDoneButtonVisibility(true)
                populateAdapter()
            }
        }
    }

    fun setupSearchView() = binding!!.searchLayout.run {
        searchView.setBackgroundColor(ContextCompat.getColor(
                requireContext(), R.color.white))
        searchView.setOnSearchClickListener { hideSearchHint() }
        searchView.setOnCloseListener { showSearchHint() }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Runs the adapter's filter on every keystroke. A null text would throw because of
                // the non-null assertion.
                if (newText!!.isEmpty()) adapter.filter.filter("")
                else adapter.filter.filter(newText)
                return true
            }

            // Returning false leaves submit to SearchView's default handling, since filtering has
            // already run on each change.
            override fun onQueryTextSubmit(query: String?): Boolean = false
        })
    }

    private fun showSearchHint(): Boolean {
        binding!!.searchLayout.searchHint.visibility = View.VISIBLE
        // Returning false lets SearchView finish its default close behaviour after the hint is
        // shown.
        return false
    }

    private fun hideSearchHint() {
        binding!!.searchLayout.searchHint.visibility = View.GONE
    }

    override fun onPermissionResult(requestCode: Int, isPermissionGranted: Boolean) {
        if (isPermissionGranted) {
            setProgressVisible(true)
            setDoneButtonVisibility(false)
            LoaderManager.getInstance(this).initLoader(1, null, this)
        } else {
            // On denial, progress and Done are hidden and the empty list is pushed, so emptyView
            // is shown.
            showMessage(getString(R.string.permission_required_for_fetching_contact_list), true)
            setProgressVisible(false)
            setDoneButtonVisibility(false)
            populateAdapter()
        }
    }

    /**
     * Shows either the list or emptyView, depending on whether contacts holds any entries.
     */
    private fun populateAdapter() {
        adapter.updateContacts(contacts)
        if (contacts.size > 0) {
            binding!!.recyclerView.visibility = View.VISIBLE
            binding!!.emptyView.visibility = View.GONE
        } else {
            binding!!.recyclerView.visibility = View.GONE
            binding!!.emptyView.visibility = View.VISIBLE
        }
    }

    fun setupClickListeners() {
        binding!!.run {
            doneButton.setOnClickListener { onDoneClicked() }
            searchLayout.root.setOnClickListener { onSearchClicked() }
        }
    }

    fun onDoneClicked() {
        if (adapter.selectedContacts
                        .isNotEmpty()) {
            setProgressVisible(true)
            var errorMsg = ""
            var invalidContacts = 0
            // Validation needs the org settings data; without it, a generic error is shown and
            // nothing is sent.
            if (presenter.getDataManager()
                        .getOrgSettingsResponse() != null && presenter.getDataManager()
                        .getOrgSettingsResponse()
                        ?.data != null) {
                val successContacts = ArrayList<ContactModel>()
                for ((_, contactModel) in adapter.selectedContacts) {
                    // Only this new model's mobile is changed, not the instance the adapter holds.
                    val extractedContact = ContactModel(contactModel)
                    // Returns a pair: first says whether the number is valid, second is the number
                    // to use when it is.
                    val validation = numberUtils.validateMobile(
                            contactModel.mobile.orEmpty(),
                            presenter.getDataManager()
                                    .getOrgSettingsResponse()?.data?.countryCode,
                            presenter.getDataManager()
                                    .getOrgSettingsResponse()?.data?.countryISO)
                    if (!validation.first) {
                        // Builds numbered lines; two failures give "1. Ann : 12\n2. Bob : 34\n".
                        invalidContacts++
                        errorMsg += "$invalidContacts. ".plus(contactModel.name)
                                .plus(" : ").plus(contactModel.mobile).plus("\n")
                    } else {
                        extractedContact.mobile = validation.second
                        successContacts.add(extractedContact)
                    }
                }
                setProgressVisible(false)
                if (errorMsg.isNotEmpty()) {
                    // Prefixes the count of failures and the count selected, for example 2 of 5.
                    errorMsg = String.format(getString(R.string.cant_be_added),
                            invalidContacts, adapter.selectedContacts.values.size).plus(errorMsg)
                    requireContext().displayMessage(errorMsg)
                }
                // The listener is called only when at least one number passed, so if all fail the
                // user sees only the message.
                if (listener != null && successContacts.isNotEmpty()) listener!!.onContactsSelected(successContacts)
            } else {
                setProgressVisible(false)
                onError(getString(R.string.error_occurred_try_again))
            }
        } else showToast(getString(R.string.select_contacts_first))
    }

    fun onSearchClicked() {
        // Acts only when the search view is collapsed; it hides the hint and expands the view.
        if (binding!!.searchLayout.searchView.isIconified) {
            binding!!.searchLayout.searchHint.visibility = View.GONE
            binding!!.searchLayout.searchView.isIconified = false
        }
    }

    private fun setDoneButtonVisibility(shouldShow: Boolean) {
        binding!!.doneButton.visibility = shouldShow.toVisibility()
    }

    private fun setProgressVisible(shouldShow: Boolean) {
        binding!!.progressLayout.root.visibility = shouldShow.toVisibility()
    }

    /**
     * Empties the query without submitting it, drops focus and collapses the view; onPause calls
     * it.
     */
    fun clearSearch() = binding!!.searchLayout.run {
        searchView.setQuery("", false)
        searchView.clearFocus()
        searchView.isIconified = true
    }

    /**
     * Nothing to release, because onLoadFinished has already copied the rows into contacts.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) = Unit

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * The presenter is detached and the binding dropped here, after onDestroyView.
     */
    override fun onDestroy() {
        presenter.onDetach()
        listener = null
        binding = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        clearSearch()
    }

    fun clearViewCache() = viewCache.clear()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement OnContactsSelectedListener; otherwise attaching throws a
        // RuntimeException.
        listener = if (context is OnContactsSelectedListener) {
            context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Receives only the contacts whose numbers passed validation, each carrying the number that
     * validateMobile returned.
     */
    interface OnContactsSelectedListener {
        fun onContactsSelected(contactsSet: ArrayList<ContactModel>)
    }
}
