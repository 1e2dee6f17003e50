/*
 * Binds the add/edit parent form: a toolbar, name, mobile and email inputs, a contacts picker with
 * its label, and save and cancel buttons. inflate builds the layout without a parent and the
 * private constructor resolves each view once by id, throwing if any is absent.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R

/** View binding of layout/add_edit_parent (hand-written). */
class AddEditParentBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val nameInput: EditText = root.findViewById(R.id.nameInput)!!
    val mobileInput: EditText = root.findViewById(R.id.mobileInput)!!
    val emailInput: EditText = root.findViewById(R.id.emailInput)!!
    val contactsButton: View = root.findViewById(R.id.contactsButton)!!
    val contactsLabel: View = root.findViewById(R.id.contactsLabel)!!
    /**
     * The mobile and email containers are bound apart from their inputs, so a whole row can be
     * hidden at once.
     */
    val mobileLayout: View = root.findViewById(R.id.mobileLayout)!!
    val emailLayout: View = root.findViewById(R.id.emailLayout)!!
    val saveButton: View = root.findViewById(R.id.saveButton)!!
    val cancelButton: View = root.findViewById(R.id.cancelButton)!!

    companion object {
        fun inflate(inflater: LayoutInflater) = AddEditParentBinding(inflater.inflate(R.layout.add_edit_parent, null, false))
    }
}
