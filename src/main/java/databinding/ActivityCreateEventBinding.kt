/*
 * Inflates the create-event layout and binds the event name field, the batch and time selection
 * labels, the notify checkbox and the done control, all at construction.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.R

/** View binding of activity_create_event (hand-written): an event's name, batches, time and notify box. */
class ActivityCreateEventBinding private constructor(val root: View) {
    val etEventName: EditText = root.findViewById(R.id.et_event_name)!!
    val tvSelectBatch: TextView = root.findViewById(R.id.tv_select_batch)!!
    val tvSelectTime: TextView = root.findViewById(R.id.tv_select_time)!!
    val checkBox: CheckBox = root.findViewById(R.id.check_box)!!
    /**
     * Typed only as View, so any widget under btn_done binds without a cast failure.
     */
    val btnDone: View = root.findViewById(R.id.btn_done)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityCreateEventBinding(inflater.inflate(R.layout.activity_create_event, null, false))
    }
}
