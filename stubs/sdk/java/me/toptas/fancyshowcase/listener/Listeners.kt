// Stand-in for FancyShowCaseView's listeners (me.toptas.fancyshowcase:fancyshowcaseview, not served here).
package me.toptas.fancyshowcase.listener

import android.view.View

interface OnViewInflateListener {
    fun onViewInflated(view: View)
}

interface DismissListener {
    fun onDismiss(id: String?)
    fun onSkipped(id: String?)
}

interface OnCompleteListener {
    fun onComplete()
}
