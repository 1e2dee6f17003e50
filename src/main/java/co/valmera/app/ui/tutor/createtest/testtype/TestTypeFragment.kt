/*
 * Shows a test's name, type and student count from its arguments, and passes the same test on when
 * Next is tapped. The host receives events only if the activity implements TestTypeListener.
 */
package co.valmera.app.ui.tutor.createtest.testtype

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.utils.AppConstants

/**
 * The test-type step of the test editor. Editing keeps the test's type, so it shows the test, its type and its
 * students; Next hands the test on ([TestTypeListener.onTestTypeSelected]).
 */
class TestTypeFragment : BaseFragment() {

    /** The host of the test-type step. */
    interface TestTypeListener {
        fun onBatchSelected(batch: BatchBaseModel)
        fun onModuleSelected(module: Int)
        fun onTestTypeSelected(test: TestBaseModel)
        fun onBatchesSelected(batches: ArrayList<BatchBaseModel>)
    }

    /**
     * Set in onAttach when the activity implements the interface, otherwise null, and cleared in
     * onDetach. Next does nothing while it is null.
     */
    private var listener: TestTypeListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? TestTypeListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_test_type, container, false)

    override fun initViews(view: View) {
        val args = requireArguments()
        // The test argument is required and this throws without it; the batch is optional.
        val test = args.getParcelable<TestBaseModel>(PARAM_TEST)!!
        val batch = args.getParcelable<BatchBaseModel>(PARAM_BATCH)
        view.findViewById<TextView>(R.id.tv_type_test_name).text = test.testName
        // Online and Practice get their own labels; any other value, including an unknown one, is
        // labelled offline.
        view.findViewById<TextView>(R.id.tv_test_type).setText(when (test.testType) {
            AppConstants.TestMode.Online.value -> R.string.testperf_type_online
            AppConstants.TestMode.Practice.value -> R.string.testperf_type_practice
            else -> R.string.testperf_type_offline
        })
        // A negative count shows as 0 and a missing batch as an empty name, so 25 and a null batch
        // give the text with 25 and "".
        view.findViewById<TextView>(R.id.tv_test_students).text =
            getString(R.string.testperf_students_in_test, args.getInt(PARAM_STUDENTS).coerceAtLeast(0), batch?.name ?: "")
        // Hands on the same test object read from the arguments, unchanged by this step.
        view.findViewById<View>(R.id.b_test_type_next).setOnClickListener { listener?.onTestTypeSelected(test) }
    }

    companion object {
        const val TAG = "TestTypeFragment"
        private const val PARAM_TEST = "param_test"
        private const val PARAM_BATCH = "param_batch_details"
        private const val PARAM_SELECTED_BATCHES = "param_selected_batches"
        private const val PARAM_IS_EDIT = "PARAM_IS_EDIT"
        private const val PARAM_STUDENTS = "param_students_in_test"

        /**
         * Stores all five values; initViews reads back the test, the batch and the student count.
         */
        @JvmStatic
        fun newInstance(test: TestBaseModel, selectedBatches: ArrayList<BatchBaseModel>?, batch: BatchBaseModel, isEdit: Boolean,
                        studentsInTest: Int) = TestTypeFragment().apply {
            arguments = Bundle().apply {
                putParcelable(PARAM_TEST, test)
                putParcelableArrayList(PARAM_SELECTED_BATCHES, selectedBatches)
                putParcelable(PARAM_BATCH, batch)
                putBoolean(PARAM_IS_EDIT, isEdit)
                putInt(PARAM_STUDENTS, studentsInTest)
            }
        }
    }
}
