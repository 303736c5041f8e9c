/*
 * Drives MainActivity under Robolectric through its settings file, its views, the Bluetooth
 * shadow's paired devices and a local print service process. It checks the log text and its
 * colour, the status line, toasts, started intents and the bytes that reach the printer socket.
 * The top-level helpers are also used by the other test classes: start writes the settings before
 * the activity is created, the view helpers read and click by id, idle moves the main looper's
 * clock, and printed drains the socket's sink. One print service serves the whole class from a
 * temporary jobs folder, and tests that need a job write a file where the service looks for it.
 */
package com.example.ezbeanz

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/**
 * The path is built by string concatenation, so "settings.bin" is joined to the files directory
 * path with no separator. The three lines hold user name, printer name and printer key in that
 * order, as the save tests read them back.
 */
fun settingsFile() = File(RuntimeEnvironment.getApplication().filesDir.toString() + "settings.bin")

/**
 * Settings are written before setup because setup runs the creation lifecycle, and the saved
 * values are already in the fields when it returns. With no arguments the file is left as it is,
 * so a later call in the same test reads what is already there. Returns the controller: most tests
 * call get, while leavingTheScreen keeps it to drive the lifecycle.
 */
fun start(vararg settings: String) = Robolectric.buildActivity(MainActivity::class.java).also {
    if (settings.isNotEmpty()) settingsFile().writeText(settings.joinToString("\n"))
}.setup()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * The log's text colour is how the tests tell errors (red), success (green) and a failed cleanup
 * (orange) apart.
 */
fun Activity.logColor() = findViewById<TextView>(R.id.previewOutput).currentTextColor

fun Activity.type(user: String, key: String) {
    findViewById<EditText>(R.id.user_name).setText(user)
    findViewById<EditText>(R.id.printer_key).setText(key)
}

fun Activity.press(id: Int) = findViewById<View>(id).performClick()

/**
 * Advances the main looper's clock by millis and runs every task that falls due; idle(0) runs only
 * what is already due, such as the first status update after a save.
 */
fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** What the printer stand-in has received since its socket was handed out. */
fun printed(printer: BluetoothDevice) =
    shadowOf(printer.createRfcommSocketToServiceRecord(SERIAL_PORT.uuid)).outputStreamSink.let { String(it.readNBytes(it.available())) }

