package co.valmera.app.ui.tutor.upgradepro

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.valmera.app.R

/** Tells the batch owner that their Pro plan has ended and this needs Pro again. */
class UpgradeProTutorFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.announce_upgrade_to_pro)
            .setMessage(R.string.announce_pro_expired)
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        const val TAG = "UpgradeProTutorFragment"
    }
}
