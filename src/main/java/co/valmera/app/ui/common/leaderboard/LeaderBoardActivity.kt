/*
 * Shows test leaderboards in a ViewPager of LeaderBoardFragment pages, chosen by the PARAM_TYPE
 * extra: batch only, batch plus institute tabs, or a course leaderboard for subjective content.
 * onCreate reads the extras into fields before calling setupViews. setupViews sets up the toolbar,
 * fills the pager and styles the share button from a stored preference. Fragments call back
 * through onShareButtonVisibility to show or hide the share button, and tapping it asks the
 * current page's fragment for its share content. Selecting the second tab asks that fragment to
 * refresh.
 */
package co.valmera.app.ui.common.leaderboard

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import adapters.LoginPagerAdapter
import databinding.LeaderBoardBinding
import extensions.hide
import extensions.show
import helpers.ActivityUtils
import helpers.WhatsAppShare
import utils.ViewUtils

class LeaderBoardActivity : BaseActivity(), LeaderBoardFragment.Listener {

    private var isSubjectiveTest: Boolean = false
    /**
     * Stays null unless the extra is present. With TYPE_SUBJECTIVE a null value adds no page, and
     * -1 calls onError.
     */
    private var contentId: Int? = null
    lateinit var binding: LeaderBoardBinding

    /**
     * Defaults to "TYPE_BOTH" when no extra is sent. An extra holding null becomes "", which
     * matches no branch in setupViewPager and leaves the pager empty.
     */
    private var type = "TYPE_BOTH"

