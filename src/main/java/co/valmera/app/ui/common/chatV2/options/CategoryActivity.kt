/*
 * Hosts a category selection flow driven by an injected OptionsView presenter, which is attached
 * in onCreate and detached in onDestroy. When the IS_FROM_STUDENT extra is true, it opens a
 * full-screen CategoriesBottomSheet built from the pending deeplink. Otherwise it opens a
 * CategoryBottomSheet and asks the presenter for categories, which come back through
 * onCategoryResponse into that sheet. Selection changes, submissions and back clicks go to the
 * presenter, and a success result shows a confirmation dialog that finishes the activity and
 * navigates on.
 */
package co.valmera.app.ui.common.chatV2.options

import android.os.Bundle
import android.text.TextUtils
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.dynamiccard.DynamicCardsFragment
import co.valmera.app.ui.common.dynamiccard.bottomsheets.CategoriesBottomSheet
import co.valmera.app.utils.ImageUtils
import dialogs.ConfirmDialog
import dialogs.ConfirmDialog.ConfirmDialogListener
import chatoptions.OptionsView
import chatoptions.Presenter
import helpers.DeeplinkNavigator
import events.CallbackEvent
import utils.ViewUtils
import navigation.BackClickListener
import java.util.HashSet
import javax.inject.Inject

class CategoryActivity : BaseActivity(), CategoryBottomSheet.CategoryListener, OptionsView,BackClickListener {

    @Inject
    lateinit var presenter: Presenter<OptionsView>
    /**
     * Set only on the non-student path; on the student path it stays null, so the loading and
     * category-response calls that use it do nothing.
     */
    private var bottomSheet: CategoryBottomSheet? = null
    /**
     * Reused across selection changes: its contents are replaced each time, and the same set
     * instance is passed to the presenter.
     */
    private val selectedCategories = HashSet<Category>()
    override fun onCategoryResponse(response: CategoryResponseModel.CategoryResponse?) {
        bottomSheet?.bindCategories(response)
    }

    override fun onDismissRequested() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories)
        activityComponent.inject(this)
        // Attached before any fetch so presenter results have a view to return to.
        presenter.onAttach(this)

        if (intent.getBooleanExtra("IS_FROM_STUDENT", false)) {
            showCategoriesSheet()
        } else {
            // The sheet is shown before fetchCategories, so the presenter's response has a sheet
            // to bind into.
            bottomSheet =
                CategoryBottomSheet(this)
                    .apply {
                        show(
                            supportFragmentManager,
                            "OptionsBottomSheet"
                        )
                    }
            presenter.fetchCategories()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDetach()
    }

    override fun showLoading() {
        bottomSheet?.showProgress()
    }

    override fun hideLoading() {
        bottomSheet?.hideProgress()
    }

    override fun onCategoriesSubmitted(selectedItems: HashSet<Category>) {
        presenter.submitCategories(selectedItems)
    }

    override fun onSelectionChanged(selectedItems: HashSet<Category>) {
        selectedCategories.clear()
        selectedCategories.addAll(selectedItems)

        presenter.updateSelectedCategories(selectedCategories)
    }

    override fun onCategoriesApplied(selectedItems: HashSet<Category>) {
        // Applying and submitting lead to the same presenter call.
        presenter.submitCategories(selectedItems)
    }

    override fun showSuccessDialog(message: String?, model: DeeplinkModel?) {
        bottomSheet?.dismiss()

        val title = getString(R.string.thankyou_with_comma) + presenter.getUserDetails().name + "!"
        val message = if (TextUtils.isEmpty(message)) {
            getString(R.string.we_will_add_you_community_gp)
        } else {
            message!!
        }
        val okay = getString(R.string.okay)

        val confirmDialogListener: ConfirmDialogListener = object : ConfirmDialogListener {
            override fun onPositiveClick(tag: Int) {
                finish()
                // Without a deeplink the user is sent to the screen named SCREEN_CHATS, so
                // confirming always navigates somewhere after finishing.
                if (model == null) {
                    val deeplinkModel = DeeplinkModel()
                    deeplinkModel.screen = "SCREEN_CHATS"
                    DeeplinkNavigator.navigate(this@CategoryActivity, deeplinkModel, presenter.getUserDetails().type)
                } else {
                    DeeplinkNavigator.navigate(this@CategoryActivity, model, presenter.getUserDetails().type)
                }
            }

            override fun onNegativeClick(tag: Int) {}
        }

        ConfirmDialog(
            this,
            3,
            R.drawable.ic_publish_dialog,
            title,
            message,
            okay,
            confirmDialogListener,
            false
        ).show()

    }

    fun showCategoriesSheet() {
        // The sheet is built from whatever pending deeplink ImageUtils holds, and this activity
        // keeps no reference to it.
        val categoriesModel = ImageUtils.getPendingDeeplink()
        val selectedSheet = CategoriesBottomSheet(categoriesModel, viewModelFactory, this)
        selectedSheet.setFullScreen(true)
        selectedSheet.show(supportFragmentManager, "CategoriesBottomSheet")
    }

    override fun onBackClicked() {
        // Going back refetches categories instead of closing the activity.
        presenter.fetchCategories()
    }

    override fun onCallbackFinished() {
        finish()
        // The bus event is sent only when the dynamic cards fragment reports a non-empty callback
        // type, after the activity has already been asked to finish.
        if (ViewUtils.isNotEmpty(DynamicCardsFragment.getCallbackType()))
            (appContext as ValmeraApplication).getRxBus().send(CallbackEvent("CATEGORY_CALLBACK"))

    }

    companion object
}
