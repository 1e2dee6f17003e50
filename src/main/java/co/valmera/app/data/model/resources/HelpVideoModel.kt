package co.valmera.app.data.model.resources

/** A help video offered on a resources page: its button text and where it plays. */
class HelpVideoModel {
    var buttonText: String? = null
    var url: String? = null
}
