/*
 * Shows each CouponFilter as a heading followed by one check box per item, pre-checked from the
 * filter's selectedItems. On Apply it writes the check states back into those filters, passes a
 * copy of the list to the listener and dismisses. setFilters and setFilterListener have to be
 * called before the view is created, since onCreateView reads the list only once.
 */
package co.valmera.app.ui.common.videostore.genericfilters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import filters.CouponFilter

/** Lets the user pick a list's filters (each filter's items as check boxes); Apply hands them to the listener. */
class GenericFiltersBottomSheet : BottomSheetDialogFragment() {

    interface FiltersListener {
        fun onFiltersApplied(filters: ArrayList<CouponFilter>)
    }

    private var listener: FiltersListener? = null
    private var filters = ArrayList<CouponFilter>()

    fun setFilterListener(listener: FiltersListener) {
        this.listener = listener
    }

    fun setFilters(filters: ArrayList<CouponFilter>) {
        // The list is copied but the CouponFilter objects are not, so Apply changes selectedItems
        // on the same filters the caller passed in.
        this.filters = ArrayList(filters)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_generic_filters, container, false)
        val list = view.findViewById<LinearLayout>(R.id.llFilters)!!
        // Each check box is kept with the filter and item it stands for, so Apply can update the
        // right filter without looking them up again.
        val boxes = ArrayList<Pair<CheckBox, Pair<CouponFilter, CouponFilter.Item>>>()
        for (filter in filters) {
            list.addView(TextView(requireContext()).apply { text = filter.name })
            for (item in filter.items.orEmpty()) {
                val box = CheckBox(requireContext()).apply {
                    text = item.name
                    isChecked = filter.selectedItems.containsKey(item.key)
                }
                list.addView(box)
                boxes.add(box to (filter to item))
            }
        }
        view.findViewById<View>(R.id.btnApply)!!.setOnClickListener {
            for ((box, picked) in boxes) {
                val (filter, item) = picked
                // A checked item is stored under its key with its name, or with its key when the
                // name is null; an unchecked item is removed, whether or not it was there before.
                if (box.isChecked) filter.selectedItems[item.key] = item.name ?: item.key
                else filter.selectedItems.remove(item.key)
            }
            listener?.onFiltersApplied(ArrayList(filters))
            dismiss()
        }
        return view
    }
}
