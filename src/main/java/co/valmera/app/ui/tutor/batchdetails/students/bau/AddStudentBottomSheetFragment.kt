/*
 * Shows the contacts the server rejected as a single text block, one line per entry from each
 * ContactErrorModel's string form, between the header and footer of the StudentErrorModel given to
 * newInstance. Its three actions go to a listener that is held only in a field, while the error
 * data lives in the arguments. The sheet's data therefore survives recreation through the
 * arguments, but the listener must be set again on a new instance.
 */
package co.valmera.app.ui.tutor.batchdetails.students.bau

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.data.model.student.StudentErrorModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The contacts the server would not add: each with its reason, the server's header and footer, and where to go next. */
class AddStudentBottomSheetFragment : BottomSheetDialogFragment() {

    interface ContactErrorListener {
        fun openStudentErrorList()
        fun showContactErrors(errorList: ArrayList<ContactErrorModel>)
        fun onHelpAndSupportClicked()
    }

    private var listener: ContactErrorListener? = null

    fun setContactErrorListener(listener: ContactErrorListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.bottom_sheet_student_errors, container, false)
        val args = requireArguments()
        // Missing errors give an empty list, so the rows text is empty.
        val errors = args.getParcelableArrayList<ContactErrorModel>(ARG_ERRORS) ?: arrayListOf()
        view.findViewById<TextView>(R.id.tvErrorHeader)!!.text = args.getString(ARG_HEADER)
        // Each row is the model's toString, one per line.
        view.findViewById<TextView>(R.id.tvErrorRows)!!.text = errors.joinToString("\n")
        view.findViewById<TextView>(R.id.tvErrorFooter)!!.text = args.getString(ARG_FOOTER)
        view.findViewById<View>(R.id.tvFixErrors)!!.setOnClickListener {
            listener?.showContactErrors(errors)
            // Only the fix action closes the sheet; the view-errors and help actions leave it
            // open.
            dismiss()
        }
        view.findViewById<View>(R.id.tvViewErrors)!!.setOnClickListener { listener?.openStudentErrorList() }
        view.findViewById<View>(R.id.tvHelp)!!.setOnClickListener { listener?.onHelpAndSupportClicked() }
        return view
    }

    companion object {
        private const val ARG_ERRORS = "param_error_list"
        private const val ARG_HEADER = "param_header"
        private const val ARG_FOOTER = "param_footer"

        fun newInstance(model: StudentErrorModel, batchCode: String?) = AddStudentBottomSheetFragment().apply {
            arguments = Bundle().apply {
                // The error list, header and footer are copied into the arguments here, which is
                // where onCreateView reads them from.
                putParcelableArrayList(ARG_ERRORS, model.errorList)
                putString(ARG_HEADER, model.header)
                putString(ARG_FOOTER, model.footer)
                putString("PARAM_BATCH_CODE", batchCode)
            }
        }
    }
}
