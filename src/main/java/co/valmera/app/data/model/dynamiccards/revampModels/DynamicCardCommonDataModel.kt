package co.valmera.app.data.model.dynamiccards.revampModels

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** A card: background colour, texts, image and up to two calls to action (colours are hex strings). */
class DynamicCardCommonDataModel {
    var bgColor: String? = null
    var card: Card? = null

    class Card {
        var title: String? = null
        var titleColor: String? = null
        var imageUrl: String? = null
        var emblem1: Emblem? = null
        var cta: Cta? = null
        var cta2: Cta? = null
    }

    class Emblem {
        var text: String? = null
        var color: String? = null
    }

    class Cta {
        var text: String? = null
        var color: String? = null
        var bgColor: String? = null
        var deeplink: DeeplinkModel? = null
    }
}
