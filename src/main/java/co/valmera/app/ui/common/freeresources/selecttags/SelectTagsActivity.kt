/*
 * Shows the tag names in a multiple-choice list, ticked from each tag's isSelected. Done copies
 * the ticked state back into those tag objects by position and returns them. Leaving without Done
 * returns no list.
 */
package co.valmera.app.ui.common.freeresources.selecttags

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity

/** Ticks tags of `param_selectable_list`; Done returns RESULT_OK with the same list, its `isSelected` flags set, under `PARAM_ITEMS`. */
class SelectTagsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_multi_item)
        setTitle(R.string.resources_select_tags)
        // A missing extra gives an empty list, and Done then returns an empty list.
        val tags: ArrayList<NameId> = intent.getParcelableArrayListExtra("param_selectable_list") ?: arrayListOf()
        val list = requireViewById<ListView>(R.id.lv_items)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, tags.map { it.name })
        // Position i in the list is index i in tags, because the adapter was built from tags in
        // the same order.
        tags.forEachIndexed { i, tag -> list.setItemChecked(i, tag.isSelected) }
        requireViewById<Button>(R.id.btn_done).setOnClickListener {
            // Tags are updated in place, so the returned list keeps each tag's other fields.
            tags.forEachIndexed { i, tag -> tag.isSelected = list.isItemChecked(i) }
            setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("PARAM_ITEMS", tags))
            finish()
        }
    }
}
