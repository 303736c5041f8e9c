package com.example.ezbeanz

import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithThePairedPrinterInTheSpinnerAndTheLog() {
        pairPrinters("Printer")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("Printer", activity.findViewById<Spinner>(R.id.printer_name).selectedItem)
        assertTrue(activity.findViewById<TextView>(R.id.previewOutput).text.contains("  Printer\n"))
    }
}
