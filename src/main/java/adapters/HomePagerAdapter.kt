package adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** The home screen's tab pages, each kept with its tab name. */
class HomePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = ArrayList<Fragment>()
    private val names = ArrayList<String?>()

    fun addFragment(fragment: Fragment, name: String?) {
        fragments.add(fragment)
        names.add(name)
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence? = names[position]

    /** The position of the page added under [name], or the next free position when there is none. */
    fun getIndexOf(name: String?): Int = names.indexOf(name).takeIf { it >= 0 } ?: fragments.size

    companion object {
        /** The page a FragmentManager restored for [position] of the pager [containerId], if any. */
        fun findFragment(fm: FragmentManager, containerId: Int, position: Int): Fragment? =
            fm.findFragmentByTag("android:switcher:$containerId:$position")
    }
}
