/*
 * Builds the sheet in code: a heading, then one tappable row for each gateway method. Tapping a
 * row dismisses the sheet and then hands that method to the listener. A null list shows only the
 * heading. The listener and methods are constructor arguments kept only in fields.
 */
package co.valmera.app.ui.common.dynamiccard.bottomsheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.bundlerecommendation.GatewayMethodModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import listeners.HomeListener

/** Lets the user pick how to pay; the pick goes back through [HomeListener.onGatewayMethodSelected]. */
class SelectPaymentMethodBottomSheet(
    private val listener: HomeListener,
    private val methods: List<GatewayMethodModel>?
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // 16 dp in pixels: with a density of 2.0 this is 32 px.
        val padding = (resources.displayMetrics.density * 16).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                setText(R.string.home_select_payment_method)
                textSize = 18f
            })
            methods.orEmpty().forEach { method ->
                addView(TextView(context).apply {
                    // Shows the method code, or the gateway code when that is null; both null give
                    // an empty row.
                    text = method.methodCode ?: method.gatewayCode
                    setPadding(0, padding, 0, padding)
                    setOnClickListener {
                        // The sheet is dismissed before the listener runs.
                        dismiss()
                        listener.onGatewayMethodSelected(method)
                    }
                })
            }
        }
    }
}
