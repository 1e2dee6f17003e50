package co.valmera.app.ui.common.dynamicStore

import android.os.Bundle
import co.valmera.app.ui.common.EmptyViewFragment

/** The course store page of the home, built from a cards query. */
class DynamicStoreFragment : EmptyViewFragment() {
    companion object {
        fun newInstance(query: String?, isSecondary: Boolean): DynamicStoreFragment =
            DynamicStoreFragment().apply { arguments = Bundle().apply {
                putString("PARAM_QUERY", query)
                putBoolean("PARAM_IS_SECONDARY", isSecondary)
            } }
    }
}
