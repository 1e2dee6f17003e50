package co.valmera.app.data.model.student

/** The contacts an add-students call rejected, with the text shown above and below them (Gson). */
class StudentErrorModel {
    var errorList: ArrayList<ContactErrorModel>? = null
    var header: String? = null
    var footer: String? = null
}
