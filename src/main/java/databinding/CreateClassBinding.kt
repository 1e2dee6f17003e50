/*
 * Binds the create-class form, where a class is either weekly on chosen days or held once on a
 * date. A radio group picks between the two, and the day labels, a day list, and the containers
 * and labels for name, date, start and end time, subject and faculty are bound as separate views
 * so each row can be shown, hidden or filled on its own. inflate builds the tree without a parent
 * and the constructor resolves every view once by its underscore id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** View binding of create_class (hand-written): a weekly or one-time class of a batch. */
class CreateClassBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val rvDay: RecyclerView = root.findViewById(R.id.rv_day)!!
    /**
     * The group and both buttons are bound, so the choice can be read from the group or set on one
     * button.
     */
    val rgRegularOrOneTimeClass: RadioGroup = root.findViewById(R.id.rg_regular_or_one_time_class)!!
    val rbRegularClass: RadioButton = root.findViewById(R.id.rb_regular_class)!!
    val rbOneTimeClass: RadioButton = root.findViewById(R.id.rb_one_time_class)!!
    /**
     * Seven day views, Sunday first, are bound one by one, apart from the rv_day list above.
     */
    val sundayTv: TextView = root.findViewById(R.id.sunday_tv)!!
    val mondayTv: TextView = root.findViewById(R.id.monday_tv)!!
    val tuesdayTv: TextView = root.findViewById(R.id.tuesday_tv)!!
    val wednesdayTv: TextView = root.findViewById(R.id.wednesday_tv)!!
    val thursdayTv: TextView = root.findViewById(R.id.thursday_tv)!!
    val fridayTv: TextView = root.findViewById(R.id.friday_tv)!!
    val saturdayTv: TextView = root.findViewById(R.id.saturday_tv)!!
    val llDays: View = root.findViewById(R.id.ll_days)!!
    val llSubject: View = root.findViewById(R.id.ll_subject)!!
    val llFaculty: View = root.findViewById(R.id.ll_faculty)!!
    val llClassName: View = root.findViewById(R.id.ll_class_name)!!
    val llDate: View = root.findViewById(R.id.ll_date)!!
    val llStartTime: View = root.findViewById(R.id.ll_start_time)!!
    val llEndTime: View = root.findViewById(R.id.ll_end_time)!!
    val tvClassTypeLabel: View = root.findViewById(R.id.tv_class_type_label)!!
    val tvDaysLabel: View = root.findViewById(R.id.tv_days_label)!!
    val tvClassNameLabel: View = root.findViewById(R.id.tv_class_name_label)!!
    val tvDateLabel: View = root.findViewById(R.id.tv_date_label)!!
    val tvStartTimeLabel: View = root.findViewById(R.id.tv_start_time_label)!!
    val tvEndTimeLabel: View = root.findViewById(R.id.tv_end_time_label)!!
    val tvSubjectLabel: View = root.findViewById(R.id.tv_subject_label)!!
    /**
     * Despite the tv_ prefix, tv_class_name is an EditText, so the name can be typed in; the date
     * and time views are TextViews.
     */
    val tvClassName: EditText = root.findViewById(R.id.tv_class_name)!!
    val tvSelectDate: TextView = root.findViewById(R.id.tv_select_date)!!
    val tvStartTime: TextView = root.findViewById(R.id.tv_start_time)!!
    val tvSelectEndTime: TextView = root.findViewById(R.id.tv_select_end_time)!!
    val tvSubject: TextView = root.findViewById(R.id.tv_subject)!!
    val tvFaculty: TextView = root.findViewById(R.id.tv_faculty)!!
    val btnDone: View = root.findViewById(R.id.btn_done)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = CreateClassBinding(inflater.inflate(R.layout.create_class, null, false))
    }
}
