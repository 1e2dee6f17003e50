package co.valmera.app.data.model.common.deeplink

import com.google.gson.annotations.SerializedName

/** What a live-class deeplink names: the entity (a batch or course) and its ids, the session, and whether to rejoin. */
class ParamList {
    var entityName: String? = null
    var sessionId: Int? = null
    var entityIds: List<String>? = null

    @SerializedName("rejoin")
    private var rejoinFlag: Boolean? = null

    @SerializedName("entityType")
    private var entityTypeName: String? = null

    fun getRejoin(): Boolean = rejoinFlag == true

    fun getEntityType(): String? = entityTypeName
}
