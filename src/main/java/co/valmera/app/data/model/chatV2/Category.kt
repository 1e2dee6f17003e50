package co.valmera.app.data.model.chatV2

/** A chat category the user picks (selected: the user has joined it); kept in sets by identity. */
class Category {
    var id: Int = 0
    var name: String? = null
    var selected: Boolean = false
}
