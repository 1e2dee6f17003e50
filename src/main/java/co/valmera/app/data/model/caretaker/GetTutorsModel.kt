package co.valmera.app.data.model.caretaker

/** The caretaker's tutors (caretaker tutors call); handed to the view whole. */
class GetTutorsModel
