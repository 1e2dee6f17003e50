package co.valmera.app.material

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.batch.BatchKit
import co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialFragment
import co.valmera.app.ui.common.utils.dialogs.CommonInputDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** Shared set-up of the study material tests: the list a host shows, its rows, their options, the input dialog. */
internal object MaterialKit {

    fun FragmentActivity.material() = supportFragmentManager.findFragmentById(R.id.studyMaterialContainer) as StudyMaterialFragment

    private fun Activity.rowViews(): List<View> =
        findViewById<RecyclerView>(R.id.rv_study_material)!!.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    fun Activity.rows() = rowViews().map { it.findViewById<TextView>(R.id.tvMaterialName)!!.text.toString() }

    /** The list shown once it has loaded [expected]. */
    fun Activity.awaitRows(expected: List<String>): List<String> {
        AppDriver.settle { rows() == expected }
        return rows()
    }

    /** Picks [optionId] (option_edit / option_delete) in the options of the row named [name]. */
    fun Activity.rowOption(name: String, optionId: Int) {
        rowViews().single { it.findViewById<TextView>(R.id.tvMaterialName)!!.text == name }
            .findViewById<View>(R.id.tvMaterialOptions)!!.performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(optionId))
    }

    /** Types [text] into the list's input dialog and submits it. */
    fun StudyMaterialFragment.submitInput(text: String) {
        AppDriver.settle { childFragmentManager.findFragmentByTag(CommonInputDialog.TAG) != null }
        val dialog = (childFragmentManager.findFragmentByTag(CommonInputDialog.TAG) as CommonInputDialog).dialog as AlertDialog
        fun find(view: View): EditText? = view as? EditText
            ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** Taps the add sheet's row [label]. */
    fun StudyMaterialFragment.addSheetRow(label: String) {
        requireView().findViewById<View>(R.id.llAdd)!!.performClick()
        AppDriver.settle { childFragmentManager.findFragmentByTag("ADD_STUDY_MATERIAL_SHEET")?.view != null }
        BatchKit.tapText(childFragmentManager.findFragmentByTag("ADD_STUDY_MATERIAL_SHEET")!!.requireView(), label)
    }
}
