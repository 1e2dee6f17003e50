// Stand-in for the Android-FilePicker builder (droidninja FilePickerBuilder, not served here), with the members
// the app calls. pickPhoto / pickFile open PickerActivity, which lets the system's picker choose the files and
// answers request 233 (SELECTED_PHOTOS) or 234 (SELECTED_DOCS) with the preselected plus the chosen URIs,
// to the activity or fragment that asked.
package picker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.StyleRes
import androidx.fragment.app.Fragment
import sorting.SortType

class PickerBuilder private constructor() {
    private var maxCount = 20
    private val selected = ArrayList<Uri>()
    private var camera = false
    private var theme = 0

    fun setMaxCount(count: Int) = apply { maxCount = count }

    fun setSelectedFiles(files: ArrayList<Uri>) = apply { selected.clear(); selected.addAll(files) }

    fun enableCameraSupport(enable: Boolean) = apply { camera = enable }

    fun sortDocumentsBy(type: SortType) = this

    fun setActivityTheme(@StyleRes theme: Int) = apply { this.theme = theme }

    fun pickPhoto(activity: Activity) = open(activity, PickerActivity.PHOTOS, 233)

    fun pickFile(activity: Activity) = open(activity, PickerActivity.DOCS, 234)

    fun pickPhoto(fragment: Fragment) = open(fragment, PickerActivity.PHOTOS, 233)

    fun pickFile(fragment: Fragment) = open(fragment, PickerActivity.DOCS, 234)

    private fun open(fragment: Fragment, key: String, requestCode: Int) {
        fragment.startActivityForResult(intent(fragment.requireContext(), key), requestCode)
    }

    private fun open(activity: Activity, key: String, requestCode: Int) {
        activity.startActivityForResult(intent(activity, key), requestCode)
    }

    private fun intent(context: Context, key: String) = Intent(context, PickerActivity::class.java)
        .putExtra(PickerActivity.EXTRA_KEY, key)
        .putExtra(PickerActivity.EXTRA_MAX, maxCount)
        .putExtra(PickerActivity.EXTRA_THEME, theme)
        .putParcelableArrayListExtra(PickerActivity.EXTRA_SELECTED, selected)

    companion object {
        val instance: PickerBuilder get() = PickerBuilder()
    }
}
