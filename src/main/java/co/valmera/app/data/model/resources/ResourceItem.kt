package co.valmera.app.data.model.resources

/** A video of a batch's resources (Gson); [type] is a CurrencyFormatter.VideoType value or another video type. */
class ResourceItem {
    var type: String = ""
    var id: Int = 0
    var speedControl: Int? = null
    var key: String? = null
    var host: String? = null
    var url: String? = null
    var watermarkUrl: String? = null
    var title: String? = null
    /** AppConstants.TriState: YES hidden from students, NO visible. */
    var isHidden: Int? = null
}
