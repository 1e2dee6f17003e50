package co.valmera.app.data.model.chat

/** A stored chat message; passed on, no member is read. */
class DbMessage
