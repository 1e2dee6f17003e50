/*
 * Builds chat window presenters for dependency injection from three providers: a DataManager, a
 * SchedulerProvider and a CompositeDisposable. get resolves all three providers on each call and
 * hands the values to newInstance, which passes them to the presenter constructor in that fixed
 * order.
 */
package co.valmera.app.ui.common.chat.chatwindow;

@SuppressWarnings("unchecked")
public final class ChatWindowPresenter_Factory<V extends ChatWindowMvpView> implements javax.inject.Provider {
  public final javax.inject.Provider<data.DataManager> presenterProvider;

  public final javax.inject.Provider<schedulers.SchedulerProvider> viewProvider;

  public final javax.inject.Provider<io.reactivex.disposables.CompositeDisposable> dataProvider;

  public ChatWindowPresenter_Factory(javax.inject.Provider<data.DataManager> presenterProvider,
      javax.inject.Provider<schedulers.SchedulerProvider> viewProvider,
      javax.inject.Provider<io.reactivex.disposables.CompositeDisposable> dataProvider) {
    this.presenterProvider = presenterProvider;
    this.viewProvider = viewProvider;
    this.dataProvider = dataProvider;
  }

  @Override
  public ChatWindowPresenter<V> get() {
    // Nothing is cached here, so every get returns a new presenter. Whether dependencies are
    // shared depends only on what the three providers return.
    return newInstance(presenterProvider.get(), viewProvider.get(), dataProvider.get());
  }

  public static <V extends ChatWindowMvpView>  ChatWindowPresenter_Factory<V> create(
      javax.inject.Provider<data.DataManager> presenterProvider,
      javax.inject.Provider<schedulers.SchedulerProvider> viewProvider,
      javax.inject.Provider<io.reactivex.disposables.CompositeDisposable> dataProvider) {
    return new ChatWindowPresenter_Factory<V>(presenterProvider, viewProvider, dataProvider);
  }

  /**
   * Takes already resolved values, so callers can build a presenter without wrapping the values in
   * providers.
   */
  public static <V extends ChatWindowMvpView> ChatWindowPresenter<V> newInstance(
      data.DataManager presenterProvider, schedulers.SchedulerProvider viewProvider,
      io.reactivex.disposables.CompositeDisposable dataProvider) {
    return new ChatWindowPresenter<V>(presenterProvider, viewProvider, dataProvider);
  }
}
