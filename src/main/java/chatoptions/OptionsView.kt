/*
 * Callbacks for the category list, a success message with an optional deeplink, loading and
 * dismissal. onCallbackFinished defaults to doing nothing, so implementers may skip it.
 */
package chatoptions

import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** A screen hosting the chat-category or feedback sheets. */
interface OptionsView {
    fun onCategoryResponse(response: CategoryResponseModel.CategoryResponse?)
    fun showSuccessDialog(message: String?, model: DeeplinkModel?)
    fun showLoading()
    fun hideLoading()
    fun onDismissRequested()
    fun onCallbackFinished() {}
}
