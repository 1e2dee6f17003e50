package co.valmera.app.ui.antmedia.ui.session.newLive

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.valmera.app.R

/** The "stats for nerds" dialog of the live player. */
class StatsForNerdsFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setTitle(R.string.stats_for_nerds).create()

    companion object {
        fun newInstance(): StatsForNerdsFragment = StatsForNerdsFragment()
    }
}
