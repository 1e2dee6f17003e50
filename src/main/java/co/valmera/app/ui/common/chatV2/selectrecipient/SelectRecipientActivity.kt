/*
 * Hosts a contact picker fragment in a frame built in code and turns the contacts it reports into
 * a list of mobile numbers for the result. Without a PARAM_CONVERSATION_ID extra, the activity
 * finishes at once with that result. With one, it first asks dataManager to add the numbers as
 * participants and finishes only when that succeeds. On failure it stays open and shows the server
 * message or logs the error. Pending requests are cleared in onDestroy.
 */
package co.valmera.app.ui.common.chatV2.selectrecipient

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import co.valmera.app.R
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.selectcontacts.SelectContactsFragment
import data.DataManager
import helpers.ActivityUtils
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * Picks recipients from the device contacts (SelectContactsFragment). For a group chat (`PARAM_CONVERSATION_ID`) the
 * picked numbers are added to it; the result carries them as `extra_selected_items`.
 */
class SelectRecipientActivity : BaseActivity(), SelectContactsFragment.OnContactsSelectedListener {

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container gets R.id.frameLayout so that the fragment transaction below can find it.
        setContentView(FrameLayout(this).apply { id = R.id.frameLayout })
        activityComponent.inject(this)
        // A missing or empty extra_title falls back to the default title.
        title = intent.getStringExtra("extra_title")?.takeIf { it.isNotEmpty() } ?: getString(R.string.select_recipients)
        // After recreation the fragment manager restores the existing picker, so adding one again
        // would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.frameLayout, SelectContactsFragment.newInstance(false)).commit()
        }
    }

    override fun onContactsSelected(contactsSet: ArrayList<ContactModel>) {
        // Contacts without a mobile are dropped, so the list can be shorter than the selection:
        // three contacts, one with a null mobile, give two numbers.
        val result = Intent().putStringArrayListExtra("extra_selected_items", ArrayList(contactsSet.mapNotNull { it.mobile }))
        // The elvis return finishes right away with the numbers when there is no group
        // conversation.
        val conversationId = intent.getStringExtra("PARAM_CONVERSATION_ID") ?: return finishWith(result)
        // The list read back is the one put on the line above, so the non-null assertion holds; on
        // an error the activity is not finished and the user can pick again.
        disposables.add(dataManager.addParticipants(conversationId, result.getStringArrayListExtra("extra_selected_items")!!)
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ finishWith(result) }, { e ->
                if (e is RetrofitException) showError(e.getErrorMessage()) else ActivityUtils.logException(e)
            }))
    }

    private fun finishWith(result: Intent) {
        setResult(RESULT_OK, result)
        finish()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
