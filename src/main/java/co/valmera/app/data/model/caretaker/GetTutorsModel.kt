package co.valmera.app.data.model.caretaker

import co.valmera.app.data.model.base.UserBaseModel

/** The tutors under the signed-in caretaker (caretaker tutors call); empty for a tutor who is no caretaker. */
class GetTutorsModel {
    var tutors: ArrayList<UserBaseModel>? = null
}
