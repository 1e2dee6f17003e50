/*
 * Wraps the resource tags answer; TagsList keeps a list that may be null.
 */
package co.valmera.app.data.model.freeresources

import co.valmera.app.data.model.base.NameId

/** The resource tags answer. */
class TagsListModel {

    class TagsList(private val list: ArrayList<NameId>?) {
        fun getList(): ArrayList<NameId>? = list
    }
}
