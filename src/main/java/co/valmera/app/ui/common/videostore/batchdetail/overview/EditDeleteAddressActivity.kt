/*
 * Lists the user's shipment addresses and lets them pick a default, edit, delete or add one, then
 * hands the chosen address id back to the caller. fetchShipmentAddresses feeds a LiveData that
 * handleAddressList copies into shipmentAddressList and the adapter. A successful delete triggers
 * a refetch. A successful save, or an add/edit screen returning RESULT_OK, finishes this activity
 * with ADDRESS_ID. Selection and proceed both work on shipmentAddressList, so its indices must
 * match the adapter's rows.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.activity.result.ActivityResult
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import extensions.isFlagOn
import utils.isValid

import databinding.ActivityEditDeleteAddressBinding

import dialogs.ConfirmDialog

import address.AddressViewModel
import address.ShipmentAddressAdapter
import address.ShipmentAddressResponse

import resource.Resource

/**
 * Acts as the adapter's Listener, so row actions arrive as onDeleteAddress, onEditAddress and
 * onAddressSelected.
 */
class EditDeleteAddressActivity : BaseActivity(), ShipmentAddressAdapter.Listener {

    private lateinit var viewModel: AddressViewModel
    private lateinit var binding: ActivityEditDeleteAddressBinding
    private var addressAdapter: ShipmentAddressAdapter? = null
    /**
     * Read from the IS_BUY_PROCESS extra; when true, proceed returns the default address id
     * without saving it.
     */
    private var isBuyProcess = false
    private var overviewCourseModel: GetOverviewModel.OverViewCourseModel =
        GetOverviewModel.OverViewCourseModel()

