/*
 * Shows the students or join requests of a batch or course in a list, loaded by the injected
 * StudentsPresenter and returned through the StudentsView callbacks. onCreateView passes the ids
 * from the arguments to the presenter, and initViews starts the first load with the request type
 * from the arguments. Each result replaces the whole backing list that the adapter reads. For the
 * requested filter, the total count and the accept-all button visibility go to the host activity
 * when it implements StudentsFragmentListener. Accepting all requests tells the host and then
 * reloads the same filter.
 */
package co.valmera.app.ui.tutor.batchdetails.students

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.utils.AppConstants
import extensions.toVisibility
import javax.inject.Inject

/** The students, or the join requests, of a batch or of a course; the host is told the count. */
class StudentsFragment : BaseFragment(), StudentsView {

    /**
     * Nullable, so every presenter call is skipped when injection supplies nothing.
     */
    @Inject
    @JvmField
    var presenter: StudentsPresenter? = null

    /**
     * Null when the host activity does not implement the listener, in which case no count or
     * accept-all updates are sent.
     */
    private var listener: StudentsFragmentListener? = null
    /**
     * The one list the adapter holds. It is cleared and refilled in place and never replaced, so
     * the adapter always reads the current data.
     */
    private val students = ArrayList<StudentBaseModel>()
    /**
     * The default filter until the arguments or a later loadStudents call change it; showStudents
     * compares against it.
     */
    private var requestType: String = AppConstants.RequestFilter.CURRENT.value
    private lateinit var list: RecyclerView
    private lateinit var empty: TextView

    interface StudentsFragmentListener {
        fun isPremiumBatch(): Boolean
        fun setAcceptAllVisibility(show: Boolean)
        fun updateRequestCount(studentCount: Int)
        fun onStudentsChanged()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? StudentsFragmentListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Injection must come before the presenter calls just below.
        getFragmentComponent().inject(this)
        val args = requireArguments()
        // A missing argument keeps the current default filter.
        requestType = args.getString(ARG_REQUEST_TYPE) ?: requestType
        presenter?.onAttach(this)
        // The course factory stores -1 as the batch id, and the batch factory stores no course id,
        // so that id reads as -1.
        presenter?.setSource(args.getInt(ARG_BATCH_ID, -1), args.getInt(ARG_COURSE_ID, -1))
        return inflater.inflate(R.layout.fragment_students, container, false)
    }

    override fun initViews(view: View) {
        list = view.findViewById(R.id.rvStudents)!!
        empty = view.findViewById(R.id.tvEmpty)!!
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = StudentsAdapter(students)
        loadStudents(true, requestType)
    }

    /** Loads the list again from the start ([refresh]; there is one page). */
    fun loadStudents(refresh: Boolean, requestType: String) {
        this.requestType = requestType
        // Without refresh no loading indicator is shown, though showStudents and showError still
        // call hideLoading.
        if (refresh) showLoading()
        presenter?.loadStudents(requestType)
    }

    fun acceptAllRequests() {
        showLoading()
        presenter?.acceptAllRequests()
    }

    override fun showStudents(students: ArrayList<StudentBaseModel>, totalCount: Int) {
        hideLoading()
        // The list is replaced rather than appended to, because each load returns the full list.
        this.students.clear()
        this.students.addAll(students)
        // A full redraw, since the new list may differ in any way.
        list.adapter?.notifyDataSetChanged()
        empty.visibility = students.isEmpty().toVisibility()
        // Only the requested filter updates the host. For example, a totalCount of 3 sets the
        // count to 3 and shows accept-all, while 0 hides it.
        if (requestType == AppConstants.RequestFilter.REQUESTED.value) {
            listener?.updateRequestCount(totalCount)
            listener?.setAcceptAllVisibility(totalCount > 0)
        }
    }

    override fun onRequestsAccepted(message: String?) {
        hideLoading()
        showToast(message)
        // The host is told before the reload starts.
        listener?.onStudentsChanged()
        loadStudents(true, requestType)
    }

    override fun showError(message: String?) {
        hideLoading()
        onError(message)
    }

    override fun onDestroyView() {
        // Paired with the attach in onCreateView, so each new view attaches the presenter again.
        presenter?.onDetach()
        super.onDestroyView()
    }

    private class StudentsAdapter(private val items: List<StudentBaseModel>) : RecyclerView.Adapter<StudentsAdapter.Holder>() {
        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.tvStudentName)!!
            val mobile: TextView = view.findViewById(R.id.tvStudentMobile)!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_student, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.name.text = items[position].name
            holder.mobile.text = items[position].mobile
        }
    }

    companion object {
        /**
         * The keys this fragment reads back, matching the strings the factory methods write.
         */
        private const val ARG_BATCH_ID = "PARAM_BATCH_ID"
        private const val ARG_COURSE_ID = "PARAM_COURSE_ID"
        private const val ARG_REQUEST_TYPE = "PARAM_REQUEST_TYPE"

        /** A batch's list; the three flags are kept with the arguments (showRequests, selectable, showSearch). */
        fun newInstance(
            shareMessage: String?, batchCode: String?, batchName: String?, batchId: Int, batchOwnerId: Int, isOnlineBatch: Boolean,
            requestType: String, coownerSettings: BatchCoownerSettings?, showRequests: Boolean, selectable: Boolean, showSearch: Boolean
        ) = StudentsFragment().apply {
            arguments = Bundle().apply {
                putString("PARAM_BATCH_SHARE_MESSAGE", shareMessage)
                putString("PARAM_BATCH_CODE", batchCode)
                putString("PARAM_BATCH_NAME", batchName)
                putInt(ARG_BATCH_ID, batchId)
                putInt("PARAM_BATCH_OWNER_ID", batchOwnerId)
                putBoolean("PARAM_IS_ONLINE_BATCH", isOnlineBatch)
                putString(ARG_REQUEST_TYPE, requestType)
                putParcelable("param_coowner_settings", coownerSettings)
                putBoolean("PARAM_SHOW_REQUESTS", showRequests)
                putBoolean("PARAM_SELECTABLE", selectable)
                putBoolean("PARAM_SHOW_SEARCH", showSearch)
            }
        }

        /** A course's list. */
        fun newInstance(
            isOnlineCourse: Boolean, courseId: Int, requestType: String, coownerSettings: BatchCoownerSettings?,
            showRequests: Boolean, selectable: Boolean
        ) = StudentsFragment().apply {
            arguments = Bundle().apply {
                putBoolean("PARAM_IS_ONLINE_COURSE", isOnlineCourse)
                // A batch id of -1 marks the list as belonging to a course when setSource receives
                // it.
                putInt(ARG_BATCH_ID, -1)
                putInt(ARG_COURSE_ID, courseId)
                putString(ARG_REQUEST_TYPE, requestType)
                putParcelable("param_coowner_settings", coownerSettings)
                putBoolean("PARAM_SHOW_REQUESTS", showRequests)
                putBoolean("PARAM_SELECTABLE", selectable)
            }
        }
    }
}
