package co.valmera.app.data.model.base

/** An item of the home toolbar as the server lists it; no member is read. */
class ToolbarItem
