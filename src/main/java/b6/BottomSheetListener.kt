package b6

import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO

/** Told which row of a MyBottomSheet was tapped, with the tag the sheet was shown under. */
interface BottomSheetListener {
    fun onBottomSheetItemClicked(item: MyBottomSheetDTO, tag: String?)
}
