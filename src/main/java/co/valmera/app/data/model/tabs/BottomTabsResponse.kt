/*
 * Holds the user's home-tab list from the server, with the reviewer flag and a subscription model
 * alongside.
 */
package co.valmera.app.data.model.tabs

import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel

/** The user's home tabs. */
class BottomTabsResponse {
    var data: Data? = null

    class Data {
        var isReviewer: Int? = null
        var tabs: ArrayList<BottomTabs>? = null
        var subscription: FixedModel? = null
    }
}
