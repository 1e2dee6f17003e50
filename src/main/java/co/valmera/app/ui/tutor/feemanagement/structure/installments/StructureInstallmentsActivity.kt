/*
 * Shows a fee structure's instalments as numbered, formatted lines and, on Save, sends the
 * structure to the server through DataManager. onCreate reads the structure from the intent, fills
 * the text view and wires the button. save runs the request on the io scheduler and handles the
 * answer on the ui scheduler. The only shared state is the CompositeDisposable, which onDestroy
 * clears so that no answer is handled after the screen is destroyed.
 */
package co.valmera.app.ui.tutor.feemanagement.structure.installments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.payments.structure.FeeStructure
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.CurrencyFormatter
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The instalments of a fee structure (extra `param_fee_structure`; `PARAM_IS_UPDATING` when it is
 * saved already). Save stores it on the server and returns RESULT_OK with the saved structure.
 */
class StructureInstallmentsActivity : BaseActivity() {

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_structure_installments)
        setTitle(R.string.view_instalments)
        activityComponent.inject(this)
        // Without a structure there is nothing to show, so the activity finishes and onCreate
        // returns early.
        val structure: FeeStructure = intent.getParcelableExtra(PARAM_FEE_STRUCTURE) ?: return finish()
        // Builds one line per instalment, numbered from 1: two instalments give two lines numbered
        // 1 and 2. Each amount is passed to CurrencyFormatter as text, and a null list gives empty
        // text.
        requireViewById<TextView>(R.id.tv_instalments).text = structure.instalments.orEmpty().mapIndexed { i, instalment ->
            getString(R.string.installment_number, i + 1) + ": " + CurrencyFormatter.getInstance().format(instalment.amount.toString())
        }.joinToString("\n")
        requireViewById<Button>(R.id.btn_save_structure).setOnClickListener {
            // The flag is read when the button is tapped, under the literal key
            // "PARAM_IS_UPDATING", and is false when absent; it tells saveFeeStructure whether the
            // structure was saved before.
            save(structure, intent.getBooleanExtra("PARAM_IS_UPDATING", false))
        }
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    private fun save(structure: FeeStructure, isUpdating: Boolean) {
        showLoading()
        disposables.add(dataManager.saveFeeStructure(structure, isUpdating)
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({
                hideLoading()
                // The caller gets the structure as the server returned it, under the same key it
                // was passed in with.
                setResult(Activity.RESULT_OK, Intent().putExtra(PARAM_FEE_STRUCTURE, it))
                finish()
            }, {
                hideLoading()
                // Only a RetrofitException yields a message; any other error passes null to
                // onError.
                onError((it as? RetrofitException)?.getErrorMessage())
            }))
    }

    companion object {
        const val PARAM_FEE_STRUCTURE = "param_fee_structure"
    }
}
