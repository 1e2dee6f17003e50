package v4

import java.io.Serializable

/**
 * One downloaded item as the offline store keeps it. [type] is an AppConstants.ContentType value; [filePath] is the
 * file on the device (documents), [path] the media URI (also the download id in media3's DownloadManager).
 */
class Content(
    val id: String,
    val title: String?,
    val description: String?,
    val filePath: String,
    val path: String,
    val mimeType: String?,
    val isEncrypted: Boolean,
    val downloadStatus: Int,
    val host: String,
    val courseId: String,
    val courseName: String?,
    val expiryDateCourse: Long,
    val type: String,
    val drmLicense: String?,
    val assetId: String?
) : Serializable
