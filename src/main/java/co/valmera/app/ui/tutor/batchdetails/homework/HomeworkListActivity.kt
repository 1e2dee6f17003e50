/*
 * Shows the homework topics of one batch in a plain list and opens the tapped homework in the
 * detail screen, passing on the batch code this screen was started with. On each resume it
 * subscribes to the data manager's homework query on the io scheduler and receives the result on
 * the ui scheduler. The success callback replaces the kept homework list and the adapter together,
 * so a row position always indexes the same list the click handler reads.
 */
package co.valmera.app.ui.tutor.batchdetails.homework

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.homework.AssignmentDetailModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.homework.detail.HomeworkDetailActivity
import io.reactivex.disposables.CompositeDisposable

/**
 * The homework of a batch (extra [HomeworkDetailActivity.PARAM_BATCH_CODE]), by topic; a tap opens
 * it in [HomeworkDetailActivity]. Reloaded each time it shows, so a deleted homework leaves it.
 */
class HomeworkListActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    /**
     * Kept beside the adapter so that a tapped position maps back to a homework id; the success
     * callback swaps both at once.
     */
    private var homework: List<AssignmentDetailModel.AssignmentDetail> = emptyList()
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_homework_list)
        setTitle(R.string.hw_list_title)
        list = findViewById(R.id.lv_homework)!!
        // The no-homework text shows on its own whenever the list has no rows, including before
        // the first load returns.
        list.emptyView = findViewById<View>(R.id.tv_no_homework)
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, HomeworkDetailActivity::class.java)
                .putExtra(HomeworkDetailActivity.PARAM_HOMEWORK_ID, homework[position].id)
                .putExtra(HomeworkDetailActivity.PARAM_BATCH_CODE, batchCode()))
        }
    }

    override fun onResume() {
        super.onResume()
        val app = application as ValmeraApplication
        val schedulers = app.applicationComponent.schedulerProvider()
        // A failed load keeps the previous list and adapter in place and only shows a toast.
        disposables.add(app.getDataManager().getBatchHomework(batchCode())
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
            .subscribe({
                homework = it
                list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, it.map { hw -> hw.topic })
            }, { showToast(R.string.error_loading) }))
    }

    /**
     * A missing extra becomes an empty string, and that string goes unchanged to both the query
     * and the detail screen.
     */
    private fun batchCode(): String = intent.getStringExtra(HomeworkDetailActivity.PARAM_BATCH_CODE) ?: ""

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
