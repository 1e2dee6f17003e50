package co.valmera.app.ui.common.chat.chatwindow

import co.valmera.app.ui.base.BaseActivity
import filters.FiltersPresenter
import filters.FiltersView

/** The all-filters screen of the chats; nothing starts it. Its presenter is set by [ShowAllFiltersActivity_MembersInjector]. */
class ShowAllFiltersActivity : BaseActivity() {
    lateinit var filters: FiltersPresenter<FiltersView>
}
