/*
 * Lets the user edit a poster's texts in a bottom sheet of EditTexts built in code and returns an
 * edited copy. newInstance packs the poster, institute name and phone into the arguments, and
 * onCreate reads them back and picks the listener. onCreateView builds the fields, showing either
 * the titles or the tips depending on the poster type. Save assembles a new PosterItemModel from
 * the fields and the untouched parts of the original, hands it to the listener, then dismisses.
 */
package co.valmera.app.ui.tutor.grow.posters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import co.valmera.app.R
import co.valmera.app.data.model.grow.posters.PosterItemModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Edits the poster's texts, the institute name and the WhatsApp number; Save hands an edited copy
 * to the listener.
 */
class EditPosterBottomSheet : BottomSheetDialogFragment() {

    interface PosterEditListener {
        fun onPosterEditSave(posterItemModel: PosterItemModel, orgName: String, phone: String)
        fun isUserFlagEnabled(): Boolean
    }

    /**
     * These hold values read from the arguments in onCreate; the fields built in onCreateView
     * start from them.
     */
    private lateinit var poster: PosterItemModel
    private var orgName = ""
    private var phone = ""
    private var listener: PosterEditListener? = null

    /**
     * A listener set here lasts only as long as this instance; a sheet the system rebuilds falls
     * back to the activity in onCreate.
     */
    fun setListener(listener: PosterEditListener) {
        this.listener = listener
    }

    /** The poster and texts come from the arguments, so a sheet the system rebuilds has them too; its listener is the host. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! means the sheet cannot be created without the arguments newInstance puts in.
        poster = requireArguments().getParcelable(ARG_POSTER)!!
        orgName = requireArguments().getString(ARG_ORG_NAME, "")
        phone = requireArguments().getString(ARG_PHONE, "")
        if (listener == null) listener = activity as? PosterEditListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        // tips is true for every type except the two TEMP ones. For example, a TEMP_WITH_LOGO
        // poster shows title1 and title2 and hides the four tips, and any other type does the
        // reverse.
        val tips = poster.type != "TEMP_WITH_LOGO" && poster.type != "TEMP_WITHOUT_LOGO"
        val heading = field(layout, R.id.grow_edit_heading, R.string.grow_heading_hint, poster.heading)
        val title1 = field(layout, R.id.grow_edit_title1, R.string.grow_title1_hint, poster.title1, !tips)
        val title2 = field(layout, R.id.grow_edit_title2, R.string.grow_title2_hint, poster.title2, !tips)
        // There are always four tip fields, in the order tip_1 to tip_4, so the Save handler can
        // index them 0 to 3. Generated ids keep them distinct.
        val tipFields = listOf(poster.tip_1, poster.tip_2, poster.tip_3, poster.tip_4).mapIndexed { i, tip ->
            field(layout, View.generateViewId(), R.string.grow_tip_hint, tip, tips)
        }
        val org = field(layout, R.id.grow_edit_org_name, R.string.grow_org_name_hint, orgName)
        val whatsapp = field(layout, R.id.grow_edit_phone, R.string.grow_phone_hint, phone)
        layout.addView(Button(requireContext()).apply {
            id = R.id.grow_edit_save
            setText(R.string.grow_save)
            setOnClickListener {
                // A new model is filled instead of changing the poster from the arguments, so that
                // one stays as it was loaded.
                val edited = PosterItemModel().also {
                    it.id = poster.id
                    it.type = poster.type
                    // Hidden fields were filled with the original values, so reading them here
                    // gives back what was loaded.
                    it.heading = heading.text.toString()
                    it.title1 = title1.text.toString()
                    it.title2 = title2.text.toString()
                    // title3, the icon and the background have no field and are copied unchanged;
                    // anything not set here keeps what PosterItemModel() gives it.
                    it.title3 = poster.title3
                    it.tip_1 = tipFields[0].text.toString()
                    it.tip_2 = tipFields[1].text.toString()
                    it.tip_3 = tipFields[2].text.toString()
                    it.tip_4 = tipFields[3].text.toString()
                    it.app_icon = poster.app_icon
                    it.bgImage = poster.bgImage
                }
                // The listener is told before the sheet dismisses itself; with a null listener the
                // edit is dropped.
                listener?.onPosterEditSave(edited, org.text.toString(), whatsapp.text.toString())
                dismiss()
            }
        })
        return layout
    }

    /**
     * Adds an EditText to the layout. When shown is false it is set to GONE so it takes no space,
     * and a null value gives empty text.
     */
    private fun field(layout: LinearLayout, id: Int, hint: Int, value: String?, shown: Boolean = true): EditText =
        EditText(requireContext()).apply {
            this.id = id
            setHint(hint)
            setText(value)
            visibility = if (shown) View.VISIBLE else View.GONE
            layout.addView(this)
        }

    fun showSheet(tag: String, activity: FragmentActivity) = show(activity.supportFragmentManager, tag)

    companion object {
        // Packs the poster and both texts into the arguments, which onCreate reads back.
        fun newInstance(
            poster: PosterItemModel,
            orgName: String,
            phone: String,
            flags: EditPosterActivity.PosterFieldFlags
        ): EditPosterBottomSheet = EditPosterBottomSheet().also {
            it.arguments = Bundle().apply {
                putParcelable(ARG_POSTER, poster)
                putString(ARG_ORG_NAME, orgName)
                putString(ARG_PHONE, phone)
            }
        }

        private const val ARG_POSTER = "ARG_POSTER"
        private const val ARG_ORG_NAME = "ARG_ORG_NAME"
        private const val ARG_PHONE = "ARG_PHONE"
    }
}
