/*
 * Screen for recommending a course: it reads a course id and an optional prefilled title and
 * message from its launch intent, shows the chosen recipients in a horizontal list, and sends the
 * recommendation through the injected presenter. Recipients are picked in
 * RecommendReceiptActivity, which is started for a result, and the list it returns replaces the
 * adapter's contents. The adapter is the only holder of the current recipients and is read both
 * when the picker opens and on submit. The presenter is attached in onCreate and detached in
 * onDestroy, and it reports failures back through onRecommendError.
 */
package co.valmera.app.ui.common.videostore.recommendCourse

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.R
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt.RecommendReceiptActivity

import databinding.RecommendCourseBinding

import recommendcourse.RecommendCoursePresenter
import recommendcourse.RecommendCourseView
import recommendcourse.RecommendUserAdapter

import javax.inject.Inject

class RecommendCourseActivity : BaseActivity(), RecommendUserAdapter.RecommendUserAdapterListener,
    RecommendCourseView{

    companion object {
        /**
         * The extra keys here must match the ones read in initViews. recommendTitle and
         * recommendMessage may be null, and then the matching fields stay blank.
         */
        fun createIntent(context: Context, courseId: Int, title: String, recommendTitle: String?, recommendMessage: String?): Intent {
            return Intent(context, RecommendCourseActivity::class.java)
                .putExtra("EXTRA_COURSE_ID", courseId)
                .putExtra("EXTRA_TITLE", title)
                .putExtra("EXTRA_RECOMMEND_TITLE", recommendTitle)
                .putExtra("EXTRA_RECOMMEND_MESSAGE", recommendMessage)
        }
    }

    @Inject
    lateinit var presenter: RecommendCoursePresenter<RecommendCourseView>

    private lateinit var binding: RecommendCourseBinding
    /**
     * Holds -1 when the launch intent carries no course id.
     */
    private var courseId = -1
    /**
     * Progress value shown while the message is empty.
     */
    private var defaultProgress = 0

    private var recommendTitle: String? = null
    private var recommendMessage: String? = null

    /**
     * Stays null until initViews creates it, and both click handlers return early while it is
     * null.
     */
    private var recommendAdapter: RecommendUserAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = RecommendCourseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar()
        // Injection and attach run before initViews registers any click listener, so the presenter
        // is ready by the time submit can be tapped.
        setupPresenter()
        initViews()
    }

    private fun setupPresenter() {
        activityComponent?.inject(this)
        presenter.onAttach(this)
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setTitle(R.string.label_recommend_course)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onNavigateBack() {
        onBackPressed()
    }

    private fun initViews() {
        setupToolbar()
        courseId = intent.getIntExtra("EXTRA_COURSE_ID", -1)
        recommendTitle = intent.getStringExtra("EXTRA_RECOMMEND_TITLE")
        recommendMessage = intent.getStringExtra("EXTRA_RECOMMEND_MESSAGE")

        if (!TextUtils.isEmpty(recommendTitle)) {
            binding.etTitle.setText(recommendTitle)
        }

        if (!TextUtils.isEmpty(recommendMessage)) {
            binding.etMessage.setText(recommendMessage)
            // The TextWatcher is only added further down, so setting the prefilled text does not
            // update the counter by itself.
            updateCharCount(recommendMessage!!)
        }

        // Starts with an empty list, and recipients arrive only through the picker result.
        recommendAdapter = RecommendUserAdapter(this, ArrayList<RecommendUser>(), true, this)
        val layout = LinearLayoutManager(this)
        layout.orientation = RecyclerView.HORIZONTAL

        binding.rvRecipients.layoutManager = layout
        binding.rvRecipients.adapter = recommendAdapter
        binding.etMessage.movementMethod = ScrollingMovementMethod()

        binding.tvRecipients.setOnClickListener { view -> onRecipientsClick(view) }

        binding.etMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable) {
                updateCharCount(editable.toString())
            }
        })

        binding.sendSMS.setOnCheckedChangeListener { compoundButton, b -> onToggleChanged(compoundButton, b) }
        binding.btnRecommend.setOnClickListener { view -> onSubmitClick(view) }
    }

    private fun onToggleChanged(compoundButton: CompoundButton, b: Boolean) {

    }

    private fun onRecipientsClick(view: View) {
        if (recommendAdapter == null) return
        // Hands the current recipients to the picker, and a null list from the adapter cancels the
        // click.
        val recipients = recommendAdapter!!.getRecommendUsers() ?: return
        val intent = RecommendReceiptActivity.getStartIntent(this, courseId, getString(R.string.select_recipients), 1, recipients)
        // 169 is the request code for the recipient selection result
        if (intent != null)
            startActivityForResult(intent, 169)
    }

    private fun onSubmitClick(view: View) {
        if (recommendAdapter == null) return
        val recipients = recommendAdapter!!.getRecommendUsers() ?: return


        // Checks run in order: recipients, then title, then message. Only the first failure is
        // shown, and the presenter is called only when all three pass. For example, with one
        // recipient, an empty title and an empty message, the user sees please_input_title.
        if (recipients.size > 0){
            if (binding.etTitle.text.toString().isNotEmpty()){
                if (binding.etMessage.text.toString().isNotEmpty()){
                    presenter.recommendCourse(courseId, binding.etTitle.text.toString(), binding.etMessage.text.toString(), binding.sendSMS.isChecked, recipients)
                } else {
                    showError(getString(R.string.please_input_text))
                }
            } else {
                showError(getString(R.string.please_input_title))
            }
        } else {
            showError(getString(R.string.please_select_atleast_one_recipient))
        }
    }

    /**
     * The counter scale is 200. A 45-character message sets the text to "45" and the progress to
     * 45 of 200. At 201 or more characters the counter keeps its last value, and the error is
     * shown again on every further edit.
     */
    private fun updateCharCount(message: String) {
        if (TextUtils.isEmpty(message)) {
            binding.progressCharCount.setProgress(defaultProgress)
            binding.progressCharCount.setText("0")
        } else if (message.length < 201) {
            binding.progressCharCount.setText(message.length.toString())
            binding.progressCharCount.setMax(200)
            binding.progressCharCount.setProgress(message.length)
        } else {
            showError(getString(R.string.max_char_limit_reached))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only the picker result started with request code 169. A cancelled picker or
        // missing data leaves the recipients unchanged.
        if (requestCode == 169 && resultCode == RESULT_OK && data != null) {

            // The key must match the one the picker uses for its result, and the list is cast
            // without a check.
            val recommendedItems = data.getSerializableExtra("extra_selected_items") as ArrayList<RecommendUser>?

            if (recommendedItems == null || recommendedItems.isEmpty()){
                showError(getString(R.string.please_select_atleast_one_recipient))
            } else {
                recommendAdapter?.updateRecommendUsers(recommendedItems)
            }
        }
    }

    /**
     * After the error is shown the screen closes, so the user loses the draft.
     */
    override fun onRecommendError(errorMessage: String) {
        showError(errorMessage)
        onBackPressed()
    }

    override fun onDestroy() {
        // The presenter is detached before the activity is torn down, so it no longer holds this
        // view.
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow enabled in setupToolbar behaves the same as the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
