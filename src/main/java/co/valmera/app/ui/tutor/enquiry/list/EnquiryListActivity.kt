/*
 * Loads the tutor's enquiries into an EnquiriesAdapter on an I/O thread and shows them in a
 * vertical RecyclerView. Both a row click and the follow-up status action open the details screen
 * for a result. That screen is marked editable and gets a tutor model holding only the current
 * tutor id. A RESULT_OK reply reloads the whole list. Batch data is shown as a plain message, and
 * selection changes are ignored.
 */
package co.valmera.app.ui.tutor.enquiry.list

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.TutorBaseModel
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsActivity
import io.reactivex.disposables.CompositeDisposable
import ne.DateFormatter
import ne.DateHelper

/** The signed-in tutor's enquiries (EnquiriesAdapter rows); a row opens its details, which reload the list when changed. */
class EnquiryListActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    lateinit var adapter: EnquiriesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enquiry_list)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setTitle(R.string.enquiries)
        // The list starts empty; loadEnquiries fills it once the request returns.
        adapter = EnquiriesAdapter(this, ArrayList(), DateHelper<DateFormatter>())
        adapter.setListener(object : EnquiriesAdapter.EnquiryActionListener {
            override fun onUpdateFollowupStatus(enquiry: Enquiry) = openDetails(enquiry)
            override fun onViewBatches(batchData: String?) = showMessage(batchData)
            override fun onSelectionChanged(enquiry: Enquiry, selected: Boolean) {}
            override fun onEnquiryClicked2(enquiry: Enquiry) = openDetails(enquiry)
        })
        val list = findViewById<RecyclerView>(R.id.rv_enquiries)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        loadEnquiries()
    }

    private fun loadEnquiries() {
        val app = (application as ValmeraApplication).applicationComponent
        // Each call adds another subscription. A failure shows the throwable's own message.
        disposables.add(app.dataManager().getEnquiries(-1).subscribeOn(app.schedulerProvider().io()).observeOn(app.schedulerProvider().ui())
            .subscribe({ adapter.updateEnquiries(it, 0, ArrayList(), ArrayList()) }, { showMessage(it.message) }))
    }

    private fun openDetails(enquiry: Enquiry) {
        val tutor = TutorBaseModel().apply { id = (application as ValmeraApplication).getDataManager().getTutorId() }
        startActivityForResult(Intent(this, EnquiryDetailsActivity::class.java).putExtra("param_enquiry", enquiry)
            .putExtra("PARAM_CURRENT_TUTOR", tutor).putExtra("PARAM_IS_EDITABLE", true), REQUEST_DETAILS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled details screen leaves the list as it is and sends no request.
        if (requestCode == REQUEST_DETAILS && resultCode == Activity.RESULT_OK) loadEnquiries()
    }

    /**
     * Pending loads are dropped here, so no reply reaches the adapter after the screen is
     * destroyed.
     */
    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        /**
         * Marks replies from the details screen in onActivityResult; any other request code is
         * ignored.
         */
        private const val REQUEST_DETAILS = 7001
    }
}
