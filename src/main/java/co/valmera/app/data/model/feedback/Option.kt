package co.valmera.app.data.model.feedback

/** An answer option of a feedback request; kept in sets, no member is read yet. */
class Option
