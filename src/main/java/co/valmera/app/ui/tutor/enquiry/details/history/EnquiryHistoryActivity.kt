/*
 * Fetches the history of the enquiry passed in the intent on an I/O thread. Back on the UI thread,
 * it fills a full-screen ListView with one "description · time" line per entry. Failures show the
 * server's error message when there is one, and pending requests are dropped in onDestroy.
 */
package co.valmera.app.ui.tutor.enquiry.details.history

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import io.reactivex.disposables.CompositeDisposable
import ne.DateFormatter
import ne.DateHelper

/** The history the server keeps of `param_enquiry`: its status changes, follow-ups and SMS, one row each with its time. */
class EnquiryHistoryActivity : BaseActivity() {

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        setContentView(list)
        // Without an enquiry the screen closes at once, leaving the list empty.
        val enquiry = intent.getParcelableExtra<Enquiry>("param_enquiry") ?: return finish()
        title = enquiry.name
        val dates = DateHelper<DateFormatter>()
        val app = (application as ValmeraApplication).applicationComponent
        disposables.add(app.dataManager().getEnquiryHistory(enquiry.id, app.dataManager().enquiryAdminId())
            .subscribeOn(app.schedulerProvider().io()).observeOn(app.schedulerProvider().ui())
            .subscribe({ history ->
                list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                    history.map { "${it.description} · ${dates.formatDate(it.time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")}" })
            }, { showMessage((it as? RetrofitException)?.getErrorMessage() ?: it.message) }))
    }

    /**
     * Disposing here keeps a late reply from setting an adapter on a destroyed activity.
     */
    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
