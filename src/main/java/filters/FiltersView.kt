package filters

/** The view of the all-filters screen; only named as the presenter's view type. */
interface FiltersView
