/*
 * Builds each intro carousel page as a full-size ImageView whose picture is chosen by the position
 * stored in its arguments.
 */
package co.valmera.app.ui.common.loginV2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import co.valmera.app.R

/** A page of the landing screen's intro carousel. */
class LoginPagerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ImageView(inflater.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The position wraps around the three images. For example, position 4 gives 4 % 3 = 1,
            // which is intro_2. requireArguments throws if the fragment was not built through
            // newInstance.
            setImageResource(IMAGES[requireArguments().getInt(ARG_POSITION) % IMAGES.size])
        }

    companion object {
        private const val ARG_POSITION = "param_position"
        private val IMAGES = intArrayOf(R.drawable.intro_1, R.drawable.intro_2, R.drawable.intro_3)

        /**
         * The position travels in the arguments Bundle, so a recreated fragment still shows the
         * same image.
         */
        fun newInstance(position: Int) = LoginPagerFragment().apply { arguments = Bundle().apply { putInt(ARG_POSITION, position) } }
    }
}
