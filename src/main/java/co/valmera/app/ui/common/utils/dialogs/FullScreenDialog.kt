/*
 * newInstance stores the roadblock, the image and the DataManager in fields. On first creation
 * onCreate records the roadblock's category as shown. The view is the image fitted to the screen,
 * and a tap on it dismisses.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import co.valmera.app.data.model.common.InAppRoadblockResponseModel.InAppRoadblockDataModel
import data.DataManager

/** A roadblock shown full screen; once shown it is recorded, so its category is not shown again. A tap closes it. */
class FullScreenDialog : DialogFragment() {

    private var roadblock: InAppRoadblockDataModel? = null
    private var image: Bitmap? = null
    private var dataManager: DataManager? = null

    /**
     * These fields are not saved with the fragment, so a restored instance has none of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A full-screen, title-less theme so the image covers the screen.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // Only a fresh show is recorded; a recreated instance, lacking its fields, closes itself
        // without loss checks.
        if (savedInstanceState == null) dataManager?.setRoadblockShown(roadblock?.roadblockCategoryId)
        else dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ImageView(context).apply {
            setImageBitmap(image)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setOnClickListener { dismiss() }
        }

    companion object {
        fun newInstance(roadblock: InAppRoadblockDataModel, image: Bitmap?, dataManager: DataManager): FullScreenDialog =
            FullScreenDialog().also {
                it.roadblock = roadblock
                it.image = image
                it.dataManager = dataManager
            }
    }
}
