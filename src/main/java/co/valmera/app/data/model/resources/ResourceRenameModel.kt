package co.valmera.app.data.model.resources

/** The answer of a rename, with the list position of the renamed row. */
class ResourceRenameModel(
    var updatedName: String? = null,
    var renamedItemPosition: Int = 0,
    var responseMessage: String = ""
)
