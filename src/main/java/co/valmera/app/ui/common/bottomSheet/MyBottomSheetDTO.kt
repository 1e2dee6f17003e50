package co.valmera.app.ui.common.bottomSheet

import androidx.annotation.DrawableRes

/** One row of a MyBottomSheet: its text, icon and the type its listener dispatches on. */
class MyBottomSheetDTO(val text: String, @DrawableRes val icon: Int, val type: Int)
