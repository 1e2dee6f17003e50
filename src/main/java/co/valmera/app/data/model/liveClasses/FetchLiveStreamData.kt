package co.valmera.app.data.model.liveClasses

/** The organisation's live-class hours and their price ([perLiveCost] in rupees per hour). */
class FetchLiveStreamData {
    var minimumLive: Int? = null
    var negativeCredits: Long? = null
    var perLiveCost: Float? = null
    var tax: Float? = null
    var durationLeft: String? = null
    var text: String? = null

    // Coins: the balance, the coins an hour costs and the paise a coin is worth
    var iconUrl: String? = null
    var coinsAvailable: Long? = null
    var coinsPerLiveHour: Float? = null
    var coinsPerPaise: Double? = null
}
