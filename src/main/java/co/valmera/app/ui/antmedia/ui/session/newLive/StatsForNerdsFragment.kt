package co.valmera.app.ui.antmedia.ui.session.newLive

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import viewmodel.LiveSessionViewModel

/** The "stats for nerds" dialog of the live player: the player and connection statistics the live screen recorded last. */
class StatsForNerdsFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val stats = ViewModelProvider(requireActivity())[LiveSessionViewModel::class.java].getRecordedStats()
        val lines = listOfNotNull(
            stats.player?.let { getString(R.string.stats_player, it.bufferedDuration, it.distanceFromLive, it.videoWidth, it.videoHeight) },
            stats.localAudio?.let { getString(R.string.stats_local_audio, it.bitrate, it.roundTripTime) },
            stats.localVideo?.let { getString(R.string.stats_local_video, it.bitrate, it.frameRate) },
            stats.remoteAudio?.let { getString(R.string.stats_remote_audio, it.bitrate, it.jitter, it.packetsLost) },
            stats.remoteVideo?.let { getString(R.string.stats_remote_video, it.bitrate, it.frameRate, it.packetsLost) },
            stats.rtc?.let { getString(R.string.stats_connection, it.bytesSent, it.bytesReceived, it.packetsLost) }
        )
        return AlertDialog.Builder(requireContext()).setTitle(R.string.stats_for_nerds)
            .setMessage(lines.ifEmpty { listOf(getString(R.string.stats_none)) }.joinToString("\n")).create()
    }

    companion object {
        fun newInstance(): StatsForNerdsFragment = StatsForNerdsFragment()
    }
}
