/*
 * Serves as a fake contacts provider for tests. Each query, whatever its URI, selection or sort,
 * returns every constructor row in order as display-name and number columns. Writes change nothing
 * and report null or zero rows. The class is abstract, so a test subclasses it to supply the rows.
 */
package co.valmera.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract

/** The device contacts a test sets up (`Robolectric.setupContentProvider`): each row a name and a number. */
abstract class DeviceContacts(private vararg val rows: Pair<String, String>) : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.DATA1)).apply {
            rows.forEach { (name, number) -> addRow(arrayOf(name, number)) }
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
