/*
 * Holds the Bluetooth and print-service setup used by the test classes, plus a manual runner.
 * pairPrinters replaces the adapter's bonded devices with named shadow devices that offer the
 * serial-port service. startPrintService launches the print service from the stubs folder as a
 * child Java process and returns once it announces that it is listening. Start.run connects both
 * to a live MainActivity, advances the main looper in step with wall time, and echoes the log,
 * status, printer output and started intents to standard output.
 */
package com.example.ezbeanz

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.ParcelUuid
import android.widget.TextView
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** The serial-port service that a receipt printer offers. */
val SERIAL_PORT: ParcelUuid = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")

/**
 * Pairs one printer stand-in, Robolectric's Bluetooth shadow, for each name, and lets the app
 * connect to them.
 */
fun pairPrinters(vararg names: String?): List<BluetoothDevice> {
    // This grants BLUETOOTH_CONNECT on every call, so a test that wants it refused has to deny it
    // afterwards.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val printers = names.mapIndexed { index, name ->
        ShadowBluetoothDevice.newInstance("00:11:22:33:44:%02d".format(index)).also {
            shadowOf(it).setName(name)
            shadowOf(it).setUuids(arrayOf(SERIAL_PORT))
        }
    }
    // The set replaces the previous bonded devices, so each call pairs from scratch, and a call
    // with no names leaves none.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(printers.toSet())
    return printers
}

/** Starts stubs/PrintService.java on the jobs folder and waits until it listens. */
fun startPrintService(jobs: File): Process {
    val java = File(System.getProperty("java.home"), "bin/java").path
    // Runs the service as a single-file source program with the JDK that runs the tests. The path
    // is relative, so the working directory must contain the stubs folder. Standard error is
    // merged into the output read here.
    val service = ProcessBuilder(java, "stubs/PrintService.java", jobs.path).redirectErrorStream(true).start()
    val output = service.inputStream.bufferedReader()
    do {
        // readLine gives null once the process has ended without announcing itself, for example
        // when keytool fails, and the start then fails with this error.
        val line = output.readLine() ?: error("The print service did not start.")
    } while (!line.startsWith("Print service listening"))
    return service
}

/**
 * Runs MainActivity as a user would, in real time, with the print service stand-in on -Djobs. Left
 * out of the default test run: the README gives its command and properties.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val service = startPrintService(File(System.getProperty("jobs", "jobs")))
        try {
            val printer = pairPrinters(System.getProperty("printer", "Printer"))[0]
            val activity = start().get()
            val log = activity.findViewById<TextView>(R.id.previewOutput)
            val status = activity.findViewById<TextView>(R.id.status)
            var shownLog = ""
            var shownStatus = ""
            var socket: BluetoothSocket? = null
            var received = PipedInputStream()

            fun show() {
                val text = log.text.toString()
                // Prints only the appended part while the log grows; after the app clears or
                // rewrites the log, the whole text is printed again.
                print(if (text.startsWith(shownLog)) text.substring(shownLog.length) else text)
                shownLog = text
                if (status.text.toString() != shownStatus) {
                    shownStatus = status.text.toString()
                    println("[status] $shownStatus")
                }
                if (received.available() > 0) {
                    println("[printer received]\n" + String(received.readNBytes(received.available())))
                    // A closed socket refuses to connect: the next job gets a fresh one.
                    ShadowBluetoothDevice.reset()
                }
                // The shadow returns the same socket until it is reset, so a new instance is a
                // fresh socket that still needs a pipe attached.
                val current = printer.createRfcommSocketToServiceRecord(SERIAL_PORT.uuid)
                if (current !== socket) {
                    socket = current
                    // 1 shl 20 is 1,048,576 bytes. A PipedInputStream writer waits while the
                    // buffer is full, and the default buffer is 1024 bytes, so the larger one lets
                    // a whole job be written before show reads it.
                    received = PipedInputStream(1 shl 20)
                    shadowOf(current).setOutputStream(PipedOutputStream(received))
                }
                // Logs and consumes every started intent, such as the browser intent from Continue
                // to site.
                generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("[intent] ${it.action} ${it.data ?: ""}") }
            }

            show()
            val user = System.getProperty("user")
            val key = System.getProperty("key")
            // Settings are typed and saved only when both the user and key properties are given.
            if (user != null && key != null) {
                activity.type(user, key)
                activity.press(R.id.save_settings_button)
                show()
            }
            // press lists view id names separated by commas, resolved in the app's package; empty
            // entries, including the default empty value, are skipped.
            System.getProperty("press", "").split(",").filter { it.isNotEmpty() }.forEach {
                activity.press(activity.resources.getIdentifier(it, "id", activity.packageName))
                show()
            }
            // Runs for the given number of seconds of wall time, 20 by default. Each pass sleeps
            // 100 ms and then advances the looper by the same 100 ms, so the app's timers roughly
            // follow real time.
            val end = System.currentTimeMillis() + 1000 * System.getProperty("seconds", "20").toLong()
            while (System.currentTimeMillis() < end) {
                Thread.sleep(100)
                idle(100)
                show()
            }
        } finally {
            // The service is stopped even when the run fails.
            service.destroy()
        }
    }
}
