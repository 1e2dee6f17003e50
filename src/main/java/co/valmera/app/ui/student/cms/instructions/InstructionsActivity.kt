/*
 * Shows a test's name and instructions, fetched from the server for the test id the caller passed,
 * and closes at once when no id was passed.
 */
package co.valmera.app.ui.student.cms.instructions

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** The instructions before a native test (extras PARAM_TEST_ID, PARAM_CMS_ACT): the name and instructions the server keeps. */
class InstructionsActivity : BaseActivity() {

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.web_instructions_title)
        val name = TextView(this)
        val instructions = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(name)
            addView(instructions)
        })
        // Injected after the views are built but before dataManager is first used below.
        activityComponent.inject(this)
        // The peer challenge hands the test id as a number, the store test stats as text.
        val testId = intent.extras?.get("PARAM_TEST_ID")?.toString() ?: return finish()
        // The id is always sent as a string, so an Int extra of 42 becomes "42". A failure that is
        // not a RetrofitException reaches onError as null.
        disposables.add(dataManager.fetchTestInstructions(testId)
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({
                // A field that is missing or JSON null sets the text to null, which leaves the
                // TextView empty.
                name.text = it.get("name")?.takeUnless { n -> n.isJsonNull }?.asString
                instructions.text = it.get("instructions")?.takeUnless { i -> i.isJsonNull }?.asString
            }, { onError((it as? RetrofitException)?.getErrorMessage()) }))
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
