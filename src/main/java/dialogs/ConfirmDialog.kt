/*
 * A confirmation dialog whose layout is built in code in onCreate. It stacks an optional icon, the
 * title, the message, the negative button and the positive button, top to bottom. Either button
 * closes the dialog first and then reports the dialog's type, so one listener can serve several
 * dialogs. A cancel by back press or outside tap calls neither listener method.
 */
package dialogs

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatDialog

/**
 * The app's confirmation dialog: an icon, a title, a message and one or two buttons. Each button
 * hands [type] back to the listener, then closes the dialog.
 */
class ConfirmDialog @JvmOverloads constructor(
    context: Context,
    val type: Int,
    @DrawableRes private val icon: Int,
    private val title: String?,
    private val message: String?,
    private val positiveText: String?,
    private val listener: ConfirmDialogListener,
    private val showNegativeButton: Boolean,
    private val negativeText: String = "",
    isCancellable: Boolean = true
) : AppCompatDialog(context) {

    interface ConfirmDialogListener {
        fun onPositiveClick(type: Int)
        fun onNegativeClick(type: Int)
    }

    init {
        // Set before the dialog is shown, so the choice already holds when the dialog first
        // appears.
        setCancelable(isCancellable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The padding is 16dp in pixels; at a density of 2.0 it is 32 px on every side.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padding, padding, padding, padding)
        }
        // An icon resource of 0 means no icon, and no image view is added.
        if (icon != 0) root.addView(ImageView(context).apply { setImageResource(icon) })
        root.addView(TextView(context).apply { text = title; textSize = 18f; gravity = Gravity.CENTER })
        root.addView(TextView(context).apply { text = message; gravity = Gravity.CENTER })
        val negative = Button(context).apply {
            text = negativeText
            // When hidden, the button is GONE rather than INVISIBLE, so it takes no room and the
            // positive button moves up.
            visibility = if (showNegativeButton) View.VISIBLE else View.GONE
            // dismiss runs before the listener, so anything the listener opens appears after this
            // dialog has closed.
            setOnClickListener { dismiss(); listener.onNegativeClick(type) }
        }
        root.addView(negative)
        root.addView(Button(context).apply {
            text = positiveText
            setOnClickListener { dismiss(); listener.onPositiveClick(type) }
        })
        setContentView(root)
    }
}
