/*
 * Deletes the account after a confirmation dialog. The positive button runs the server call and
 * signs out on success, while the negative button closes the screen.
 */
package co.valmera.app.ui.tutor.deleteuser

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import listeners.ConfirmDialogListener
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * Account deletion of a registered tutor: asks to confirm, deletes the account at the server and signs out to the
 * splash as the settings' sign-out does; cancel closes the screen and changes nothing.
 */
class DeleteUserActivity : BaseActivity() {

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.reg_users)
        // Injection fills dataManager and schedulerProvider, and it must run before the dialog's
        // positive button can use them.
        activityComponent.inject(this)
        val dialog = CommonMessageDialog.newInstance(getString(R.string.cancel), getString(R.string.reg_users),
            getString(R.string.delete_account_confirm), getString(R.string.delete_account_message))
        // Back and outside taps cannot close the dialog, so only its buttons can end it.
        dialog.isCancelable = false
        dialog.setListener(object : ConfirmDialogListener {
            override fun onPositiveClick() {
                showProgress()
                // On success the progress is left showing and signOut takes over. A failure hides
                // the progress and reports the RetrofitException's message, or null for any other
                // error.
                disposables.add(dataManager.deleteAccount().subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                    .subscribe({ (application as ValmeraApplication).signOut() }, {
                        hideProgress()
                        onError((it as? RetrofitException)?.getErrorMessage())
                    }))
            }

            override fun onNegativeClick() {
                dialog.dismiss()
                finish()
            }
        })
        dialog.show(supportFragmentManager, CommonMessageDialog.TAG)
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
