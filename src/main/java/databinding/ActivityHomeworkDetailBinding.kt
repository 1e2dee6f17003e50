/*
 * Looks up the student homework detail views in activity_homework_detail_student once, at
 * construction. Three RecyclerViews hold the attachments, the remarks attachments and the answers.
 * Each section has a count label, an ll container and a separate pair of view more and view less
 * (or read more and read less) toggles. The header include is wrapped in LayoutHeader, so its
 * fields are searched only inside that block. inflate is the only entry point, and it leaves the
 * root detached.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** View binding of activity_homework_detail_student (hand-written). */
class ActivityHomeworkDetailBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val layoutHeader = LayoutHeader(root.findViewById(R.id.layoutHeader)!!)
    val rvAttachments: RecyclerView = root.findViewById(R.id.rvAttachments)!!
    val rvRemarksAttachments: RecyclerView = root.findViewById(R.id.rvRemarksAttachments)!!
    val rvAnswers: RecyclerView = root.findViewById(R.id.rvAnswers)!!
    /**
     * The field bSubmit maps to R.id.b_submit, with an underscore. The ids around it are
     * camelCase, so searching the XML for the field name will not find this id.
     */
    val bSubmit: Button = root.findViewById(R.id.b_submit)!!
    val tvNotSubmitted: TextView = root.findViewById(R.id.tvNotSubmitted)!!
    val tvAnswersCount: TextView = root.findViewById(R.id.tvAnswersCount)!!
    val tvSubmittedOn: TextView = root.findViewById(R.id.tvSubmittedOn)!!
    val tvNotes: TextView = root.findViewById(R.id.tvNotes)!!
    val tvRemarks: TextView = root.findViewById(R.id.tvRemarks)!!
    val tvRemarksAttachmentsCount: TextView = root.findViewById(R.id.tvRemarksAttachmentsCount)!!
    val tvAttachmentsCount: TextView = root.findViewById(R.id.tvAttachmentsCount)!!
    val llEditActions: View = root.findViewById(R.id.llEditActions)!!
    val llSubmittedOn: View = root.findViewById(R.id.llSubmittedOn)!!
    val llNotes: View = root.findViewById(R.id.llNotes)!!
    val llRemarks: View = root.findViewById(R.id.llRemarks)!!
    val llAttachments: View = root.findViewById(R.id.llAttachments)!!
    val llRemarksAttachments: View = root.findViewById(R.id.llRemarksAttachments)!!
    val btnEditAnswers: View = root.findViewById(R.id.btnEditAnswers)!!
    val btnAddAttachment: View = root.findViewById(R.id.btnAddAttachment)!!
    val btnChat: View = root.findViewById(R.id.btnChat)!!
    val btnCancelEdit: View = root.findViewById(R.id.btnCancelEdit)!!
    /**
     * Every more and less toggle is its own view, found independently. This binding does not link
     * them, so showing one and hiding its partner is up to the code that uses these fields.
     */
    val tvAnswersViewMore: View = root.findViewById(R.id.tvAnswersViewMore)!!
    val tvAnswersViewLess: View = root.findViewById(R.id.tvAnswersViewLess)!!
    val tvNotesReadMore: View = root.findViewById(R.id.tvNotesReadMore)!!
    val tvNotesReadLess: View = root.findViewById(R.id.tvNotesReadLess)!!
    val tvRemarksReadMore: View = root.findViewById(R.id.tvRemarksReadMore)!!
    val tvRemarksReadLess: View = root.findViewById(R.id.tvRemarksReadLess)!!
    val tvRemarksAttachmentsViewMore: View = root.findViewById(R.id.tvRemarksAttachmentsViewMore)!!
    val tvRemarksAttachmentsViewLess: View = root.findViewById(R.id.tvRemarksAttachmentsViewLess)!!
    val tvAttachmentsViewMore: View = root.findViewById(R.id.tvAttachmentsViewMore)!!
    val tvAttachmentsViewLess: View = root.findViewById(R.id.tvAttachmentsViewLess)!!

    /** The header block: topic, tutor, due date and status. */
    class LayoutHeader(val root: View) {
        /**
         * viewLoading is looked up from the header root. A view with the same id elsewhere in the
         * activity would not be picked up here.
         */
        val viewLoading: View = root.findViewById(R.id.viewLoading)!!
        val tvTopic: TextView = root.findViewById(R.id.tvTopic)!!
        val tvTutorName: TextView = root.findViewById(R.id.tvTutorName)!!
        val tvDueDate: TextView = root.findViewById(R.id.tvDueDate)!!
        val tvStatus: TextView = root.findViewById(R.id.tvStatus)!!
    }

    companion object {
        /**
         * The private constructor leaves this as the only way to get an instance. Each call
         * inflates a new tree and repeats every lookup.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityHomeworkDetailBinding(inflater.inflate(R.layout.activity_homework_detail_student, null, false))
    }
}
