/*
 * Shows the users the server offers for a course in a multiple-choice list, with those the caller
 * already chose checked, and returns the checked users when Done is tapped. The caller's selection
 * arrives and leaves as an ArrayList<RecommendUser> under the same extra, and it is matched to the
 * server's list by id. The request runs through the application component's data manager and
 * schedulers, and its subscription is dropped in onDestroy.
 */
package co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.disposables.CompositeDisposable

/** Picks the recipients of a course recommendation from the users the server offers; answers `extra_selected_items`. */
class RecommendReceiptActivity : BaseActivity() {

    companion object {
        fun getStartIntent(context: Context, courseId: Int, title: String, type: Int, selected: ArrayList<RecommendUser>): Intent? =
            Intent(context, RecommendReceiptActivity::class.java)
                .putExtra("EXTRA_COURSE_ID", courseId)
                .putExtra("EXTRA_TITLE", title)
                .putExtra("EXTRA_TYPE", type)
                .putExtra("extra_selected_items", selected)
    }

    private val disposables = CompositeDisposable()
    private var users: List<RecommendUser> = emptyList()
    lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("EXTRA_TITLE")
        list = ListView(this).apply { choiceMode = ListView.CHOICE_MODE_MULTIPLE }
        val done = Button(this).apply { setText(R.string.done_selecting) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(done)
        })
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val selected = (intent.getSerializableExtra("extra_selected_items") as ArrayList<RecommendUser>?).orEmpty().map { it.id }
        val app = (application as ValmeraApplication).applicationComponent
        // A missing course id is sent as -1.
        disposables.add(app.dataManager().fetchRecommendUsers(intent.getIntExtra("EXTRA_COURSE_ID", -1))
            .subscribeOn(app.schedulerProvider().io()).observeOn(app.schedulerProvider().ui())
            .subscribe({ answer ->
                users = Gson().fromJson(answer.get("data"), object : TypeToken<List<RecommendUser>>() {}.type)
                list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, users.map { it.name })
                // Checks are set by position, which matches the rows because the adapter is built
                // from users in the same order.
                users.forEachIndexed { i, user -> list.setItemChecked(i, user.id in selected) }
            }, { onError(it.message) }))
        done.setOnClickListener {
            // If Done is tapped before the answer arrives, users is still empty and the result is
            // an empty list.
            val chosen = ArrayList(users.filterIndexed { i, _ -> list.isItemChecked(i) })
            setResult(RESULT_OK, Intent().putExtra("extra_selected_items", chosen))
            finish()
        }
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
