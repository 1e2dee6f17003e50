/*
 * Reads the state list as JSON from the intent and any address being edited as a Parcelable, then
 * fills the form. On save it builds an AddShipmentAddressModel from the form and sends it with
 * Gson: an update by id when editing, an add otherwise. Fields with no input on this screen
 * (address2, landmark, isDefault) are copied from the edited address, or left null or 0 for a new
 * one. Success finishes with the id from the response's data object; failure shows the
 * RetrofitException message.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import databinding.ActivityAddAddressBinding
import io.reactivex.disposables.CompositeDisposable

/**
 * Adds a shipping address, or edits the one in [EditDeleteAddressActivity.EDIT_ADDRESS]; the state is picked from
 * [EditDeleteAddressActivity.STATE_ADDRESS]. Answers RESULT_OK with the saved address's id in ADDRESS_ID.
 */
class AddAddressActivity : BaseActivity() {

    private lateinit var binding: ActivityAddAddressBinding
    private val disposables = CompositeDisposable()
    /**
     * State names only; a spinner position is an index into this list.
     */
    private var states: List<String> = emptyList()
    private var editing: ShipmentAddressModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddAddressBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra makes Gson return null, which orEmpty turns into no states; states
        // without a name are dropped.
        states = Gson().fromJson<List<GetOverviewModel.States>?>(
            intent.getStringExtra(EditDeleteAddressActivity.STATE_ADDRESS),
            object : TypeToken<List<GetOverviewModel.States>?>() {}.type
        ).orEmpty().mapNotNull { it.name }
        binding.spAddressState.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, states)
        editing = intent.getParcelableExtra(EditDeleteAddressActivity.EDIT_ADDRESS)
        editing?.let {
            binding.etAddressName.setText(it.name)
            binding.etAddressLine.setText(it.address1)
            binding.etAddressCity.setText(it.city)
            // An unknown state gives indexOf -1, raised to 0, so the first state is selected.
            binding.spAddressState.setSelection(states.indexOf(it.state).coerceAtLeast(0))
            // A null pincode sets empty text.
            binding.etAddressPincode.setText(it.pincode?.toString())
            binding.etAddressMobile.setText(it.mobileNumber)
        }
        binding.btnSaveAddress.setOnClickListener { save() }
    }

    private fun save() {
        val payload = AddShipmentAddressModel(
            binding.etAddressName.text.toString().trim(),
            binding.etAddressLine.text.toString().trim(),
            editing?.address2,
            editing?.landmark,
            binding.etAddressCity.text.toString().trim(),
            binding.spAddressState.selectedItem as String?,
            binding.etAddressPincode.text.toString().toIntOrNull(),
            binding.etAddressMobile.text.toString().trim(),
            editing?.isDefault ?: 0
        )
        val dataManager = (application as ValmeraApplication).applicationComponent.dataManager()
        val scheduler = (application as ValmeraApplication).applicationComponent.schedulerProvider()
        val body = Gson().toJsonTree(payload).asJsonObject
        // Editing chooses the update call by the edited id; otherwise a new address is added.
        val call = editing?.let { dataManager.updateShipmentAddress(it.id, body) } ?: dataManager.addShipmentAddress(body)
        showLoading()
        disposables.add(call.subscribeOn(scheduler.io()).observeOn(scheduler.ui()).subscribe({ answer: JsonObject ->
            hideLoading()
            setResult(RESULT_OK, Intent().putExtra(EditDeleteAddressActivity.ADDRESS_ID,
                answer.getAsJsonObject("data").get("id").asInt))
            finish()
        }, { error ->
            hideLoading()
            // A non-Retrofit error passes null to onError.
            onError((error as? co.valmera.app.data.network.retrofit.RetrofitException)?.getErrorMessage())
        }))
    }

    override fun onDestroy() {
        // Drops a pending request so no result is set after the activity is destroyed.
        disposables.clear()
        super.onDestroy()
    }
}
