package co.valmera.app.data.model.chatV2

/** A chat category the user picks; kept in sets, no member is read yet. */
class Category
