/*
 * Runs an onboarding pager whose icons and title and subtitle texts depend on the role passed in
 * the launching intent, then hands off to a sign-up screen. setupViewPager chooses the icon list
 * and text arrays, attaches the adapter and page indicator, and adds a page-change listener. That
 * listener keeps the text in step with the page and swaps Next and Skip for a Get Started button
 * on the last page. bindClickListeners then wires Next, Skip and Get Started. openSignUp reuses
 * the incoming intent, retargeted by role.
 */
package co.valmera.app.ui.common.signup.onboarding

import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.registrationtutor.AfterTutorSignupActivity
import co.valmera.app.ui.common.signup.SignUpActivityV2
import co.valmera.app.utils.AppConstants
import databinding.ActivityNewOnboardingBinding
import pageradapter.OnboardingPagerAdapter

class RevampOnBoardingActivity : BaseActivity() {
    /**
     * Holds the "param_type" extra read in onCreate, or STUDENT's value when the extra is missing.
     */
    private var userType: Int = 0
    private var binding: ActivityNewOnboardingBinding? = null
    private var pagerAdapter: OnboardingPagerAdapter? = null

    /**
     * Each list holds four drawable ids, one for each page position.
     */
    companion object OnboardingIcons {
        fun getParentIcons() = arrayListOf(
            R.drawable.consuming,
            R.drawable.chatannouncements,
            R.drawable.parentfees,
            R.drawable.testanalysis
        )

        fun getTutorIcons() = arrayListOf(
            R.drawable.consuming,
            R.drawable.chatannouncements,
            R.drawable.store,
            R.drawable.testanalysis
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userType = intent.getIntExtra("param_type", AppConstants.UserRole.STUDENT.value)
        binding = ActivityNewOnboardingBinding.inflate(layoutInflater).also { setContentView(it.root) }
        setupViewPager()
        bindClickListeners()
    }

    private fun setupViewPager() {
        // The STUDENT role uses getTutorIcons, and any other value uses the parent list.
        val imageList = if (userType == AppConstants.UserRole.STUDENT.value) {
            OnboardingIcons.getTutorIcons()
        } else {
            OnboardingIcons.getParentIcons()
        }

        val titles = if (userType == AppConstants.UserRole.STUDENT.value) {
            // Titles and subtitles are indexed by page position in onPageSelected, so each array
            // needs an entry for every page.
            ArrayList(resources.getStringArray(R.array.onboarding_revamp_text_student).toList())
        } else {
            ArrayList(resources.getStringArray(R.array.onboarding_revamp_text_parent).toList())
        }
        val subTitles = if (userType == AppConstants.UserRole.STUDENT.value) {
            ArrayList(resources.getStringArray(R.array.onboarding_revamp_sub_text_student).toList())
        } else {
            ArrayList(resources.getStringArray(R.array.onboarding_revamp_sub_text_parent).toList())
        }

        pagerAdapter = OnboardingPagerAdapter(this, imageList)
        binding?.viewPager?.adapter = pagerAdapter
        binding?.pageIndicator?.setViewPager(binding?.viewPager)
        binding?.tvNext?.setOnClickListener {
            goToNextPage()
        }
        // The listener is added only afterwards, so page 0's text is set here directly.
        binding?.tvTitle?.setText(titles[0])
        binding?.tvSubTitle?.text = subTitles[0]
        binding?.viewPager?.setCurrentItem(0, true)
        binding?.viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Only the last page shows the sign-up button instead of next/skip
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // position is the leftmost visible page. With four pages, dragging from index 2
                // toward 3 still reports 2, so the buttons switch only once index 3 is showing.
                if (position == pagerAdapter!!.count - 1) {
                    binding?.tvNext?.visibility = View.GONE
                    binding?.tvSkip?.visibility = View.GONE
                    binding?.btnGetStarted?.visibility = View.VISIBLE
                } else {
                    binding?.tvNext?.visibility = View.VISIBLE
                    binding?.tvSkip?.visibility = View.VISIBLE
                    binding?.btnGetStarted?.visibility = View.GONE
                }
            }

            override fun onPageSelected(position: Int) {
                binding?.tvTitle?.setText(titles[position])
                binding?.tvSubTitle?.text = subTitles[position]
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    private fun bindClickListeners() {
        // This replaces the Next listener already set in setupViewPager with the same action.
        binding?.tvNext?.setOnClickListener {
            goToNextPage()
        }

        binding?.tvSkip?.setOnClickListener {
            // Index 3 is the last page when there are four icons. The scroll callback then shows
            // Get Started.
            binding?.viewPager?.setCurrentItem(3)
        }

        binding?.btnGetStarted?.setOnClickListener {
           openSignUp()
        }
    }

    private fun goToNextPage() {
        val viewPager = binding?.viewPager ?: return
        val currentIndex = viewPager.currentItem

        // With count 4, index 1 moves to 2. At index 3 the buttons are swapped directly instead.
        if (currentIndex < pagerAdapter!!.count - 1) {
            viewPager.setCurrentItem(currentIndex + 1, true)
        } else if (currentIndex == pagerAdapter!!.count - 1) {
            binding?.tvNext?.visibility = View.GONE
            binding?.tvSkip?.visibility = View.GONE
            binding?.btnGetStarted?.visibility = View.VISIBLE
        }
    }


    private fun openSignUp(){
        // Reusing the launching intent carries its extras, including param_type, to the next
        // screen. finish removes onboarding from the back stack.
        val intent = intent
        // Only TUTOR goes to AfterTutorSignupActivity. Students and every other role go to
        // SignUpActivityV2.
        if (userType == AppConstants.UserRole.TUTOR.value) {
            intent.setClass(this, AfterTutorSignupActivity::class.java)
        } else {
            intent.setClass(this, SignUpActivityV2::class.java)
        }
        startActivity(intent)
        finish()
    }


}
