/*
 * Lets the user edit score bands for six grades, where index 0 is A and index 5 is F in both input
 * arrays, and uploads them through the presenter. The presenter is attached first, and its
 * getGradingSettings result comes back through showGrades. That method fills the fields and only
 * then installs the text watchers and the save handler. Typing a grade's min copies it into the
 * max of the grade below, and a min of 0 clears and disables every lower grade. Saving walks the
 * bands from F to A, collects them into gradesJson, and uploads when A is reached.
 */
package co.valmera.app.ui.common.customgrading

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.EditText
import co.valmera.app.R
import co.valmera.app.data.model.gradingSetting.GradingSetting
import co.valmera.app.ui.base.BaseActivity
import databinding.ActivityCustomGradingBinding
import grading.CustomGradingMvpPresenter
import grading.CustomGradingMvpView
import javax.inject.Inject
import com.google.gson.JsonObject
import helpers.ActivityUtils

class CustomGradingActivity : BaseActivity(), CustomGradingMvpView {

    @Inject
    lateinit var presenter: CustomGradingMvpPresenter<CustomGradingMvpView>

    /**
     * Min fields ordered A to F, so an index here matches the same grade in maxInputs; null until
     * initViews runs.
     */
    private var minInputs: Array<EditText>? = null

    private var maxInputs: Array<EditText>? = null

    /**
     * Rebuilt on every save attempt and filled one band at a time by putGrade.
     */
    private var gradesJson: JsonObject? = null

