package chatoptions

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.chatV2.Category

/** Loads the chat categories and joins the user to the ones picked. */
interface Presenter<V> {
    fun onAttach(view: V)
    fun onDetach()
    fun fetchCategories()
    fun submitCategories(items: HashSet<Category>)
    fun updateSelectedCategories(items: HashSet<Category>)
    fun getUserDetails(): UserBaseModel
}
