/*
 * Lets the user tick chat categories, starting with a spinner until the host calls bindCategories
 * with a response. Every tick change is reported to the listener, and submit passes a copy of the
 * ticked set to submit(), which a subclass may override. The selected set is shared by the bound
 * checkboxes and the submit button.
 */
package co.valmera.app.ui.common.chatV2.options

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import chatoptions.OptionsView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The chat-category sheet: the categories to tick (joined ones ticked) and a submit button. Cancelling it ends the host.
 * One the system rebuilds (after a rotation) has no listener and closes; its host shows a new one.
 */
open class CategoryBottomSheet(protected val listener: CategoryListener? = null) : BottomSheetDialogFragment() {

    interface CategoryListener {
        fun onCategoriesSubmitted(selectedItems: HashSet<Category>)
        fun onSelectionChanged(selectedItems: HashSet<Category>)
        fun onCategoriesApplied(selectedItems: HashSet<Category>)
    }

    private var progress: ProgressBar? = null
    private var list: LinearLayout? = null
    /**
     * Starts as the categories the response marks as selected, then follows the user's ticks.
     */
    private val selected = HashSet<Category>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet rebuilt by the system has no listener, so it closes before showing.
        if (listener == null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = (resources.displayMetrics.density * 24).toInt()
        // Visible from creation; bindCategories hides it once the data arrives.
        progress = ProgressBar(context)
        list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                setText(R.string.home_chat_categories)
                textSize = 18f
            })
            addView(progress)
            addView(list)
            addView(Button(context).apply {
                setText(R.string.chat_submit)
                // With nothing ticked the button does nothing.
                setOnClickListener { if (selected.isNotEmpty()) submit(HashSet(selected)) }
            })
        }
    }

    /** The tutor's sheet submits; the student's [CategoriesBottomSheet] applies. */
    protected open fun submit(items: HashSet<Category>) = listener?.onCategoriesSubmitted(items)

    /**
     * A null response, or one without categories, leaves an empty list and an empty selection
     * while still hiding the spinner.
     */
    fun bindCategories(response: CategoryResponseModel.CategoryResponse?) {
        hideProgress()
        selected.clear()
        list?.removeAllViews()
        response?.categories?.forEach { category ->
            if (category.selected) selected.add(category)
            list?.addView(CheckBox(context).apply {
                text = category.name
                // The initial tick is set before the listener is attached, so pre-selected
                // categories do not fire onSelectionChanged.
                isChecked = category.selected
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selected.add(category) else selected.remove(category)
                    // Every change reports a copy of the whole current set.
                    listener?.onSelectionChanged(HashSet(selected))
                }
            })
        }
    }

    fun showProgress() {
        progress?.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progress?.visibility = View.GONE
    }

    /**
     * Runs only on a user cancel. A listener that is an OptionsView is asked to close its host.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        (listener as? OptionsView)?.onDismissRequested()
    }
}
