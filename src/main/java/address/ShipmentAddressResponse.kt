package address

import co.valmera.app.ui.common.videostore.batchdetail.overview.ShipmentAddressModel

/** The answer to saving an address: a message and the saved address. */
class ShipmentAddressResponse {
    var message: String? = null
    var data: ShipmentAddressModel? = null
}