    private var testId: Int = -1
    private var batchTestId: Int = -1
    private var limit : Int = -1
    private var courseId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LeaderBoardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (intent.hasExtra("PARAM_TYPE")) {
            type = intent.getStringExtra("PARAM_TYPE") ?: ""
        }
        if (intent.hasExtra("IS_SUBJECTIVE_TEST")) {
            isSubjectiveTest = intent.getBooleanExtra("IS_SUBJECTIVE_TEST", isSubjectiveTest)
        }
        if (intent.hasExtra("PARAM_COURSE_ID")) {
            courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        }
        if (intent.hasExtra("PARAM_CONTENT_ID")) {
            contentId = intent.getIntExtra("PARAM_CONTENT_ID", -1)
        }
        setupViews()
    }

    /**
     * With checkPosition set, the request is applied only while page 0 is current and is ignored
     * on any other page. Without it, the request is applied at once.
     */
    override fun onShareButtonVisibility(visible: Boolean, checkPosition: Boolean) {
        if (checkPosition) {
            if (binding.viewPagerLeaderboard.currentItem == 0) {
                setShareButtonVisible(visible)
            }
        } else {
            setShareButtonVisible(visible)
        }
    }

    private fun setShareButtonVisible(visible: Boolean) {
        binding.clShareWhatsappButton.root.apply {
            if (visible) {
                show()
            } else {
                hide()
            }
        }
    }

    /**
     * Reads an int flag from the app's private preferences, with a default of 0, and passes it to
     * ViewUtils.isTrue. It is read once to style the button and again on each tap.
     */
    private fun isGenericShare() : Boolean {
        return ViewUtils.isTrue(getSharedPreferences("valmera_pref_app", Context.MODE_PRIVATE)
            .getInt("PREF_KEY_IS_GENERIC_SHARE", 0))
    }

    private fun setupViews() {
        setupToolbar()
        binding.run {
            setupViewPager(viewPagerLeaderboard)
            if (isGenericShare()) {
                clShareWhatsappButton.shareButton.background = ContextCompat.getDrawable(this@LeaderBoardActivity, R.drawable.bg_btn_primary)
                clShareWhatsappButton.shareIcon.setImageResource(R.drawable.ic_share_white)
                clShareWhatsappButton.shareText.text = getString(R.string.share)
            } else {
                clShareWhatsappButton.shareButton.background = ContextCompat.getDrawable(this@LeaderBoardActivity, R.drawable.bg_btn_share_whatsapp)
                clShareWhatsappButton.shareIcon.setImageResource(R.drawable.ic_whatsapp_outline_iv)
                clShareWhatsappButton.shareText.text = getString(R.string.share_on_whatsapp)
            }
            // The generic path shares the fragment's bitmap and text through shareImage, and the
            // other path passes the whole share content to shareContent. Taps while the current
            // page isn't a LeaderBoardFragment do nothing.
            clShareWhatsappButton.shareButton.setOnClickListener {
                val fragment = getCurrentFragment()
                if (fragment != null && fragment is LeaderBoardFragment) {
                    if(isGenericShare()) {
                        val shareData = fragment.getShareContent()
                        WhatsAppShare.shareImage(shareData.bitmap, this@LeaderBoardActivity, shareData.shareText)
                    }
                    else{
                        WhatsAppShare.shareContent(
                            this@LeaderBoardActivity,
                            fragment.getShareContent()
                        )
                    }
                }
            }
        }
    }

    private fun setupToolbar() {
        binding.toolbar.let {
            setSupportActionBar(it)
            supportActionBar?.run {
                setTitle(getString(R.string.leaderboard))
                setDisplayHomeAsUpEnabled(true)
            }
        }
    }


    /**
     * limit is read here for every type, while testId and batchTestId are read only in the batch
     * branches. Unknown type values add no fragment.
     */
    private fun setupViewPager(pager: ViewPager) {
        val adapter = LoginPagerAdapter(supportFragmentManager)
        limit = intent.getIntExtra("PARAM_LIMIT", -1)
        when (type) {
            "TYPE_BATCH_ONLY" -> {
                // There is a single page, so the tabs are hidden.
                binding.tabLayout.visibility = View.GONE
                testId = intent.getIntExtra("PARAM_TEST_ID", -1)
                batchTestId = intent.getIntExtra("PARAM_BATCH_TEST_ID", -1)
                adapter.addFragment(
                    LeaderBoardFragment().newBatchInstance(
                        limit,
                        "BATCH",
                        testId,
                        batchTestId
                    ), "BATCH"
                )
            }
            "TYPE_BOTH" -> {

                // There are two pages, batch at index 0 and institute at index 1, so the tabs are
                // shown. This order matters because onShareButtonVisibility checks index 0 and
                // onPageSelected refreshes index 1.
                binding.tabLayout.visibility = View.VISIBLE

                testId = intent.getIntExtra("PARAM_TEST_ID", -1)
                batchTestId = intent.getIntExtra("PARAM_BATCH_TEST_ID", -1)

                adapter.addFragment(
                    LeaderBoardFragment().newBatchTestInstance(
                        "BATCH",
                        testId,
                        batchTestId
                    ), "BATCH"
                )
                adapter.addFragment(
                    LeaderBoardFragment().newInstituteInstance(
                        "INSTITUTE",
                        testId
                    ), "INSTITUTE"
                )
            }

            "TYPE_SUBJECTIVE" -> {
                binding.tabLayout.visibility = View.GONE
                // A value of -1 comes from getIntExtra's default in onCreate and is reported
                // through onError(null) with no page added.
                contentId?.let {
                    if (it == -1) {
                        onError(null)
                    } else {
                        adapter.addFragment(
                            LeaderBoardFragment().newCourseInstance(
                                limit,
                                it,
                                courseId,
                                "COURSE"
                            ), "COURSE"
                        )
                    }
                }

            }
        }
        pager.adapter = adapter
        binding.tabLayout.setupWithViewPager(pager)

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {

                // Only TYPE_BOTH has a page at index 1, so this refreshes the institute fragment
                // without clearing its data. Any exception is logged rather than thrown.
                if (position == 1) {
                    try {

                        val fragment = getCurrentFragment()
                        if (fragment != null) {
                            if (fragment is LeaderBoardFragment) {
                                fragment.refreshData(shouldClear = false)
                            }
                        }
                    } catch (e: Exception) {
                        ActivityUtils.logException(e)
                    }

                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

    }

    /**
     * Asks the adapter's getItem for the current index. The cast relies on the adapter set in
     * setupViewPager, and the method returns null before an adapter is set.
     */
    private fun getCurrentFragment(): Fragment? {
        val adapter = binding.viewPagerLeaderboard.adapter
        if (adapter != null) {
            return (adapter as FragmentPagerAdapter).getItem(binding.viewPagerLeaderboard.currentItem)
        }
        return null
    }

    companion object {}

    /**
     * The toolbar's up arrow, enabled in setupToolbar, is handled as a back press.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
