/*
 * Resolves the poster card, its edit and share buttons, and three included poster templates when
 * the binding is constructed. Each template gets its own nested binding whose lookups start at
 * that include's root, so they see only the views inside it. inflate builds a parentless tree for
 * the private constructor, and every lookup uses !!, so a missing id fails at once.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import com.github.siyamed.shapeimageview.CircularImageView

/** View binding of layout/poster_edit (hand-written): the poster card with its three included templates. */
class PosterEditBinding private constructor(val root: View) {
    val btnEdit: View = root.findViewById(R.id.btnEdit)!!
    val btnShare: View = root.findViewById(R.id.btnShare)!!
    val cvPoster: View = root.findViewById(R.id.cvPoster)!!
    /**
     * The three templates are constructed in this order during field initialisation, after the
     * buttons and card above.
     */
    val posterWithLogo = PosterWithLogo(root.findViewById(R.id.posterWithLogo)!!)
    val posterWithoutLogo = PosterWithoutLogo(root.findViewById(R.id.posterWithoutLogo)!!)
    val posterWithTips = PosterWithTips(root.findViewById(R.id.posterWithTips)!!)

    /** layout/poster_with_logo. */
    class PosterWithLogo(val root: View) {
        val tvHeadingWithLogo: TextView = root.findViewById(R.id.tvHeadingWithLogo)!!
        val tvTitle1WithLogo: TextView = root.findViewById(R.id.tvTitle1WithLogo)!!
        val tvTitle2WithLogo: TextView = root.findViewById(R.id.tvTitle2WithLogo)!!
        val tvOrgNameWithLogo: TextView = root.findViewById(R.id.tvOrgNameWithLogo)!!
        val tvWhatsappWithLogo: TextView = root.findViewById(R.id.tvWhatsappWithLogo)!!
        // Typed as CircularImageView from the shapeimageview library, so the view under orgLogo
        // must be of that class or the assignment fails with a cast exception.
        val orgLogo: CircularImageView = root.findViewById(R.id.orgLogo)!!
    }

    /** layout/poster_without_logo. */
    class PosterWithoutLogo(val root: View) {
        val tvHeadingWithoutLogo: TextView = root.findViewById(R.id.tvHeadingWithoutLogo)!!
        val tvTitle1WithoutLogo: TextView = root.findViewById(R.id.tvTitle1WithoutLogo)!!
        val tvTitle2WithoutLogo: TextView = root.findViewById(R.id.tvTitle2WithoutLogo)!!
        val tvOrgNameWithoutLogo: TextView = root.findViewById(R.id.tvOrgNameWithoutLogo)!!
        val tvWhatsappWithoutLogo: TextView = root.findViewById(R.id.tvWhatsappWithoutLogo)!!
        val llWhatsappWithoutLogo: LinearLayout = root.findViewById(R.id.llWhatsappWithoutLogo)!!
    }

    /** layout/poster_with_tips. */
    class PosterWithTips(val root: View) {
        val tvHeadingWithTips: TextView = root.findViewById(R.id.tvHeadingWithTips)!!
        val tvTip1: TextView = root.findViewById(R.id.tvTip1)!!
        val tvTip2: TextView = root.findViewById(R.id.tvTip2)!!
        val tvTip3: TextView = root.findViewById(R.id.tvTip3)!!
        val tvTip4: TextView = root.findViewById(R.id.tvTip4)!!
        val tvOrgName: TextView = root.findViewById(R.id.tvOrgName)!!
        val tvWhatsapp: TextView = root.findViewById(R.id.tvWhatsapp)!!
        val llWhatsapp: LinearLayout = root.findViewById(R.id.llWhatsapp)!!
    }

    companion object {
        /**
         * No parent is given, so the root's own layout attributes are not turned into layout
         * params until the caller adds the view to one.
         */
        fun inflate(inflater: LayoutInflater) = PosterEditBinding(inflater.inflate(R.layout.poster_edit, null, false))
    }
}
