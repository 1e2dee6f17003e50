package co.valmera.app.data.model.tabs

/** One home tab; [screen] names the screen (e.g. "SCREEN_HOME"), [query] its cards query. */
class BottomTabs {
    var screen: String? = null
    var query: String? = null
    var name: String? = null
    var imageUrl: String? = null
    var selectedImageUrl: String? = null
    var isNew: Int? = null
    var isHighlighted: Int? = null
}
