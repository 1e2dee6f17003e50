/*
 * Lets the caller pick one item, listing the names in the order of the list extra. Every result,
 * picked or cancelled, echoes back the option type and the list, so the caller can tell which
 * picker answered.
 */
package co.valmera.app.ui.tutor.createbatch.selectitem

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity

/**
 * Picks one item of `param_selectable_list` (subjects or faculties). A tap returns RESULT_OK with
 * `param_selected_item`; back returns RESULT_CANCELED. Both carry `param_add_option_type` and the list.
 */
class SelectActivity : BaseActivity() {

    private lateinit var items: ArrayList<NameId>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_option)
        items = intent.getParcelableArrayListExtra("param_selectable_list") ?: arrayListOf()
        val list = requireViewById<ListView>(R.id.lv_options)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items.map { it.name })
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, result().putExtra("param_selected_item", items[position]))
            finish()
        }
        // Set up front so that leaving with back returns RESULT_CANCELED; a tap overrides it with
        // RESULT_OK before finishing.
        setResult(Activity.RESULT_CANCELED, result())
    }

    /**
     * Echoes the same items the screen showed, or an empty list when the extra was missing.
     */
    private fun result() = Intent().putExtra("param_add_option_type", intent.getSerializableExtra("param_add_option_type"))
        .putParcelableArrayListExtra("param_selectable_list", items)
}
