/*
 * Binds the storage dialog: a progress bar for the space used, texts for used, available and
 * limit, and OK and cancel buttons. inflate builds it without a parent, leaving the dialog to size
 * it, and the constructor throws if any id is missing.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import co.valmera.app.R

/** View binding of dialog_storage (hand-written): storage used by downloads and left on the device. */
class DialogStorageBinding private constructor(val root: View) {
    val pbStorage: ProgressBar = root.findViewById(R.id.pb_storage)!!
    val tvStorageUsed: TextView = root.findViewById(R.id.tv_storage_used)!!
    val tvStorageAvailable: TextView = root.findViewById(R.id.tv_storage_available)!!
    val tvStorageLimit: TextView = root.findViewById(R.id.tv_storage_limit)!!
    val btnOk: Button = root.findViewById(R.id.btn_ok)!!
    val btnCancel: Button = root.findViewById(R.id.btn_cancel)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = DialogStorageBinding(inflater.inflate(R.layout.dialog_storage, null, false))
    }
}
