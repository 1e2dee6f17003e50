package filters

/** The presenter of the all-filters screen; only named as the type of its field. */
interface FiltersPresenter<V>
