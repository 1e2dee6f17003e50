package u5

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A row holder that keeps the context it was made with. */
open class BaseViewHolder(protected val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView)
