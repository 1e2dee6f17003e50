package co.valmera.app.ui.base

import android.os.Parcelable

/** An item of the multi-select screen; its row shows [toString]. */
interface Selectable : Parcelable
