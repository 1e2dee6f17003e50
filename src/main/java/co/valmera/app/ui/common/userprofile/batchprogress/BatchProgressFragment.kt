package co.valmera.app.ui.common.userprofile.batchprogress

import co.valmera.app.ui.common.EmptyViewFragment

/** A student's progress in their batches (a profile section). */
class BatchProgressFragment : EmptyViewFragment() {
    interface BatchProgressListener
}
