package co.valmera.app.data.model.dynamiccards.cards

import com.google.gson.JsonElement

/** The home cards of a tab's query, kept whole. */
class FetchCardsResponseModel {
    var data: JsonElement? = null
}
