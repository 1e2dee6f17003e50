/*
 * Looks up the bundle recommendation screen: a header include, a course card include, the bundle
 * course and price detail lists, and submit. The two includes are wrapped in LayoutHeader and
 * LayoutCourse, and each searches from its own root, so their ids stay scoped to their block.
 * Everything is looked up once, in the constructor, which only inflate calls, and any missing id
 * throws there.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/** View binding of activity_recommend_bundle_course (hand-written): the course card, bundle courses, prices, submit. */
class ActivityRecommendBundleCourseBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val layoutHeader = LayoutHeader(root.findViewById(R.id.layoutHeader)!!)
    val layoutCourse = LayoutCourse(root.findViewById(R.id.layoutCourse)!!)
    val rvBundleCourses: RecyclerView = root.findViewById(R.id.rvBundleCourses)!!
    val rvPriceDetails: RecyclerView = root.findViewById(R.id.rvPriceDetails)!!
    val btnSubmit: Button = root.findViewById(R.id.btnSubmit)!!

    class LayoutHeader(val root: View) {
        val tvHeaderTitle: TextView = root.findViewById(R.id.tvHeaderTitle)!!
        val tvHeaderAction: TextView = root.findViewById(R.id.tvHeaderAction)!!
    }

    class LayoutCourse(val root: View) {
        /**
         * LayoutCourse binds thirteen views of the course card. layoutSelection, layoutTag,
         * layoutBottom and viewOptions are typed View, so only generic View calls apply to them
         * without a cast.
         */
        val layoutSelection: View = root.findViewById(R.id.layoutSelection)!!
        val ivCourseThumbnail: ImageView = root.findViewById(R.id.ivCourseThumbnail)!!
        val tvCourseName: TextView = root.findViewById(R.id.tvCourseName)!!
        val tvCourseDescription: TextView = root.findViewById(R.id.tvCourseDescription)!!
        val ivLabelIcon: ImageView = root.findViewById(R.id.ivLabelIcon)!!
        val tvLabel: TextView = root.findViewById(R.id.tvLabel)!!
        val layoutTag: View = root.findViewById(R.id.layoutTag)!!
        val tvTag: TextView = root.findViewById(R.id.tvTag)!!
        /**
         * Price, total and discount are three separate TextViews. Nothing in this binding formats
         * their values or keeps them consistent with each other.
         */
        val tvCoursePrice: TextView = root.findViewById(R.id.tvCoursePrice)!!
        val tvTotalAmount: TextView = root.findViewById(R.id.tvTotalAmount)!!
        val tvDiscount: TextView = root.findViewById(R.id.tvDiscount)!!
        val layoutBottom: View = root.findViewById(R.id.layoutBottom)!!
        val viewOptions: View = root.findViewById(R.id.viewOptions)!!
    }

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityRecommendBundleCourseBinding(inflater.inflate(R.layout.activity_recommend_bundle_course, null, false))
    }
}
