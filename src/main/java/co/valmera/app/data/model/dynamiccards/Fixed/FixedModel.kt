package co.valmera.app.data.model.dynamiccards.Fixed

/** The fixed subscription card of the tabs answer; passed on, no member is read. */
class FixedModel
