package co.valmera.app.data.model.antmedia.getExistingSession

/** A live session the server holds, as a rejoin or a fetch returns it. */
class ExistingData(
    val expectedDuration: Long = 0L,
    val isWeb: Int = 0,
    val isSchedule: Int? = null,
    val title: String? = null,
    val batchCode: String? = null,
    val type: Int = 0,
    val isLocalLogEnabled: Boolean = false,
    val streamKey: String? = null
)

/** The same as [ExistingData] with the session type by name. */
class ExistingDataV3(
    val expectedDuration: Long = 0L,
    val isWeb: Int = 0,
    val isSchedule: Int? = null,
    val title: String? = null,
    val batchCode: String? = null,
    val type: String? = null,
    val isLocalLogEnabled: Boolean = false,
    val streamKey: String? = null
)

class GetExistingSessionResponseModel(val existingData: ExistingData)

class GetExistingSessionV3ResponseModel(val existingData: ExistingDataV3)
