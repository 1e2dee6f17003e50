package co.valmera.app.ui.tutor.home.timetable.list

import co.valmera.app.ui.common.EmptyViewFragment

/** The timetable page of the home. */
class TimeTableFragment : EmptyViewFragment() {

    interface TimeTableListener

    /** Told when the home moves to another page; this page keeps nothing page-bound yet. */
    fun onPageChanged() {}

    companion object {
        fun newInstance(): TimeTableFragment = TimeTableFragment()
    }
}