    /**
     * Mirror of the last successful fetch, holding the same element objects that were handed to
     * the adapter; positions from adapter callbacks index into it.
     */
    private val shipmentAddressList = ArrayList<ShipmentAddressModel>()

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * Activity Result API requires; both add and edit launches report back through
     * onAddressResult.
     */
    private val addressLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onAddressResult(result)
    }

    companion object {
        const val IS_BUY_PROCESS = "IS_BUY_PROCESS"
        const val STATE_ADDRESS = "STATE_ADDRESS"
        const val EDIT_ADDRESS = "EDIT_ADDRESS"
        const val ADDRESS_ID = "ADDRESS_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditDeleteAddressBinding.inflate(layoutInflater)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this, viewModelFactory)
            .get(AddressViewModel::class.java)

        setupToolbar()
        setupRecyclerView()

        // STATE_ADDRESS carries a JSON list of states; the TypeToken supplies the generic list
        // type that Gson cannot infer on its own.
        if (intent.hasExtra(STATE_ADDRESS)) {
            val listType = object : TypeToken<List<GetOverviewModel.States?>?>() {}.type
            overviewCourseModel.states = Gson().fromJson(
                intent.getStringExtra(STATE_ADDRESS),
                listType
            )
        }

        isBuyProcess = intent.getBooleanExtra(IS_BUY_PROCESS, false)
        if (isBuyProcess) {
            // INVISIBLE hides the header but keeps its space in the layout.
            binding.headerLayout.visibility = View.INVISIBLE
            binding.proceedButton.text = getString(R.string.save_and_proceed)
        }

        // Fetching before observing is harmless because LiveData delivers its latest value when
        // the observer is attached.
        reloadAddresses()
        observeViewModel()

        binding.addAddressButton.setOnClickListener { onAddAddressClicked(it) }
        binding.proceedButton.setOnClickListener { onProceedClicked(it) }
    }

    private fun observeViewModel() {
        viewModel.getShipmentAddressesLiveData().observe(this) { handleAddressList(it) }
        viewModel.getDeleteAddressLiveData().observe(this) { handleDeleteResult(it) }
        viewModel.getUpdateAddressLiveData().observe(this) { handleSaveResult(it) }
    }

    private fun handleAddressList(resource: Resource<ArrayList<ShipmentAddressModel>>) {
        when (resource.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.SUCCESS -> {
                hideLoading()
                // A SUCCESS with null data leaves the current list and adapter unchanged.
                resource.data?.let {
                    shipmentAddressList.clear()
                    shipmentAddressList.addAll(it)
                    addressAdapter?.updateList(it)
                }
            }
            ResourceStatus.ERROR -> hideLoading()
            else -> {}
        }
    }

    private fun handleDeleteResult(resource: Resource<String>) {
        when (resource.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.SUCCESS -> {
                hideLoading()
                resource.data?.let(::showToast)
                // Refetches after a delete so the local list and the adapter reflect the removal.
                viewModel.fetchShipmentAddresses()
            }
            ResourceStatus.ERROR -> hideLoading()
            else -> {}
        }
    }

    private fun handleSaveResult(resource: Resource<ShipmentAddressResponse>) {
        when (resource.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.SUCCESS -> {
                hideLoading()
                resource.data?.message?.let(::showToast)

                resource.data?.data?.let {
                    // Finishes only when the returned id passes isValid; otherwise the screen
                    // stays open after the toast.
                    if (it.id.isValid()) {
                        setResult(
                            Activity.RESULT_OK,
                            Intent().apply {
                                putExtra(ADDRESS_ID, it.id)
                            }
                        )
                        finish()
                    }
                }
            }
            ResourceStatus.ERROR -> hideLoading()
            else -> {}
        }
    }

    private fun onAddressResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // Forwards the child screen's id to this activity's caller, using -1 when the extra is
            // missing.
            val addressId = result.data?.getIntExtra(ADDRESS_ID, -1)
            setResult(
                Activity.RESULT_OK,
                Intent().apply {
                    putExtra(ADDRESS_ID, addressId)
                }
            )
            finish()
        }
    }

    private fun setupRecyclerView() {
        binding.addressRecyclerView.setHasFixedSize(true)
        binding.addressRecyclerView.layoutManager = LinearLayoutManager(this)

        addressAdapter = ShipmentAddressAdapter(
            ArrayList(),
            this
        )
        binding.addressRecyclerView.adapter = addressAdapter
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(getString(R.string.select_address))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener {
            onNavigationClicked(it)
        }
    }

    private fun onAddAddressClicked(view: View) {
        // Without the STATE_ADDRESS extra, tapping Add does nothing.
        if (intent.hasExtra(STATE_ADDRESS)) {
            Intent(this, AddAddressActivity::class.java).apply {
                putExtra(STATE_ADDRESS, intent.getStringExtra(STATE_ADDRESS))
                addressLauncher.launch(this)
            }
        }
    }

    private fun onProceedClicked(view: View) {
        // -1 when no address is flagged as default, which leads to the cancel branch below.
        val index = findDefaultPosition()

        if (index.isValid()) {
            if (isBuyProcess) {
                setResult(
                    Activity.RESULT_OK,
                    Intent().apply {
                        putExtra(ADDRESS_ID, shipmentAddressList[index].id)
                    }
                )
                finish()
                return
            }

            // Sends the default row, including its isDefault flag, as an update keyed by its id;
            // the outcome arrives in handleSaveResult, which finishes with that id.
            val shipment = shipmentAddressList[index]
            val payload = AddShipmentAddressModel(
                shipment.name,
                shipment.address1,
                shipment.address2,
                shipment.landmark,
                shipment.city,
                shipment.state,
                shipment.pincode,
                shipment.mobileNumber,
                shipment.isDefault
            )

            viewModel.updateShipmentAddress(payload, shipmentAddressList[index].id)
        } else {
            // With no default selected, the caller receives RESULT_CANCELED.
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
        }
    }

    private fun onNavigationClicked(view: View) {
        onBackPressed()
    }

    override fun onDeleteAddress(position: Int) {
        // The deletion request is sent only from the positive button; cancelling the dialog leaves
        // the list untouched.
        ConfirmDialog(
            this,
            3,
            R.drawable.ic_close_cross_red_circle,
            getString(R.string.delete_address),
            getString(R.string.are_you_sure_wanna_delete_address),
            getString(R.string.yes_delete),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositiveClick(action: Int) {
                    viewModel.deleteShipmentAddress(position)
                }

                override fun onNegativeClick(action: Int) {}
            },
            false
        ).show()
    }

    /**
     * Passes the row model and the states JSON on to the edit screen; its result is handled by
     * onAddressResult like an add.
     */
    override fun onEditAddress(shipmentAddressModel: ShipmentAddressModel) {
        Intent(this, AddAddressActivity::class.java).apply {
            putExtra(EDIT_ADDRESS, shipmentAddressModel)
            putExtra(STATE_ADDRESS, intent.getStringExtra(STATE_ADDRESS))
            addressLauncher.launch(this)
        }
    }

    fun reloadAddresses() {
        viewModel.fetchShipmentAddresses()
    }

    // Index of the last address flagged as default, or -1 if none is.
    fun findDefaultPosition(): Int {
        var index = -1

        // Every matching row overwrites index, e.g. default flags [0, 1, 1] give 2.
        shipmentAddressList.forEachIndexed { idx, item ->
            if (item.isDefault.isFlagOn()) {
                index = idx
            }
        }

        return index
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onAddressSelected(position: Int) {
        // Clearing every flag first leaves exactly one default in the local list; nothing is sent
        // to the server until proceed is tapped.
        shipmentAddressList.forEach {
            it.isDefault = 0
        }

        shipmentAddressList[position].isDefault = 1
        // A full refresh is used because both the old and the new default rows change.
        addressAdapter?.notifyDataSetChanged()
    }
}
