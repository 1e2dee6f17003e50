package co.valmera.app.ui.common.offline.manager

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import androidx.fragment.app.FragmentManager
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.offline.DownloadManager
import co.valmera.app.ui.common.offline.player.ExoPlayerActivity
import co.valmera.app.utils.AppConstants
import v4.Content
import v4.CourseData
import v4.DownloadedCourse
import java.io.File
import java.util.concurrent.Executors

/**
 * The app's offline downloads: media3's [downloadManager] over a cache in the app's files, and a small
 * SQLite table of the downloaded items (course, file, status, DRM licence) that the download screens list.
 */
class OfflineManager(private val context: Context) {

    /** Implemented by the screens that show downloads. */
    interface OfflineListener

    /** When the downloads list must be checked online again: [cacheExpiryMs] after [lastSyncTime] (0: never). */
    class CacheSettings(val cacheExpiryMs: Long, val lastSyncTime: Long)

    /** The item last opened in the player. */
    var selectedContent: Content? = null

    private val databaseProvider by lazy { StandaloneDatabaseProvider(context) }

    /** The cache the downloads are kept in (each under its URI); the offline player reads the videos from it. */
    val downloadCache by lazy { SimpleCache(File(context.filesDir, "media_downloads"), NoOpCacheEvictor(), databaseProvider) }

    val downloadManager: DownloadManager by lazy {
        DownloadManager(context, databaseProvider, downloadCache, DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2))
    }

    private val db: SQLiteDatabase by lazy {
        object : SQLiteOpenHelper(context, "offline_downloads.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE downloads (id TEXT PRIMARY KEY, title TEXT, description TEXT, filePath TEXT NOT NULL, " +
                    "path TEXT NOT NULL, mimeType TEXT, isEncrypted INTEGER, downloadStatus INTEGER, host TEXT, courseId INTEGER, " +
                    "courseName TEXT, expiryDateCourse INTEGER, type TEXT, drmLicense TEXT, assetId TEXT)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
    }

    private val prefs get() = context.getSharedPreferences("offline_downloads", Context.MODE_PRIVATE)

    fun getCacheSettings() = CacheSettings(prefs.getLong("cacheExpiryMs", 0), prefs.getLong("lastSyncTime", 0))

    /** The downloads were checked online now. */
    fun markSynced() = prefs.edit().putLong("lastSyncTime", System.currentTimeMillis()).apply()

    /** Records a finished download (or updates its record). */
    fun saveContent(c: Content) {
        db.insertWithOnConflict("downloads", null, ContentValues().apply {
            put("id", c.id); put("title", c.title); put("description", c.description); put("filePath", c.filePath)
            put("path", c.path); put("mimeType", c.mimeType); put("isEncrypted", if (c.isEncrypted) 1 else 0)
            put("downloadStatus", c.downloadStatus); put("host", c.host); put("courseId", c.courseId.toInt())
            put("courseName", c.courseName); put("expiryDateCourse", c.expiryDateCourse); put("type", c.type)
            put("drmLicense", c.drmLicense); put("assetId", c.assetId)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The courses with downloads, each with its file count. */
    fun getCourses(): ArrayList<CourseData> = query(
        "SELECT courseId, courseName, COUNT(*) FROM downloads GROUP BY courseId ORDER BY courseName", emptyArray()
    ) { CourseData(it.getInt(0), it.getString(1), it.getInt(2)) }

    /** A course's downloaded items with the course's expiry. */
    fun getCourseItems(courseId: Int): ArrayList<DownloadedCourse> = query(
        "SELECT courseId, expiryDateCourse FROM downloads WHERE courseId = ?", arrayOf(courseId.toString())
    ) { DownloadedCourse(it.getInt(0), it.getLong(1)) }

    /** The downloaded items of the course named [courseName], or all of them when it is null. */
    fun getContents(courseName: String?): ArrayList<Content> = query(
        "SELECT * FROM downloads" + (if (courseName == null) "" else " WHERE courseName = ?"),
        if (courseName == null) emptyArray() else arrayOf(courseName)
    ) {
        Content(it.str("id")!!, it.str("title"), it.str("description"), it.str("filePath")!!, it.str("path")!!,
            it.str("mimeType"), it.getInt(it.getColumnIndexOrThrow("isEncrypted")) == 1,
            it.getInt(it.getColumnIndexOrThrow("downloadStatus")), it.str("host").orEmpty(), it.str("courseId")!!,
            it.str("courseName"), it.getLong(it.getColumnIndexOrThrow("expiryDateCourse")), it.str("type").orEmpty(),
            it.str("drmLicense"), it.str("assetId"))
    }

    fun deleteContent(id: String) {
        db.delete("downloads", "id = ?", arrayOf(id))
    }

    /** Removes a course's downloads: documents' files, videos from the download manager, and their records. */
    fun removeCourse(courseId: Int) {
        getContents(null).filter { it.courseId == courseId.toString() }.forEach {
            if (it.type == AppConstants.ContentType.DOCUMENT.value.toString()) File(it.filePath).delete()
            else downloadManager.removeDownload(it.path)
            deleteContent(it.id)
        }
    }

    /** Bytes the downloaded files take. */
    fun usedStorage(): Long = getContents(null).sumOf { File(it.filePath).length() }

    /** Plays a downloaded video in the offline player. */
    fun playOffline(
        fm: FragmentManager, title: String?, uri: Uri, extension: String, renderersFactory: RenderersFactory,
        flag: Boolean, host: Int, contentId: String, courseId: Int, type: Int
    ) {
        context.startActivity(Intent(context, ExoPlayerActivity::class.java).putExtra("PARAM_TITLE", title)
            .putExtra("PARAM_URI", uri.toString()).putExtra("PARAM_CONTENT_ID", contentId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun Cursor.str(column: String): String? = getString(getColumnIndexOrThrow(column))

    private fun <T> query(sql: String, args: Array<String>, row: (Cursor) -> T): ArrayList<T> =
        db.rawQuery(sql, args).use { c -> ArrayList<T>().also { while (c.moveToNext()) it.add(row(c)) } }
}
