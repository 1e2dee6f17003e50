/*
 * Gives a ViewPager one ImageView per drawable id in the list, scaled to fit and centred. Each
 * page's view is also its key object, so adding and removing work on the view directly.
 */
package pageradapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter

/** Onboarding pages: one centred image each. */
class OnboardingPagerAdapter(private val context: Context, private val images: ArrayList<Int>) : PagerAdapter() {

    override fun getCount(): Int = images.size

    /**
     * This holds only because instantiateItem returns the view itself as the key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setImageResource(images[position])
        container.addView(this)
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
}
