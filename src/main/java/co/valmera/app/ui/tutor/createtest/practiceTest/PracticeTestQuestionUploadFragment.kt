/*
 * Edits a practice test's question paper and reports it to the host activity. The arguments seed
 * the file list and the fields, and picked files join that list. The host's upload results come
 * back through updateAttachment, which swaps the uploaded copy in by local path. Save pushes the
 * files and all four numbers to the listener before asking it to upload and submit, so the host
 * holds every value first.
 */
package co.valmera.app.ui.tutor.createtest.practiceTest

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.FileUtils
import picker.PickerBuilder

/**
 * The question paper of a practice test: its files (files added here are uploaded by the host before it saves), the
 * marks of a correct, an incorrect and an unattempted answer, and the number of questions. Save reports the values,
 * then asks the host to upload and save.
 */
class PracticeTestQuestionUploadFragment : BaseFragment() {

    /** The host of the question paper step. */
    interface QuestionUploadListener {
        fun uploadAndSubmitPracticeTest()
        fun setAttachments(attachments: ArrayList<Attachment>)
        fun setCorrectMarks(marks: Double)
        fun setIncorrectMarks(marks: Double)
        fun setUnattemptedMarks(marks: Double)
        fun setTotalQuestions(totalQuestions: Int)
    }

    /**
     * Null when the host does not implement the interface, or after detach; Save then does
     * nothing.
     */
    private var listener: QuestionUploadListener? = null
    /**
     * The paper's files in the order shown: prefilled ones from the arguments plus picked ones.
     * showFiles draws exactly this list.
     */
    private var attachments = ArrayList<Attachment>()
    /**
     * Null until initViews, so showFiles does nothing before the view exists.
     */
    private var files: LinearLayout? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? QuestionUploadListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_practice_question_paper, container, false)

    override fun initViews(view: View) {
        val args = requireArguments()
        // A null list passed to newInstance arrives as null here and becomes an empty list.
        attachments = args.getParcelableArrayList<Attachment>(PARAM_ATTACHMENTS) ?: ArrayList()
        files = view.findViewById(R.id.ll_practice_files)
        showFiles()
        // The picker is started with the activity, not this fragment, as its caller.
        view.findViewById<View>(R.id.b_add_practice_file).setOnClickListener { PickerBuilder.instance.pickFile(requireActivity()) }
        val correct = view.findViewById<EditText>(R.id.et_correct_marks)
        val incorrect = view.findViewById<EditText>(R.id.et_incorrect_marks)
        val unattempted = view.findViewById<EditText>(R.id.et_unattempted_marks)
        val questions = view.findViewById<EditText>(R.id.et_total_questions)
        // A key missing from the arguments reads as 0.0 and is shown as "0"; a negative value
        // leaves the field empty.
        correct.setText(marks(args.getDouble(PARAM_CORRECT)))
        incorrect.setText(marks(args.getDouble(PARAM_INCORRECT)))
        // Zero or fewer questions leave the field blank rather than showing "0".
        questions.setText(args.getInt(PARAM_QUESTIONS).takeIf { it > 0 }?.toString() ?: "")
        view.findViewById<View>(R.id.b_save_practice_test).setOnClickListener {
            val listener = listener ?: return@setOnClickListener
            listener.setAttachments(attachments)
            // Blank or unparsable input counts as 0: "2.5" gives 2.5 and "abc" gives 0.0.
            listener.setCorrectMarks(correct.text.toString().toDoubleOrNull() ?: 0.0)
            listener.setIncorrectMarks(incorrect.text.toString().toDoubleOrNull() ?: 0.0)
            listener.setUnattemptedMarks(unattempted.text.toString().toDoubleOrNull() ?: 0.0)
            listener.setTotalQuestions(questions.text.toString().toIntOrNull() ?: 0)
            listener.uploadAndSubmitPracticeTest()
        }
    }

    /** Files picked for the paper (the host forwards its results) are added as files still to upload. */
    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful answer to request 234 is handled; cancels and other requests leave the
        // list unchanged.
        if (requestCode != REQ_FILES || resultCode != Activity.RESULT_OK) return
        val picked = data?.getParcelableArrayListExtra<Uri>("SELECTED_DOCS") ?: return
        // Each picked Uri is turned into an attachment by FileUtils and appended after the
        // existing files, so earlier picks stay.
        picked.forEach { attachments.add(FileUtils.createAttachment(it.toString(), requireContext())) }
        listener?.setAttachments(attachments)
        showFiles()
    }

    /** The upload's outcome for a file of the paper: uploaded (its url) or failed. */
    fun updateAttachment(attachment: Attachment) {
        // Files are matched only by a non-empty local path, so files without one never match. An
        // unknown file only triggers a redraw.
        val index = attachments.indexOfFirst { it.localPath.isNotEmpty() && it.localPath == attachment.localPath }
        if (index >= 0) attachments[index] = attachment
        showFiles()
    }

    /**
     * Rebuilds every row from scratch. A failed upload shows the failed text, a file with a blank
     * url shows the pending text, and any other file shows just its name. The failed check comes
     * first, so a failed file with no url still reads as failed.
     */
    private fun showFiles() {
        val files = files ?: return
        files.removeAllViews()
        attachments.forEach {
            files.addView(TextView(requireContext()).apply {
                text = when {
                    it.isUploaded == AppConstants.UploadStatus.UPLOAD_FAILED.value ->
                        getString(R.string.testperf_file_failed, name(it))
                    it.url.isBlank() -> getString(R.string.testperf_file_pending, name(it))
                    else -> name(it)
                }
            })
        }
    }

    /**
     * The stored file name wins. Otherwise the name is whatever follows the url's last slash, and
     * when that is empty, whatever follows the local path's last slash; a url ending in
     * /papers/set1.pdf gives set1.pdf.
     */
    private fun name(attachment: Attachment): String =
        attachment.getFileName() ?: attachment.url.substringAfterLast('/').ifEmpty { attachment.localPath.substringAfterLast('/') }

    /**
     * Whole numbers drop the decimal part: 2.0 gives "2", 0.25 stays "0.25", and -1.0 gives "".
     */
    private fun marks(value: Double): String = when {
        value < 0 -> ""
        value % 1 == 0.0 -> value.toLong().toString()
        else -> value.toString()
    }

    companion object {
        private const val REQ_FILES = 234
        private const val PARAM_BATCH = "param_batch_details"
        private const val PARAM_TEST = "param_test"
        private const val PARAM_IS_EDIT = "PARAM_IS_EDIT"
        private const val PARAM_EDITABLE = "PARAM_IS_PRACTICE_TEST_EDITABLE"
        private const val PARAM_ATTACHMENTS = "PARAM_PRACTICE_TEST_ATTACHMENT_URLS"
        private const val PARAM_CORRECT = "PARAM_PRACTICE_TEST_COORECT_MARKS"
        private const val PARAM_INCORRECT = "PARAM_PRACTICE_TEST_INCOORECT_MARKS"
        private const val PARAM_QUESTIONS = "PARAM_PRACTICE_TEST_TOTAL_QUES"

        /**
         * Packs every value into the arguments. initViews reads back the files, the correct and
         * incorrect marks and the question count by the same keys.
         */
        @JvmStatic
        fun newInstance(batch: BatchBaseModel, test: TestBaseModel, isEdit: Boolean, editable: Int, attachments: ArrayList<Attachment>?,
                        correctMarks: Double, incorrectMarks: Double, totalQuestions: Int) =
            PracticeTestQuestionUploadFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(PARAM_BATCH, batch)
                    putParcelable(PARAM_TEST, test)
                    putBoolean(PARAM_IS_EDIT, isEdit)
                    putInt(PARAM_EDITABLE, editable)
                    putParcelableArrayList(PARAM_ATTACHMENTS, attachments)
                    putDouble(PARAM_CORRECT, correctMarks)
                    putDouble(PARAM_INCORRECT, incorrectMarks)
                    putInt(PARAM_QUESTIONS, totalQuestions)
                }
            }
    }
}
