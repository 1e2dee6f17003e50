package co.valmera.app.data.model.tabs

/** A tab of a tabbed screen: its [type] (e.g. sms, email, live) and the name shown. */
data class StudyMaterialTabModel(val type: String, val tabName: String)
