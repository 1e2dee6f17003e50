package base

/** Marker for a view an [AnnouncementPresenterBase] attaches to. */
interface OnlinePayView
