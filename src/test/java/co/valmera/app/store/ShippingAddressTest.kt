/*
 * Takes one student's shipping address through the screen that the home card opens: it adds an
 * address, makes it the default and deletes it, checking the backend fake after each step.
 * openList opens the screen from the card's deeplink and waits until the list shows exactly the
 * given number of rows. Each stage opens a fresh list, so each stage reloads from the backend. The
 * checks read the result code and the ADDRESS_ID extra that the list sets as it finishes.
 */
package co.valmera.app.store

import android.app.Activity
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.home.HomeKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.store.StoreKit.cardIntent
import co.valmera.app.store.StoreKit.tap
import co.valmera.app.ui.common.videostore.batchdetail.overview.AddAddressActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.EditDeleteAddressActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A student adds a shipping address, picks it as the default, deletes it (from the home's card). */
@RunWith(RobolectricTestRunner::class)
class ShippingAddressTest {

    private fun openList(rows: Int): EditDeleteAddressActivity {
        val screen = StoreKit.open<EditDeleteAddressActivity>(cardIntent("SHIPPING_ADDRESSES"))
        // With rows = 0 this passes at once, before any load; with 1 it waits until the row has
        // actually been bound.
        AppDriver.settle { screen.findViewById<RecyclerView>(R.id.addressRecyclerView)!!.childCount == rows }
        return screen
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)

    @Test
    fun addsPicksAndDeletesAnAddress_noDefaultCancels() {
        HomeKit.signIn()
        // The student id that the backend fake keys its addresses by.
        val student = 101
        var list = openList(0)
        tap(list.window.decorView, app.getString(R.string.add_address))
        // The add form is started for a result; its intent is used later to hand the form's result
        // back to the list.
        val add = shadowOf(list).nextStartedActivityForResult.intent
        val form = AppDriver.follow(add) as AddAddressActivity
        form.type(R.id.etAddressName, "Asha Student")
        form.type(R.id.etAddressLine, "12 MG Road")
        form.type(R.id.etAddressCity, "Bengaluru")
        form.type(R.id.etAddressPincode, "560001")
        form.type(R.id.etAddressMobile, "9876543210")
        tap(form.window.decorView, app.getString(R.string.save_address))
        AppDriver.settle { form.isFinishing }
        // single() fails unless exactly one address is held after saving.
        val held = AppDriver.backend.shippingAddresses(student).single()
        // No state was typed into the form, yet the held address carries one.
        assertEquals("Karnataka", held.get("state").asString)
        assertEquals(560001, held.get("pinCode").asInt)
        shadowOf(list).receiveResult(add, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        // Once it receives the new address, the list itself returns RESULT_OK carrying the new
        // address's id.
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        assertEquals(held.get("id").asInt, shadowOf(list).resultIntent.getIntExtra(EditDeleteAddressActivity.ADDRESS_ID, -1))

        list = openList(1)
        // Tapping the row's default radio button marks that row before Proceed is pressed.
        list.findViewById<RecyclerView>(R.id.addressRecyclerView)!!.getChildAt(0).findViewById<android.view.View>(R.id.rbDefault).performClick()
        tap(list.window.decorView, app.getString(R.string.store_proceed))
        AppDriver.settle { list.isFinishing }
        assertEquals(1, AppDriver.backend.shippingAddresses(student).single().get("isDefault").asInt)
        assertEquals(held.get("id").asInt, shadowOf(list).resultIntent.getIntExtra(EditDeleteAddressActivity.ADDRESS_ID, -1))

        list = openList(1)
        tap(list.window.decorView, app.getString(R.string.delete_address))
        // Delete first asks for confirmation in a dialog, so the test waits for that dialog to
        // show.
        AppDriver.settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        tap(ShadowDialog.getLatestDialog(), app.getString(R.string.yes_delete))
        // Waits for both the backend and the list to be empty, since either one alone could become
        // empty before the other.
        AppDriver.settle { AppDriver.backend.shippingAddresses(student).isEmpty() && list.findViewById<RecyclerView>(R.id.addressRecyclerView)!!.childCount == 0 }
        assertEquals(0, AppDriver.backend.shippingAddresses(student).size)

        // With no address left and none picked, Proceed cancels instead of returning an id.
        tap(list.window.decorView, app.getString(R.string.store_proceed))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).resultCode)
    }
}
