/*
 * Runs MainActivity with saved settings while no print service listens: the failed startup poll is
 * logged in red, and the countdown still restarts.
 */
package com.example.ezbeanz

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** No print service runs for this class. */
@RunWith(RobolectricTestRunner::class)
class ServerDownTest {

    @Test
    fun pollingGoesOnAndCleaningUpFails() {
        pairPrinters("Printer")
        val activity = start("alice", "Printer", "k1").get()

        assertTrue(activity.text(R.id.previewOutput).contains("\nNo internet:\n"))
        assertEquals(Color.RED, activity.logColor())
        idle(0)
        assertTrue(activity.text(R.id.status).startsWith("Updating in: "))

        // The clear request sent by the printer test fails as well, and it is logged in orange,
        // not red.
        activity.press(R.id.test_printer_button)
        assertTrue(activity.text(R.id.previewOutput).contains("An error occurred when cleaning up."))
        assertEquals(Color.rgb(255, 165, 0), activity.logColor())
    }
}
