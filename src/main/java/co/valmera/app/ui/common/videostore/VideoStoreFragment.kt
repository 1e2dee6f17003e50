package co.valmera.app.ui.common.videostore

import android.os.Bundle
import co.valmera.app.ui.common.EmptyViewFragment

/** The course store page of the home (older layout). */
class VideoStoreFragment : EmptyViewFragment() {
    companion object {
        fun newInstance(query: String): VideoStoreFragment =
            VideoStoreFragment().apply { arguments = Bundle().apply { putString("PARAM_QUERY", query) } }
    }
}
