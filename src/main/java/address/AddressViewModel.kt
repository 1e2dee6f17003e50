/*
 * Loads, deletes and saves shipping addresses through DataManager. Each call publishes into its
 * own LiveData through publish on one shared CompositeDisposable, with a lambda that maps the
 * response. The parsed list is kept in loaded so that delete can turn a list position into an
 * address id. Because of that, deleteShipmentAddress does nothing until a fetch has filled loaded.
 * onCleared clears all pending calls.
 */
package address

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.ui.common.videostore.batchdetail.overview.AddShipmentAddressModel
import co.valmera.app.ui.common.videostore.batchdetail.overview.ShipmentAddressModel
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import resource.Resource
import schedulers.SchedulerProvider
import viewmodels.publish

/** The user's shipping addresses: the list, deleting one (by its list position) and saving one. */
class AddressViewModel(private val dataManager: DataManager, private val scheduler: SchedulerProvider) : ViewModel() {

    private val disposables = CompositeDisposable()
    private val addresses = MutableLiveData<Resource<ArrayList<ShipmentAddressModel>>>()
    private val deleteAddress = MutableLiveData<Resource<String>>()
    private val updateAddress = MutableLiveData<Resource<ShipmentAddressResponse>>()
    /**
     * Replaced each time the fetch mapping runs, and read only by deleteShipmentAddress.
     */
    private var loaded: List<ShipmentAddressModel> = emptyList()

    fun getShipmentAddressesLiveData(): LiveData<Resource<ArrayList<ShipmentAddressModel>>> = addresses
    fun getDeleteAddressLiveData(): LiveData<Resource<String>> = deleteAddress
    fun getUpdateAddressLiveData(): LiveData<Resource<ShipmentAddressResponse>> = updateAddress

    fun fetchShipmentAddresses() = disposables.publish(addresses, dataManager.fetchShipmentAddresses(), scheduler) {
        // Parses the response's "data" member, and the TypeToken keeps the
        // ArrayList<ShipmentAddressModel> element type for Gson.
        Gson().fromJson<ArrayList<ShipmentAddressModel>>(it.get("data"), object : TypeToken<ArrayList<ShipmentAddressModel>>() {}.type)
            .also { list -> loaded = list }
    }

    fun deleteShipmentAddress(position: Int) {
        // A position outside loaded, or an address with a null id, returns quietly and publishes
        // nothing to deleteAddress.
        val id = loaded.getOrNull(position)?.id ?: return
        disposables.publish(deleteAddress, dataManager.deleteShipmentAddress(id), scheduler) { it.message }
    }

    /**
     * The payload goes through Gson's tree form to become the JsonObject request body, and the
     * reply is parsed into ShipmentAddressResponse.
     */
    fun updateShipmentAddress(payload: AddShipmentAddressModel, id: Int) = disposables.publish(
        updateAddress, dataManager.updateShipmentAddress(id, Gson().toJsonTree(payload).asJsonObject), scheduler
    ) { Gson().fromJson(it, ShipmentAddressResponse::class.java) }

    override fun onCleared() {
        disposables.clear()
    }
}