/**
 * All tests share one print service and one jobs folder, so a job file left behind stays visible
 * to later tests with the same user and key; the tests that set a key each use a different one.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    companion object {
        /**
         * Created once for the class; job places user/key.txt files inside it.
         */
        private val jobs: File = Files.createTempDirectory("jobs").toFile()
        private lateinit var service: Process

        @JvmStatic
        @BeforeClass
        fun startService() {
            service = startPrintService(jobs)
        }

        @JvmStatic
        @AfterClass
        fun stopService() {
            // waitFor blocks until the process has exited, so the service no longer holds its port
            // when a later class such as ServerDownTest expects none.
            service.destroy()
            service.waitFor()
        }
    }

    /**
     * Writes the file where the print service looks up a job, JOBS/USER/KEY.txt, creating the user
     * folder. The returned File lets a test check that a clear request deleted it.
     */
    private fun job(user: String, key: String, text: String) =
        File(jobs, "$user/$key.txt").apply { parentFile.mkdirs(); writeText(text) }

    @Test
    fun bluetoothAccessIsAskedForAndARefusalIsReportedAndAskedAgain() {
        // pairPrinters grants BLUETOOTH_CONNECT, so the refusal has to be set up after it; the
        // shadow device then throws SecurityException while the permission is missing.
        val printer = pairPrinters("Printer")[0]
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(printer).setShouldThrowSecurityExceptions(true)
        val activity = start().get()

        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions)
        // Before access is granted, the preferred printer from the blank first-start settings is
        // the empty name, and the app reports it as not found.
        activity.press(R.id.test_printer_button)
        assertTrue(activity.text(R.id.previewOutput).contains("Sorry, the preferred printer '' was not found"))
        // Granting on the shadow application before the callback lets permission checks made
        // inside it pass; IntArray(2) gives one GRANTED entry per requested permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        assertEquals("Printer", activity.findViewById<Spinner>(R.id.printer_name).selectedItem)

        // Drains started activities up to the enable-Bluetooth request, dropping those queued
        // before it; first throws if no such request was started.
        val enable = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
            .first { it.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }
        // Cancelling the enable request is logged in red as a missing permission, and the app asks
        // again, which the last assertion sees as the next started activity.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null)

        assertTrue(activity.text(R.id.previewOutput).contains("Error, permission required to use bluetooth and nearby devices."))
        assertEquals(Color.RED, activity.logColor())
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun pairedPrintersAreListedWithTheSavedOneSelected() {
        pairPrinters("A", "B")
        // The second settings line is the printer name, here B, so the spinner opens on B rather
        // than on A.
        val activity = start("", "B", "").get()

        assertTrue(activity.text(R.id.previewOutput).contains("paired with this device:\n\n  A\n  B\n"))
        assertEquals("B", activity.findViewById<Spinner>(R.id.printer_name).selectedItem)
        // A single device with a null name is shown as the empty string. start reuses the file
        // that still names B, which is no longer paired.
        pairPrinters(null)
        assertEquals("", start().get().findViewById<Spinner>(R.id.printer_name).selectedItem)
    }

    @Test
    fun withNoPrinterPairedTheAppWarnsAndGoesOn() {
        pairPrinters()
        val activity = start().get()

        assertTrue(activity.text(R.id.previewOutput).contains("There are NO PRINTERS PAIRED with this device."))
        assertEquals(Color.RED, activity.logColor())
        assertEquals("Please fill in the settings.", ShadowToast.getTextOfLatestToast())
        activity.press(R.id.save_settings_button)
        assertTrue(activity.text(R.id.previewOutput).contains("Saved settings"))
    }

    @Test
    fun savedSettingsComeBackAndStartPolling() {
        pairPrinters("Printer")
        // Complete settings make the app poll before start returns; the service's empty answer is
        // logged as Nothing to print.
        val activity = start("alice", "Printer", "k3").get()

        assertEquals("alice", activity.text(R.id.user_name))
        assertEquals("k3", activity.text(R.id.printer_key))
        assertTrue(activity.text(R.id.previewOutput).contains("Nothing to print."))
    }

    @Test
    fun aFirstStartWritesTheSettingsAndADamagedFileIsReported() {
        pairPrinters("Printer")
        // With no settings file the app writes three empty lines and does not poll.
        val first = start().get()

        assertEquals(listOf("", "", ""), settingsFile().readLines())
        assertEquals("Please fill in the settings.", ShadowToast.getTextOfLatestToast())
        assertFalse(first.text(R.id.previewOutput).contains("Nothing to print."))

        // A file holding only the user line does not count as saved settings and is reported both
        // in the log and in a toast.
        val damaged = start("alice").get()
        assertTrue(damaged.text(R.id.previewOutput).contains("Settings not found. "))
        assertTrue(ShadowToast.showedToast("Settings not found."))
    }

    @Test
    fun saveSettingsPausesClearsTheLogWritesAndCountsDownAgain() {
        pairPrinters("Printer")
        val activity = start().get()
        activity.type("alice", "k4")
        // Saving pauses the countdown and leaves only the two save lines in the log. The first
        // idle(0) then restarts the countdown at 4 seconds.
        activity.press(R.id.save_settings_button)

        assertEquals("Paused.", activity.text(R.id.status))
        assertEquals("Saving settings. . .\nSaved settings\n", activity.text(R.id.previewOutput))
        assertEquals(listOf("alice", "Printer", "k4"), settingsFile().readLines())
        idle(0)
        assertEquals("Updating in: 4 seconds", activity.text(R.id.status))
    }

    @Test
    fun testPrinterSavesPrintsTheTestPageAndClearsTheJobs() {
        val printer = pairPrinters("Printer")[0]
        val activity = start().get()
        val pending = job("alice", "k5", "Order 5")
        activity.type("alice", "k5")
        // The test button saves the typed settings, prints the test page and sends the clear
        // request that deletes the pending job. Every print is followed by five extra line feeds:
        // the page ends in one newline and five more follow it, just as Order 8 is followed by
        // five.
        activity.press(R.id.test_printer_button)

        assertEquals(listOf("alice", "Printer", "k5"), settingsFile().readLines())
        assertEquals("================================\nIf you can read this message,\nyour printer is working.\n" +
            "================================\n\n\n\n\n\n", printed(printer))
        assertTrue(activity.text(R.id.previewOutput).contains("Done, waiting for next document.\n"))
        assertEquals(Color.GREEN, activity.logColor())
        assertFalse(pending.exists())
    }

    @Test
    fun continueToSiteOpensTheSiteInTheBrowser() {
        val activity = start().get()
        // Startup may already have started activities; clearing them makes the next one the
        // click's.
        shadowOf(activity).clearNextStartedActivities()
        activity.press(R.id.continue_to_site)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.printrelay.example/TestUser.php", intent.dataString)
    }

    @Test
    fun theCountdownShowsTheSecondsLeftThenPolls() {
        pairPrinters("Printer")
        val activity = start().get()
        activity.type("alice", "k7")
        activity.press(R.id.save_settings_button)

        // One second after the save, the countdown shows 3 of its 4 seconds.
        idle(1000)
        assertEquals("Updating in: 3 seconds", activity.text(R.id.status))
        // Advances only the clock by 2.5 s; the following idle(0) runs the tasks due by 3.5 s,
        // when the status reads Please wait. idle(500) then reaches 4 s, and the poll runs and
        // restarts the log with Waiting for print jobs.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500))
        idle(0)
        assertEquals("Please wait. . .", activity.text(R.id.status))
        idle(500)
        assertTrue(activity.text(R.id.previewOutput).startsWith("Waiting for print jobs. . .\n"))
        assertTrue(activity.text(R.id.previewOutput).contains("Nothing to print."))
    }

    @Test
    fun anEmptyAnswerIsLoggedAndTheNextJobIsPrintedAtTheNextPoll() {
        val printer = pairPrinters("Printer")[0]
        val activity = start("alice", "Printer", "k8").get()

        // The regex accepts any HH:MM:SS stamp, so the check does not depend on the clock value.
        assertTrue(Regex("\\d\\d:\\d\\d:\\d\\d - Nothing to print.\n").containsMatchIn(activity.text(R.id.previewOutput)))
        job("alice", "k8", "Order 8")
        // The job is written after the startup poll, so it comes out only at the next poll, one
        // 4-second countdown later.
        idle(4000)
        assertEquals("Order 8\n\n\n\n\n", printed(printer))
    }

    @Test
    fun aJobGoesToTheSelectedPrinterAndIsClearedOnTheServer() {
        val printers = pairPrinters("A", "B")
        val pending = job("alice", "k9", "Order 9")
        // The job exists before start, so the startup poll prints it at once to the saved printer
        // B.
        val activity = start("alice", "B", "k9").get()

        assertEquals("Order 9\n\n\n\n\n", printed(printers[1]))
        assertTrue(activity.text(R.id.previewOutput).contains("Chosen Printer: B\n"))
        assertTrue(activity.text(R.id.previewOutput).contains("Done, waiting for next document.\n"))
        assertEquals(Color.GREEN, activity.logColor())
        assertFalse(pending.exists())
    }

    @Test
    fun aConnectFailureAndAnUnpairedPrinterAreReported() {
        val printer = pairPrinters("Printer")[0]
        val activity = start().get()
        // Closing the socket the shadow hands out makes the app's connect attempt on it fail.
        printer.createRfcommSocketToServiceRecord(SERIAL_PORT.uuid).close()
        activity.press(R.id.test_printer_button)

        assertTrue(activity.text(R.id.previewOutput).contains("Failed to connect: "))
        assertEquals(Color.RED, activity.logColor())
        assertEquals("An error occurred while printing.", ShadowToast.getTextOfLatestToast())

        // Pairing replaces the bonded set, so Printer, saved by the previous press, is gone and
        // only Other is listed.
        val other = pairPrinters("Other")[0]
        activity.press(R.id.test_printer_button)
        assertTrue(activity.text(R.id.previewOutput).contains("Sorry, the preferred printer 'Printer' was not found"))
        assertTrue(activity.text(R.id.previewOutput).contains("  Other\n"))

        // With no service UUIDs on the device, the app picks Other but then reports a socket
        // error.
        shadowOf(other).setUuids(arrayOf())
        activity.press(R.id.test_printer_button)
        assertTrue(activity.text(R.id.previewOutput).contains("Chosen Printer: Other\nSocket error: "))
    }

    @Test
    fun aWebViewDownloadGoesToDocuments() {
        val activity = start().get()
        // Calls the WebView's download listener directly, as a page download would. The content
        // disposition passed is empty, and the expected title and file name match the URL's last
        // path segment.
        shadowOf(activity.findViewById<WebView>(R.id.webview)).downloadListener
            .onDownloadStart("https://www.printrelay.example/files/receipt.pdf", "agent", "", "application/pdf", 100)

        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // The shadow manager keeps enqueued requests, and extracting a request's shadow exposes
        // its title, destination and visibility.
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(downloads.getRequest(0))
        assertEquals("receipt.pdf", request.title)
        assertTrue(request.destination.path!!.endsWith("/Documents/receipt.pdf"))
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
    }

    @Test
    fun leavingTheScreenStopsTheCountdown() {
        pairPrinters("Printer")
        val controller = start("alice", "Printer", "k12")
        // Runs the lifecycle to destruction and then lets 10 s pass, more than two 4-second
        // countdowns, so a countdown still running would have polled and logged Waiting for print
        // jobs.
        controller.pause().stop().destroy()
        idle(10000)

        assertFalse(controller.get().text(R.id.previewOutput).contains("Waiting for print jobs"))
    }
}
