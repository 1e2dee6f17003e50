/*
 * Binds one folder's page: toolbar, folder name and tags, a tags label, an add-attachment button
 * and an attachments container. inflate builds it without a parent and the constructor finds each
 * view once.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** View binding of folder_detail (hand-written): one folder's attachments. */
class FolderDetailBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val tvFolderName: TextView = root.findViewById(R.id.tvFolderName)!!
    val tvFolderTags: TextView = root.findViewById(R.id.tvFolderTags)!!
    val tvTagsLabel: View = root.findViewById(R.id.tvTagsLabel)!!
    val btnAddAttachment: View = root.findViewById(R.id.btnAddAttachment)!!
    val llAttachments: View = root.findViewById(R.id.llAttachments)!!
    /**
     * Media and document attachments have separate RecyclerViews, so each can take its own adapter
     * and layout manager.
     */
    val rvMediaAttachments: RecyclerView = root.findViewById(R.id.rvMediaAttachments)!!
    val rvDocumentAttachments: RecyclerView = root.findViewById(R.id.rvDocumentAttachments)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = FolderDetailBinding(inflater.inflate(R.layout.folder_detail, null, false))
    }
}
