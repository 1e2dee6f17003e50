package co.valmera.app.ui.common.utils.multipleselection

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable
import databinding.ActivityMultipleSelectionBinding
import j9.SelectableAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

/**
 * Lets the user pick a subset of the passed Selectable items and returns both the full list and
 * the chosen ones.
 */
class MultipleSelectionActivity : BaseActivity() {

    companion object{
        /**
         * These helpers take the activity and adapter as arguments because they live in the
         * companion object.
         */
        fun filterAdapter(adapter: SelectableAdapter, query: String) {
            adapter.filter(query)
        }

        fun onSearchError(throwable: Throwable) {
            throwable.printStackTrace()
        }

        /**
         * The result selection is rebuilt from the adapter's map, replacing whatever was passed
         * in. Its order follows the map's iteration.
         */
        fun onDoneClicked(activity: MultipleSelectionActivity, adapter: SelectableAdapter, view: View) {
            activity.selectedItems.clear()
            for (items in adapter.getSelectedMap()) activity.selectedItems.add(items.value)

            val intent = Intent()

            // The full item list is returned too, so the caller can reopen this screen with the
            // same data.
            intent.putParcelableArrayListExtra("extra_selectable_items", activity.selectableItems)
            intent.putParcelableArrayListExtra("extra_selected_items", activity.selectedItems)

            activity.setResult(RESULT_OK, intent)
            activity.finish()
        }

        fun onSearchClicked(activity: MultipleSelectionActivity, view: View) {
            // Tapping the field enables it for typing.
            activity.searchEditText?.isEnabled = true
        }
    }

    private lateinit var binding: ActivityMultipleSelectionBinding
    private var searchEditText: EditText? = null
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null
    var selectableItems: ArrayList<Selectable> = ArrayList()
    var selectedItems: ArrayList<Selectable> = ArrayList()

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMultipleSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        //<editor-fold desc="Init UI with details">
        //checking if the intent has any parcelables at key "extra_selectable_items"
        if (intent.hasExtra("extra_selectable_items")) {
            //getting the items at key "extra_selectable_items" and set it to selectableItems
            selectableItems = ArrayList<Selectable>(intent.getParcelableArrayListExtra<Selectable>("extra_selectable_items"))
            //checking if the array size is greater than 0
            if (selectableItems.isNotEmpty()) {
                //show the selected items textview for batches
                binding.tvSelectedItems.visibility = View.VISIBLE
                //setting the count text of the selected items textview
                binding.tvSelectedItems.text = String.format(getString(R.string.batches_size,
                        intent.getParcelableArrayListExtra<Selectable>("extra_selected_items")?.size ?: 0))
                //hide the text for nothing selected
                binding.tvNoItemsSelected.visibility = View.GONE
                //make the search layout visible
                binding.llSearch.visibility = View.VISIBLE

                // getStringExtra returns null for a missing key, so only an exact
                // "TYPE_MULTI_ANNOUNCEMENT" relabels the button and hides the announcement view.
                if ((intent.hasExtra("extra_type") &&
                                intent.getStringExtra("extra_type") == "TYPE_MULTI_ANNOUNCEMENT")) {
                    binding.btnDone.text = getString(R.string.done)
                    binding.viewHiddenForAnnouncement.visibility = View.GONE
                }
            } else {
                //hide the selected items textview for batches
                binding.tvSelectedItems.visibility = View.GONE
                //show the text for nothing selected for batches
                binding.tvNoItemsSelected.visibility = View.VISIBLE
                //hide the search layout
                binding.llSearch.visibility = View.GONE
            }

        }
        //checking if there is anything at key "extra_selected_items"
        if (intent.hasExtra("extra_selected_items")) {
            //getting the items and set it
            selectedItems = ArrayList<Selectable>(intent.getParcelableArrayListExtra<Selectable>("extra_selected_items"))
        }
        //</editor-fold>

        //<editor-fold desc="Toolbar">
        setSupportActionBar(binding.toolbar)
        //set title and enable home button
        val ab = supportActionBar
        if (ab != null) {
            ab.setTitle(getString(R.string.select_batches))
            ab.setDisplayHomeAsUpEnabled(true)
        }
        //</editor-fold>

        //<editor-fold desc="Batches Recyclerview configuration">
        //defining the adapter
        val adapter = SelectableAdapter(selectableItems)
        //setting the items that are already selected
        adapter.setSelectedItems(selectedItems)
        //setting the selection listener for the adapter
        adapter.setOnSelectionChangedListener(object : SelectableAdapter.OnSelectionChangedListener{
            // The Done button is shown only while at least one item is selected, so Done never
            // returns an empty selection from here.
            override fun onSelectionChanged(selectedItemsCount: Int) {
                //checking if number selected items are greater than 0
                if (selectedItemsCount > 0){
                    //show the selected items textview for batches
                    binding.tvSelectedItems.visibility = View.VISIBLE
                    //setting the count text of the selected items textview
                    binding.tvSelectedItems.text = String.format(getString(R.string.batches_size, selectedItemsCount))
                    //hide the text for nothing selected
                    binding.tvNoItemsSelected.visibility = View.GONE
                    //show the done button
                    binding.btnDone.visibility = View.VISIBLE
                } else {
                    //hide the selected items textview for batches
                    binding.tvSelectedItems.visibility = View.GONE
                    //show the text for nothing selected for batches
                    binding.tvNoItemsSelected.visibility = View.VISIBLE
                    //hide the done button
                    binding.btnDone.visibility = View.GONE
                }
            }
        })
        //setup the adapter to recyclerview
        binding.rvItems.adapter = adapter
        //setup the recyclerview to display the data as list
        binding.rvItems.layoutManager = LinearLayoutManager(this)
        //</editor-fold>

        //<editor-fold desc="Search action">
        searchEditText = findViewById(R.id.et_search)
        // The listener is added before searchSubject exists. The safe call on searchSubject drops
        // any text emitted in that window.
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // No implementation required
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Call onNext on searchSubject; an empty query restores the full list
                if (!TextUtils.isEmpty(s)) {
                    searchSubject?.onNext(s.toString().trim()) // Adding data to the subject
                } else {
                    searchSubject?.onNext("")
                }
            }

            override fun afterTextChanged(s: Editable) {
                // No implementation required
            }
        })

        // The subject must be created before the debounce chain below subscribes to it.
        searchSubject = PublishSubject.create()

        // Debounce the search input and filter the adapter with it
        searchDisposable = searchSubject
                ?.debounce(750L, TimeUnit.MILLISECONDS)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(Consumer<String> {
                    // Only the last query survives a 750 ms pause. Typing "ma" then "mat" within
                    // that time filters once, with "mat".
                    filterAdapter(adapter, it)
                }, Consumer<Throwable> {
                    onSearchError(it)
                })

        //</editor-fold>

        //setting event listeners
        binding.btnDone.setOnClickListener {
            onDoneClicked(this, adapter, it)
        }

        searchEditText?.setOnClickListener {
            onSearchClicked(this,it)
        }
    }

    override fun onDestroy() {
        searchDisposable?.dispose()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home acts as back, which finishes without a result, so the caller gets
            // RESULT_CANCELED.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
