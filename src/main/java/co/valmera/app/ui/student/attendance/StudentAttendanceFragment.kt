package co.valmera.app.ui.student.attendance

import co.valmera.app.ui.common.EmptyViewFragment

/** A student's attendance in a batch; [TAG] names it as a notification's target screen. */
class StudentAttendanceFragment : EmptyViewFragment() {
    companion object {
        const val TAG = "StudentAttendanceFragment"
    }
}
