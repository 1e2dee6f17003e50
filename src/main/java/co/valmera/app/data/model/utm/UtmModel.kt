package co.valmera.app.data.model.utm

/** The install campaign read from the Play referrer. */
class UtmModel(
    val source: String,
    val medium: String,
    val campaign: String,
    val term: String,
    val content: String,
    val anid: String
)
