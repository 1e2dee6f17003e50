/*
 * Extends the chat category sheet with its own loading. Once the view exists, it gets a
 * CategoriesViewModel from the passed factory and observes its live data: LOADING shows progress,
 * SUCCESS binds the categories, and any other status hides progress. It then starts the fetch. An
 * applied selection goes to the listener, and fullScreen opens the sheet expanded.
 */
package co.valmera.app.ui.common.dynamiccard.bottomsheets

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.chatV2.options.CategoryBottomSheet
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/** The category sheet a student reaches from a card's deeplink; loads the categories through [CategoriesViewModel]. */
class CategoriesBottomSheet(
    val model: DeeplinkModel? = null,
    private val factory: ViewModelProvider.Factory? = null,
    listener: CategoryListener? = null
) : CategoryBottomSheet(listener) {

    /**
     * Read in onStart, so it must be set before the sheet starts for it to take effect.
     */
    private var fullScreen = false

    fun setFullScreen(fullScreen: Boolean) {
        this.fullScreen = fullScreen
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needs a non-null factory. The view model is scoped to the fragment, so it outlives a
        // recreated view.
        val viewModel = ViewModelProvider(this, factory!!)[CategoriesViewModel::class.java]
        // Bound to the view's lifecycle, so updates stop when the view is destroyed.
        viewModel.getCategoriesLiveData().observe(viewLifecycleOwner) {
            when (it.status) {
                ResourceStatus.LOADING -> showProgress()
                ResourceStatus.SUCCESS -> bindCategories(it.data)
                else -> hideProgress()
            }
        }
        // Called after observing, so the LOADING status reaches the observer; each new view starts
        // another fetch.
        viewModel.fetchCategories()
    }

    /**
     * With no listener, nothing is told and the result is null.
     */
    override fun submit(items: HashSet<Category>) = listener?.onCategoriesApplied(items)

    override fun onStart() {
        super.onStart()
        if (fullScreen) (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
