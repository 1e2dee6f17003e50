/*
 * Builds an AlertDialog that lists each child's name from the param_list argument. Tapping a name
 * passes that child to the pick callback, and the positive button calls the add callback. Both
 * callbacks come only from setListeners and live only in fields, so a dialog recreated by the
 * system has null callbacks and its taps do nothing until they are set again.
 */
package co.valmera.app.ui.common.drawer

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel

/** A parent's children (argument `param_list`) to pick one from, or a way to link another. */
class DrawerChildrenFragment : DialogFragment() {

    private var onPick: ((StudentBaseModel) -> Unit)? = null
    private var onAdd: (() -> Unit)? = null

    fun setListeners(onPick: (StudentBaseModel) -> Unit, onAdd: () -> Unit) {
        this.onPick = onPick
        this.onAdd = onAdd
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("DEPRECATION")
        val children = arguments?.getParcelableArrayList<StudentBaseModel>("param_list").orEmpty()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.drawer_select_child)
            .setItems(children.map { it.name.orEmpty() }.toTypedArray()) { _, which -> onPick?.invoke(children[which]) }
            .setPositiveButton(R.string.drawer_add_student) { _, _ -> onAdd?.invoke() }
            .create()
    }

    companion object {
        const val TAG = "DrawerChildrenFragment"
    }
}
