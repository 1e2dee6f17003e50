/*
 * Injects the filters presenter into a ShowAllFiltersActivity by assigning the field directly in
 * the static injectFilters method.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import filters.FiltersPresenter;
import filters.FiltersView;

@SuppressWarnings("unchecked")
public final class ShowAllFiltersActivity_MembersInjector implements dagger.MembersInjector<ShowAllFiltersActivity> {
  /**
   * Overwrites any value already in instance.filters, and passing null clears it.
   */
  public static void injectFilters(ShowAllFiltersActivity instance, FiltersPresenter<FiltersView> filters) {
    instance.filters = filters;
  }

  // Members are injected through the static method above.
  @Override
  public void injectMembers(ShowAllFiltersActivity instance) {
  }
}
