/*
 * Lets a parent type a mobile number and link that student. The Link button sends the number
 * through the data manager and, on success, shows the server's message and closes. The back arrow
 * appears only when the caller asks for it, and it closes the screen like Back.
 */
package co.valmera.app.ui.parent.linkstudent

import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * Where a parent finds a student by mobile number and links them (`param_can_go_back` shows the back arrow); the
 * drawer's child switch lists them once the drawer refreshes.
 */
class SearchStudentActivity : BaseActivity() {

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.drawer_search_student_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(intent.getBooleanExtra("param_can_go_back", false))
        // Injection runs before any click can reach dataManager or schedulerProvider.
        activityComponent.inject(this)
        val mobile = EditText(this).apply {
            setHint(R.string.drawer_search_student_hint)
            inputType = InputType.TYPE_CLASS_PHONE
        }
        val link = Button(this).apply { setText(R.string.drawer_search_student_link) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(mobile)
            addView(link)
        })
        link.setOnClickListener {
            // The number is sent exactly as typed, and each tap starts another request, all held
            // in disposables until onDestroy. An error that is not a RetrofitException reaches
            // showMessage as null.
            disposables.add(dataManager.linkStudent(mobile.text.toString())
                .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe({ showToast(it.message); finish() }, { showMessage((it as? RetrofitException)?.getErrorMessage()) }))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
