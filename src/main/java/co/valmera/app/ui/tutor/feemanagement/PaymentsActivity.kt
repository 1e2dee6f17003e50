/*
 * Lists unpaid fee instalments in two RecyclerViews, overdue and upcoming, both filled by
 * loadInstalments. That method loads the fee settings and then requests both lists together for
 * the selected tutor. onCreate injects before it attaches the presenters, and it builds both
 * adapters before the first load, whose callback writes into them. When the caretaker presenter
 * has a tutor id, the caretaker's tutors are fetched and setTutors shows them in a picker.
 * Choosing another tutor there reloads the lists.
 */
package co.valmera.app.ui.tutor.feemanagement

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.AnnouncementPresenterBase
import base.OnlinePayView
import co.valmera.app.R
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.caretaker.GetTutorsModel
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseActivity
import data.DataManager
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import pe.CaretakerTutorsMvpPresenter
import pe.CaretakerTutorsMvpView
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The fee payments screen: the unpaid instalments, overdue and upcoming. A caretaker picks the
 * tutor whose students' instalments are listed; a parent sees their children's.
 */
class PaymentsActivity : BaseActivity(), CaretakerTutorsMvpView {

    @Inject
    lateinit var caretakerPresenter: CaretakerTutorsMvpPresenter<CaretakerTutorsMvpView>

    /** The tax percent the rows add to fees that exclude tax. */
    @Inject
    lateinit var taxProvider: AnnouncementPresenterBase<OnlinePayView>

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    private val disposables = CompositeDisposable()
    lateinit var overdueAdapter: UnpaidUpcomingAdapter
    lateinit var upcomingAdapter: UnpaidUpcomingAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payments)
        setTitle(R.string.drawer_payments_title)
        activityComponent.inject(this)
        caretakerPresenter.onAttach(this)
        taxProvider.onAttach(this)
        overdueAdapter = UnpaidUpcomingAdapter(this, ArrayList(), null, true, false, taxProvider)
        upcomingAdapter = UnpaidUpcomingAdapter(this, ArrayList(), null, false, false, taxProvider)
        setUpList(R.id.rv_overdue, overdueAdapter)
        setUpList(R.id.rv_upcoming, upcomingAdapter)
        // With -1 the tutors are not fetched.
        if (caretakerPresenter.getTutorId() != -1) caretakerPresenter.fetchCaretakerTutors()
        loadInstalments()
    }

    override fun onDestroy() {
        disposables.clear()
        caretakerPresenter.onDetach()
        taxProvider.onDetach()
        super.onDestroy()
    }

    /** A caretaker gets a picker of their tutors; the one picked becomes the tutor the app acts for. */
    override fun setTutors(model: GetTutorsModel) {
        val tutors: List<UserBaseModel> = model.tutors.orEmpty()
        if (tutors.isEmpty()) return
        val picker = requireViewById<Spinner>(R.id.spinner_tutors)
        picker.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, tutors.map { it.name })
        // The picker starts on the selected tutor. When that id is not in the list, indexOfFirst
        // gives -1 and coerceAtLeast turns it into 0, the first tutor. Passing false sets the
        // position without animating.
        picker.setSelection(tutors.indexOfFirst { it.id == dataManager.getSelectedTutorId() }.coerceAtLeast(0), false)
        picker.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Choosing the tutor already selected, including a report of the initial position,
                // loads nothing.
                if (tutors[position].id == dataManager.getSelectedTutorId()) return
                caretakerPresenter.setSelectedTutorId(tutors[position].id)
                loadInstalments()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        picker.visibility = View.VISIBLE
        // Example: with tutors 5 and 8 and tutor 3 selected, the picker shows tutor 5. Tutor 5 is
        // then made the selected one and the lists reload, so the lists match the tutor the picker
        // shows.
        if (dataManager.getSelectedTutorId() !in tutors.map { it.id }) {
            caretakerPresenter.setSelectedTutorId(tutors[0].id)
            loadInstalments()
        }
    }

    /** The fee settings first (their tax percent), then both lists. */
    fun loadInstalments() {
        // A tutor id of -1 is sent as null, so the requests carry no tutor.
        val tutorId = dataManager.getSelectedTutorId().takeIf { it != -1 }
        // Clearing first cancels a load still running, so a reply for an earlier tutor cannot
        // overwrite the lists for the new one.
        disposables.clear()
        // The settings request runs first, and its failure skips both list requests. Any failure
        // reaches onError, with a null message when it is not a RetrofitException.
        disposables.add(dataManager.fetchFeeSettings(dataManager.getOrgId())
            .flatMap {
                // zip waits for both lists and fails as a whole if either request fails. The fee
                // settings value itself is not passed on.
                Single.zip(dataManager.fetchInstalments("overdue", tutorId), dataManager.fetchInstalments("upcoming", tutorId),
                    BiFunction { overdue: ArrayList<FeeTransaction>, upcoming: ArrayList<FeeTransaction> -> Pair(overdue, upcoming) })
            }
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ (overdue, upcoming) ->
                overdueAdapter.clearTransactions()
                overdueAdapter.addTransactions(overdue)
                upcomingAdapter.clearTransactions()
                upcomingAdapter.addTransactions(upcoming)
                // Each title shows only over a non-empty list. The no-instalments line shows only
                // when both lists are empty.
                requireViewById<View>(R.id.tv_overdue_title).visibility = if (overdue.isEmpty()) View.GONE else View.VISIBLE
                requireViewById<View>(R.id.tv_upcoming_title).visibility = if (upcoming.isEmpty()) View.GONE else View.VISIBLE
                requireViewById<View>(R.id.tv_no_instalments).visibility =
                    if (overdue.isEmpty() && upcoming.isEmpty()) View.VISIBLE else View.GONE
            }, { onError((it as? RetrofitException)?.getErrorMessage()) }))
    }

    private fun setUpList(id: Int, adapter: UnpaidUpcomingAdapter) {
        requireViewById<RecyclerView>(id).apply {
            layoutManager = LinearLayoutManager(this@PaymentsActivity)
            this.adapter = adapter
        }
    }
}
