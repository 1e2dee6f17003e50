/*
 * Shows one row per day of a weekly class and reports taps on a day or its times through Listener.
 * The adapter changes the list it was given in place. updateDays replaces the contents sorted by
 * dayNumber and updateDay swaps one position, each followed by its notify call. A row shows only
 * the first timing of its day.
 */
package xd

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.days.DayV2

/** The selected days of a weekly class, Sunday first, each with its start and end time (tap to change). */
class DayAdapter(private val days: ArrayList<DayV2>, private val listener: Listener) : RecyclerView.Adapter<DayAdapter.Holder>() {

    interface Listener {
        fun onDaySelected(day: Int, dayText: String?)
        fun onTimingClick(day: DayV2, timingPos: Int, dayPosition: Int, isForStartTime: Boolean)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val day: TextView = view.findViewById(R.id.tv_day)
        val start: TextView = view.findViewById(R.id.tv_day_start_time)
        val end: TextView = view.findViewById(R.id.tv_day_end_time)
    }

    /**
     * Returns a copy, so a caller's changes leave the rows untouched.
     */
    fun getDays(): ArrayList<DayV2>? = ArrayList(days)

    fun updateDays(newDays: Collection<DayV2>) {
        days.clear()
        days.addAll(newDays.sortedBy { it.dayNumber })
        notifyDataSetChanged()
    }

    fun updateDay(day: DayV2, position: Int) {
        days[position] = day
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_class_day, parent, false))

    override fun getItemCount() = days.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val day = days[position]
        holder.day.text = day.day
        // A day without timings shows empty times, yet taps on them still report timing index 0.
        holder.start.text = day.timingList.firstOrNull()?.dayStartTime
        holder.end.text = day.timingList.firstOrNull()?.dayEndTime
        holder.day.setOnClickListener { listener.onDaySelected(day.dayNumber, day.day) }
        // The position is read when tapped, so a row that has moved since binding reports where it
        // is now.
        holder.start.setOnClickListener { listener.onTimingClick(day, 0, holder.bindingAdapterPosition, true) }
        holder.end.setOnClickListener { listener.onTimingClick(day, 0, holder.bindingAdapterPosition, false) }
    }
}
