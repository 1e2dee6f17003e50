/*
 * Shows item names in a multiple-choice ListView and checks the items whose isSelected is set.
 * Done writes each row's check state back into the same objects and returns the whole list.
 */
package co.valmera.app.ui.common.utils.multiitemselector

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.ui.base.BaseActivity

/**
 * Ticks items of `param_selectable_list` (batches); Done returns RESULT_OK with the same list,
 * its `isSelected` flags set, under `PARAM_ITEMS`.
 */
class SelectMultiItemActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_multi_item)
        // A missing extra gives an empty list, and Done then returns an empty list.
        val items: ArrayList<BatchBaseModel> = intent.getParcelableArrayListExtra("param_selectable_list") ?: arrayListOf()
        val list = requireViewById<ListView>(R.id.lv_items)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, items.map { it.name })
        // Row i is item i because the adapter was built from items in the same order.
        items.forEachIndexed { i, item -> list.setItemChecked(i, item.isSelected) }
        requireViewById<Button>(R.id.btn_done).setOnClickListener {
            // Every item is rewritten, so unticked rows come back with isSelected false.
            items.forEachIndexed { i, item -> item.isSelected = list.isItemChecked(i) }
            setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("PARAM_ITEMS", items))
            finish()
        }
    }
}
