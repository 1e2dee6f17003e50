package co.valmera.app.ui.common.chatV2.options

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import chatoptions.OptionsView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The chat-category sheet: its title and a progress bar while the categories load. Cancelling it ends the host. */
open class CategoryBottomSheet(private val listener: CategoryListener) : BottomSheetDialogFragment() {

    interface CategoryListener {
        fun onCategoriesSubmitted(selectedItems: HashSet<Category>)
        fun onSelectionChanged(selectedItems: HashSet<Category>)
        fun onCategoriesApplied(selectedItems: HashSet<Category>)
    }

    private var progress: ProgressBar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = (resources.displayMetrics.density * 24).toInt()
        progress = ProgressBar(context)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                setText(R.string.home_chat_categories)
                textSize = 18f
            })
            addView(progress)
        }
    }

    fun bindCategories(response: CategoryResponseModel.CategoryResponse?) = hideProgress()

    fun showProgress() {
        progress?.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progress?.visibility = View.GONE
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        (listener as? OptionsView)?.onDismissRequested()
    }
}
