package co.valmera.app.ui.student.dashboard

import co.valmera.app.ui.common.EmptyViewFragment

/** The student's reports page of the home. */
class StudentDashboardFragment : EmptyViewFragment() {
    companion object {
        fun newInstance(): StudentDashboardFragment = StudentDashboardFragment()
    }
}
