/*
 * The home's pages use this to ask for a retry or refresh, read the bottom tabs, report finished
 * actions, and pass on checkout deeplinks and the chosen payment gateway method.
 */
package listeners

import co.valmera.app.data.model.bundlerecommendation.GatewayMethodModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.tabs.BottomTabs

/** What the student home offers its pages and sheets. */
interface HomeListener {
    fun onRetryClicked()
    fun refreshCurrentFragment()
    fun getHomeTabs(): ArrayList<BottomTabs>?
    fun onActionCompleted()
    fun onCheckoutDeeplink(pendingDeepLinkModel: DeeplinkModel?, deeplinkModel: DeeplinkModel?)
    fun onGatewayMethodSelected(methodModel: GatewayMethodModel)
}
