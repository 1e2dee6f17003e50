// Stand-in for Android-FilePicker's picker screens (not served here): asks the system's picker (ACTION_GET_CONTENT,
// several files) for images or any files, and hands back the preselected URIs plus the chosen ones, at most the
// maximum count, under SELECTED_PHOTOS or SELECTED_DOCS.
package picker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class PickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getIntExtra(EXTRA_THEME, 0).takeIf { it != 0 }?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT)
                .setType(if (intent.getStringExtra(EXTRA_KEY) == PHOTOS) "image/*" else "*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 1)
        }
    }

    @Deprecated("Deprecated in Activity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED)
        } else {
            val chosen = LinkedHashSet<Uri>(intent.getParcelableArrayListExtra<Uri>(EXTRA_SELECTED) ?: arrayListOf())
            data.clipData?.let { clip -> (0 until clip.itemCount).forEach { chosen.add(clip.getItemAt(it).uri) } }
            data.data?.let { chosen.add(it) }
            setResult(RESULT_OK, Intent().putParcelableArrayListExtra(intent.getStringExtra(EXTRA_KEY),
                ArrayList(chosen.take(intent.getIntExtra(EXTRA_MAX, chosen.size)))))
        }
        finish()
    }

    companion object {
        const val PHOTOS = "SELECTED_PHOTOS"
        const val DOCS = "SELECTED_DOCS"
        const val EXTRA_KEY = "picker_result_key"
        const val EXTRA_MAX = "picker_max_count"
        const val EXTRA_THEME = "picker_theme"
        const val EXTRA_SELECTED = "picker_selected"
    }
}