    private lateinit var binding: ActivityCustomGradingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCustomGradingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run before initViews, which calls presenter.getGradingSettings and needs the
        // presenter injected and attached.
        setupPresenter()
        initViews()
        setupToolbar()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.run {
            setTitle(R.string.custom_grading_text)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun setupPresenter() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    private fun initViews() {
        binding.layoutGradeA.tvGrade.text = getString(R.string.label_custom_gradingA)
        binding.layoutGradeB.tvGrade.text = getString(R.string.label_custom_gradingB)
        binding.layoutGradeC.tvGrade.text = getString(R.string.label_custom_gradingC)
        binding.layoutGradeD.tvGrade.text = getString(R.string.label_custom_gradingD)
        binding.layoutGradeE.tvGrade.text = getString(R.string.label_custom_gradingE)
        binding.layoutGradeF.tvGrade.text = getString(R.string.label_custom_gradingF)
        binding.layoutGradeA.tvMax.text = ""
        binding.layoutGradeF.tvSign.text = "<="

        // Grade A always ends at 100
        binding.layoutGradeA.etMax.filters = arrayOf(InputFilter.LengthFilter(3))
        binding.layoutGradeA.etMax.setText("100")
        binding.layoutGradeA.etMax.isEnabled = false

        minInputs =
            arrayOf(
                binding.layoutGradeA.etMin,
                binding.layoutGradeB.etMin,
                binding.layoutGradeC.etMin,
                binding.layoutGradeD.etMin,
                binding.layoutGradeE.etMin,
                binding.layoutGradeF.etMin
            )

        maxInputs =
            arrayOf(
                binding.layoutGradeA.etMax,
                binding.layoutGradeB.etMax,
                binding.layoutGradeC.etMax,
                binding.layoutGradeD.etMax,
                binding.layoutGradeE.etMax,
                binding.layoutGradeF.etMax
            )

        // The range excludes startIndex, so this empties and disables the max fields of B through
        // F while A keeps 100; those fields are then filled only by applyMaxValue.
        disableMaxRange(0, 5)
        // Watchers are not installed yet, so setText calls made while loading do not trigger
        // handleTextChange.
        presenter.getGradingSettings()
    }

    @SuppressLint("SetTextI18n")
    private fun setupTextWatchers() {
        // Grades A to E share one watcher type keyed by index; F has its own rule below.
        binding.layoutGradeA.etMin.addTextChangedListener(createMinTextWatcher(0))
        binding.layoutGradeB.etMin.addTextChangedListener(createMinTextWatcher(1))
        binding.layoutGradeC.etMin.addTextChangedListener(createMinTextWatcher(2))
        binding.layoutGradeD.etMin.addTextChangedListener(createMinTextWatcher(3))
        binding.layoutGradeE.etMin.addTextChangedListener(createMinTextWatcher(4))

        // The lowest grade must always start at zero
        binding.layoutGradeF.etMin.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isEmpty()) {
                    showMessage(getString(R.string.value_cant_be_empty))
                } else if (s.toString().toInt() > 0) {
                    // Resetting the text fires this watcher again with "0", which passes both
                    // checks and stops there.
                    binding.layoutGradeF.etMin.setText("0")
                    showMessage(getString(R.string.value_must_be_zero))
                }
            }
        })

        // Wired only after grades are loaded, so saving is impossible before showGrades runs.
        binding.btnSave.setOnClickListener {
            saveGrades()
        }
    }

    override fun closeScreen() {
        onBackPressed()
    }

    override fun showGrades(grades: GradingSetting) {
        // Fields are set from F upward, so when a higher grade's min is 0, clearIfZeroMin runs
        // after the lower grades are filled and empties them. For example, C.min = 0 clears and
        // disables the mins of D, E and F.
        grades.gradeF?.let {
            minInputs?.get(5)?.setText((0).toString())
            maxInputs?.get(5)?.setText(it.max.toString())
        }
        grades.gradeE?.let {
            minInputs?.get(4)?.setText(it.min.toString())
            maxInputs?.get(4)?.setText(it.max.toString())
            clearIfZeroMin(it.min, 4)
        }
        grades.gradeD?.let {
            minInputs?.get(3)?.setText(it.min.toString())
            maxInputs?.get(3)?.setText(it.max.toString())
            clearIfZeroMin(it.min, 3)
        }
        grades.gradeC?.let {
            minInputs?.get(2)?.setText(it.min.toString())
            maxInputs?.get(2)?.setText(it.max.toString())
            clearIfZeroMin(it.min, 2)
        }
        grades.gradeB?.let {
            minInputs?.get(1)?.setText(it.min.toString())
            maxInputs?.get(1)?.setText(it.max.toString())
            clearIfZeroMin(it.min, 1)
        }
        // A's max is not set here; it stays at the fixed 100.
        grades.gradeA?.let {
            minInputs?.get(0)?.setText(it.min.toString())
            clearIfZeroMin(it.min, 0)
        }
        setupTextWatchers()
    }

    /**
     * A min of 0 means the grade already reaches the bottom, so every lower grade is unused.
     */
    private fun clearIfZeroMin(min: Int?, index: Int) {
        if (min != null && min == 0) {
            clearMinRange(index, 5)
        }
    }

    /**
     * Works on indices after startIndex up to endIndex; clearMinRange(2, 5) touches indices 3, 4
     * and 5 (D, E, F).
     */
    private fun clearMinRange(startIndex: Int, endIndex: Int) {
        minInputs?.forEachIndexed { index, editText ->
            if (index in (startIndex + 1)..endIndex) {
                editText.text?.clear()
                editText.isEnabled = false
            }
        }
    }

    /**
     * Re-enables the lower mins in order until one holds 0. That one calls clearMinRange for the
     * grades beneath it, and the return leaves enableMinRange entirely because forEachIndexed is
     * inline. For example, with index 1, C = 40 and D = 0: C is enabled, and E and F are cleared.
     */
    private fun enableMinRange(startIndex: Int, endIndex: Int) {
        minInputs?.forEachIndexed { index, editText ->
            if (index in (startIndex + 1)..endIndex) {
                if (editText.text.toString().isNotEmpty()) {
                    val value = editText.text.toString().toInt()
                    if (value == 0) {
                        clearMinRange(index, 5)
                        return
                    } else {
                        editText.isEnabled = true
                    }
                } else {
                    editText.isEnabled = true
                }
            }
        }
    }

    /**
     * Uses the same exclusive start as clearMinRange.
     */
    private fun disableMaxRange(startIndex: Int, endIndex: Int) {
        maxInputs?.forEachIndexed { index, editText ->
            if (index in (startIndex + 1)..endIndex) {
                editText.setText("")
                editText.isEnabled = false
            }
        }
    }

    /**
     * The cases are checked in order: empty text, then zero, then a comparison with this grade's
     * own max when both fields hold values, and otherwise the min is accepted.
     */
    private fun handleTextChange(text: String, index: Int) {
        val textLength = text.length
        when {
            textLength == 0 -> {
                showMessage(getString(R.string.value_cant_be_empty))
            }
            text.toInt() == 0 -> {
                // The zero case clears the lower mins before applyMaxValue runs. The lower min is
                // therefore empty, and the min/max comparison there is skipped when the max is set
                // to "".
                clearMinRange(index, 5)
                disableMaxRange(index, 5)
                applyMaxValue("", index)
            }
            minInputs?.get(index)?.text.toString().isNotEmpty()
                    && maxInputs?.get(index)?.text.toString().isNotEmpty() -> {
                val min =
                    minInputs?.get(index)?.text.toString().toInt()
                val max =
                    maxInputs?.get(index)?.text.toString().toInt()
                // For example, if B's max is 90 (copied from A's min) and 95 is typed, the min is
                // cleared and flagged. Clearing fires this watcher again with empty text, which
                // shows the empty-value message.
                if (min < max) {
                    enableMinRange(index, 5)
                    applyMaxValue(text, index)
                } else {
                    minInputs?.get(index)?.apply {
                        this.text.clear()
                        setError(
                            this.context.getString(
                                R.string.value_cant_be_greater_than_max_value
                            ),
                            ActivityUtils.getDrawableCompat(R.drawable.ic_error_red, this@CustomGradingActivity)
                        )
                    }
                }
            }
            else -> {
                // Reached when this grade's max is still empty, so no upper bound can be checked
                // yet.
                enableMinRange(index, 5)
                applyMaxValue(text, index)
            }
        }
    }

    // The min of a grade becomes the max of the next lower grade
    private fun applyMaxValue(text: String, index: Int) {
        // Only called for indices 0 to 4, so index + 1 is at most 5 (F). For example, setting B's
        // min to 80 sets C's max to 80. If C's min is 85, both B's and C's mins are cleared.
        maxInputs?.get(index + 1)?.setText(text)
        if (minInputs?.get(index + 1)?.text.toString().isNotEmpty()) {
            val min = minInputs?.get(index + 1)?.text.toString().toInt()
            val max = maxInputs?.get(index + 1)?.text.toString().toInt()
            if (min > max) {
                minInputs?.get(index)?.apply {
                    setError(
                        getString(R.string.value_cant_be_greater_than_max_value),
                        ActivityUtils.getDrawableCompat(R.drawable.ic_error_red, this@CustomGradingActivity)
                    )
                    this.text?.clear()
                }
                minInputs?.get(index + 1)?.text?.clear()
                showMessage(
                    R.string.value_cant_be_greater_than_max_value
                )
            }
        }
    }

    /**
     * Each watcher captures its own index, so one factory serves grades A to E.
     */
    private fun createMinTextWatcher(index: Int): TextWatcher {
        return object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                handleTextChange(s.toString(), index)
            }
        }
    }

    // Validates the grades from F up to A; the upload happens once A is stored
    private fun saveGrades() {
        gradesJson = JsonObject()
        // Going from F to A fills gradesJson before putGrade(0) triggers the upload. Mins disabled
        // by a zero-min grade above them are skipped.
        for (index in 5 downTo 0) {
            if (minInputs?.get(index)?.isEnabled!!) {
                if (minInputs?.get(index)?.text.toString().isNotEmpty()
                    && maxInputs?.get(index)?.text.toString().isNotEmpty()
                ) {
                    println(index)
                    val min = minInputs?.get(index)?.text.toString().toInt()
                    val max = maxInputs?.get(index)?.text.toString().toInt()
                    if (min < max) {
                        if (index != 0) {
                            if (minInputs?.get(index - 1)?.text.toString().isNotEmpty()) {
                                // Bands must touch: this grade's max has to equal the min of the
                                // next higher grade. For example, C = 60..70 requires B.min = 70.
                                if (max != minInputs?.get(index - 1)?.text.toString().toInt()) {
                                    showMessage(getString(R.string.values_should_be_continuous))
                                    return
                                }
                                putGrade(index, min, max)
                            } else {
                                showMessage(getString(R.string.min_value_cant_be_empty))
                            }
                        } else {
                            // A has no higher grade, so only min < max is checked; its max is the
                            // fixed 100.
                            putGrade(index, min, max)
                        }
                    } else {
                        showMessage(getString(R.string.min_value_cant_be_greater_than_max))
                        return
                    }
                } else {
                    showMessage(
                        R.string.value_cant_be_empty
                    )
                    return
                }
            }
        }
    }

    /**
     * Maps the index to its letter key. At index 0, the collected bands are wrapped as {"grades":
     * {"F": {"min", "max"}, …, "A": {…}}} and passed to presenter.uploadGrades.
     */
    private fun putGrade(index: Int, min: Int, max: Int) {
        val jsonObj = JsonObject().apply {
            addProperty("min", min)
            addProperty("max", max)
        }
        when (index) {
            0 -> {
                gradesJson?.add("A", jsonObj)
                JsonObject().apply {
                    add("grades", gradesJson)
                    presenter.uploadGrades(this)
                }
            }
            1 -> {
                gradesJson?.add("B", jsonObj)
            }
            2 -> {
                gradesJson?.add("C", jsonObj)
            }
            3 -> {
                gradesJson?.add("D", jsonObj)
            }
            4 -> {
                gradesJson?.add("E", jsonObj)
            }
            5 -> {
                gradesJson?.add("F", jsonObj)
            }
        }
    }


}
