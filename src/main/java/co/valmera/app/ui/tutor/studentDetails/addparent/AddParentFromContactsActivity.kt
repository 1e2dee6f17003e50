/*
 * Hosts SelectContactsFragment in a bare FrameLayout and returns the contact chosen there to the
 * caller. The fragment reports the selection through onContactsSelected, which sets RESULT_OK with
 * the name and number and finishes. Callers start the screen with the intent from newIntent.
 */
package co.valmera.app.ui.tutor.studentDetails.addparent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import co.valmera.app.R
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.selectcontacts.SelectContactsFragment

/** The contact picker of the add-parent screen (extra PICK_PARENT): one device contact, answered as `name` and `number`. */
class AddParentFromContactsActivity : BaseActivity(), SelectContactsFragment.OnContactsSelectedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.frameLayout })
        setTitle(R.string.web_contacts_title)
        // On recreation the fragment manager restores the picker itself, and adding it again would
        // stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.frameLayout, SelectContactsFragment.newInstance(true)).commit()
        }
    }

    override fun onContactsSelected(contactsSet: ArrayList<ContactModel>) {
        // Only the first chosen contact is returned. The list must hold at least one, since
        // first() throws on an empty list.
        val contact = contactsSet.first()
        setResult(RESULT_OK, Intent().putExtra("name", contact.name).putExtra("number", contact.mobile))
        finish()
    }

    companion object {
        /**
         * Builds the start intent, with the flag under PICK_PARENT.
         */
        fun newIntent(context: Context, pickParent: Boolean): Intent =
            Intent(context, AddParentFromContactsActivity::class.java).putExtra("PICK_PARENT", pickParent)
    }
}
