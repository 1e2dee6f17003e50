package co.valmera.app.ui.student.home.batcheslist

import android.os.Bundle
import co.valmera.app.ui.common.EmptyViewFragment

/** The student's batches page (arguments: the batch code and screen a notification targets). */
class BatchesFragment : EmptyViewFragment() {

    interface BatchesListener

    fun refreshBatches() = loadData()

    companion object {
        fun newInstance(batchCode: String?, pendingScreen: String?): BatchesFragment =
            BatchesFragment().apply { arguments = Bundle().apply {
                putString("PARAM_BATCH_CODE", batchCode)
                putString("PARAM_PENDING_SCREEN", pendingScreen)
            } }
    }
}
