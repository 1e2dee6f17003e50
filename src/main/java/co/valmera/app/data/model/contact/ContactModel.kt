package co.valmera.app.data.model.contact

/** A contact to add as a student: name, mobile and e-mail; ordered by name. */
class ContactModel() : Comparable<ContactModel> {
    var name: String? = null
    var mobile: String? = null
    var email: String? = null

    constructor(other: ContactModel) : this() {
        name = other.name
        mobile = other.mobile
        email = other.email
    }

    override fun compareTo(other: ContactModel): Int = (name ?: "").compareTo(other.name ?: "", ignoreCase = true)
}
