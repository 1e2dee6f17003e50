package co.valmera.app.data.model.drawer

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** One entry of the side drawer as the org details serve it: its label and the screen it opens. */
class DrawerOptionsModel {
    var displayName: String? = null
    var deeplinkModel: DeeplinkModel? = null
}
