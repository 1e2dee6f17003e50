/*
 * Tests the grade-band editor: edited bands that are saved, and the checks that block a save.
 * field finds an EditText inside one band's row layout, save taps the save button, and loaded
 * waits until grade B's minimum has text, taken as the sign that the bands have arrived. The
 * second test first uploads bands with a gap through the data manager, so the screen opens on
 * them.
 */
package co.valmera.app.settings

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.settings.SettingsKit.app
import co.valmera.app.ui.common.customgrading.CustomGradingActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A tutor edits the grade bands from settings; the checks of the grading screen. */
@RunWith(RobolectricTestRunner::class)
class CustomGradingTest {

    /**
     * Both lookups use !!, so a missing row or field throws.
     */
    private fun Activity.field(row: Int, id: Int): EditText = findViewById<View>(row)!!.findViewById(id)!!

    private fun Activity.save() = findViewById<View>(R.id.btnSave)!!.performClick()

    private fun loaded(screen: Activity) = AppDriver.settle { screen.field(R.id.layoutGradeB, R.id.etMin).text.isNotEmpty() }

    @Test
    fun editedBandsAreSavedAndTheScreenCloses() {
        SettingsKit.signIn(SettingsKit.TUTOR)
        val settings = SettingsKit.openSettings()
        settings.findViewById<View>(R.id.tvCustomGrading)!!.performClick()
        val grading = AppDriver.follow(AppDriver.nextStarted(settings)!!) as CustomGradingActivity
        assertTrue(loaded(grading))

        grading.field(R.id.layoutGradeB, R.id.etMin).setText("85")
        // B's lower bound becomes C's upper bound.
        assertEquals("85", grading.field(R.id.layoutGradeC, R.id.etMax).text.toString())
        grading.save()
        assertTrue(AppDriver.settle { grading.isFinishing })
        val saved = app.getDataManager().fetchGradingSettings().blockingGet()
        // B is now 85–90 and C 70–85, so only B's min and C's max changed from the loaded values.
        assertEquals(listOf(85, 90, 70, 85), listOf(saved.gradeB!!.min, saved.gradeB!!.max, saved.gradeC!!.min, saved.gradeC!!.max))
        // The bands below are kept, down to F from 0.
        assertEquals(listOf(60, 70, 0, 50), listOf(saved.gradeD!!.min, saved.gradeD!!.max, saved.gradeF!!.min, saved.gradeF!!.max))
    }

    @Test
    fun mistakesAreShownAndNothingIsSaved() {
        SettingsKit.signIn(SettingsKit.TUTOR)
        // Bands saved elsewhere that leave a gap between C (ends at 75) and B (starts at 80).
        val bands = listOf("A" to (90 to 100), "B" to (80 to 90), "C" to (60 to 75), "D" to (50 to 60), "E" to (40 to 50), "F" to (0 to 40))
        // Sent as grades, each band a min/max object, and blockingGet waits for the upload before
        // the screen loads.
        app.getDataManager().uploadGrades(JsonObject().apply {
            add("grades", JsonObject().apply {
                bands.forEach { (g, r) -> add(g, JsonObject().apply { addProperty("min", r.first); addProperty("max", r.second) }) }
            })
        }).blockingGet()
        val grading = AppDriver.launch(CustomGradingActivity::class.java, Intent(app, CustomGradingActivity::class.java))
        assertTrue(loaded(grading))

        grading.save()
        // C ends at 75 and B starts at 80, so the save fails the continuity check.
        assertEquals(app.getString(R.string.values_should_be_continuous), SettingsKit.snackbar(grading))

        grading.field(R.id.layoutGradeF, R.id.etMin).setText("5")
        // F must start at 0, so the typed 5 is reset to 0 and the snackbar gives
        // value_must_be_zero.
        assertEquals("0", grading.field(R.id.layoutGradeF, R.id.etMin).text.toString())
        assertEquals(app.getString(R.string.value_must_be_zero), SettingsKit.snackbar(grading))

        val bMin = grading.field(R.id.layoutGradeB, R.id.etMin)
        bMin.setText("95")
        // 95 exceeds B's max of 90, so the field is cleared and the error is set on it.
        assertEquals("", bMin.text.toString())
        assertEquals(app.getString(R.string.value_cant_be_greater_than_max_value), bMin.error.toString())

        grading.save()
        // The cleared B minimum now fails the save with value_cant_be_empty, and the screen stays
        // open.
        assertEquals(app.getString(R.string.value_cant_be_empty), SettingsKit.snackbar(grading))
        assertFalse(grading.isFinishing)
    }
}
