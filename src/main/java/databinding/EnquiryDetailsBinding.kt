/*
 * Binds the enquiry details screen: an activities list, status text and icon, notes, and buttons
 * to edit the status or details and to log a call, demo or counselling. The included detail card
 * gets its own Detail holder, built from the include's root so its lookups stay inside the card.
 * Everything is resolved once when inflate calls the private constructor.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** View binding of layout/enquiry_details (hand-written): status, notes, follow-up buttons and the included detail card. */
class EnquiryDetailsBinding private constructor(val root: View) {
    val activitiesRecycler: RecyclerView = root.findViewById(R.id.activitiesRecycler)!!
    val editStatusButton: View = root.findViewById(R.id.editStatusButton)!!
    val editButton: View = root.findViewById(R.id.editButton)!!
    val callActivityButton: View = root.findViewById(R.id.callActivityButton)!!
    val demoButton: View = root.findViewById(R.id.demoButton)!!
    val counsellingButton: View = root.findViewById(R.id.counsellingButton)!!
    val statusText: TextView = root.findViewById(R.id.statusText)!!
    val statusIcon: ImageView = root.findViewById(R.id.statusIcon)!!
    val notesText: TextView = root.findViewById(R.id.notesText)!!
    /**
     * Properties initialize in order inside the constructor, so root already exists here; a
     * missing include id throws before Detail is constructed.
     */
    val detail = Detail(root.findViewById(R.id.detail)!!)

    /** The included layout_enquiry_detail. */
    class Detail(val root: View) {
        val refreshButton: View = root.findViewById(R.id.refreshButton)!!
        val callButton: View = root.findViewById(R.id.callButton)!!
        val smsButton: View = root.findViewById(R.id.smsButton)!!
        val historyButton: View = root.findViewById(R.id.historyButton)!!
        val editMenuButton: View = root.findViewById(R.id.editMenuButton)!!
        val nameText: TextView = root.findViewById(R.id.nameText)!!
        val subjectText: TextView = root.findViewById(R.id.subjectText)!!
        val sourceText: TextView = root.findViewById(R.id.sourceText)!!
        // mobileLabel and batchLayout are plain Views, used for a row's visibility rather than its
        // text.
        val mobileLabel: View = root.findViewById(R.id.mobileLabel)!!
        val mobileText: TextView = root.findViewById(R.id.mobileText)!!
        val assignedToText: TextView = root.findViewById(R.id.assignedToText)!!
        val batchLayout: View = root.findViewById(R.id.batchLayout)!!
        val batchText: TextView = root.findViewById(R.id.batchText)!!
    }

    companion object {
        fun inflate(inflater: LayoutInflater) = EnquiryDetailsBinding(inflater.inflate(R.layout.enquiry_details, null, false))
    }
}
