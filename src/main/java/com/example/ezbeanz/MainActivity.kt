/*
 * Runs a polling loop that fetches print jobs from a web server and sends them to a paired
 * Bluetooth printer. At start the activity asks for Bluetooth permissions and enablement, restores
 * the user name, printer name and printer key from a three-line settings file, and fills the
 * printer spinner from the paired devices. When all three settings are present it fetches at once.
 * An empty reply restarts a four-second CountDownTimer whose onFinish fetches again, while a
 * non-empty reply is printed and, on success, followed by a clear request to the server before the
 * timer restarts. The previewOutput view is a running log shared by every step, and cancelTimer
 * runs at the start of each fetch and each button action.
 */
package com.example.ezbeanz

import android.Manifest
import android.app.DownloadManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.parameters
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking

class MainActivity : AppCompatActivity() {

    /**
     * Printer name read from the second settings line by loadSettings. It stays empty until then,
     * and showBluetoothDevices uses it to pick the spinner entry once the device list exists.
     */
    var preferredPrinter = ""

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * registration requires. A cancelled request gives an empty map, which skips the loop and
     * fails the containsKey check, so nothing happens.
     */
    private val requestBluetoothPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            if (permissions.isNotEmpty()) {
                // A single denied entry ends the callback, so the device list is refreshed only
                // when every requested permission was granted.
                permissions.entries.forEach {
                    if (it.value == false) {
                        return@registerForActivityResult
                    }
                }
            }
            // The paired devices can be read once the connect permission is granted.
            if (permissions.containsKey(Manifest.permission.BLUETOOTH_CONNECT)) {
                showBluetoothDevices()
            }
        }

    /**
     * Builds only the permissions still missing for this API level: scan and connect on Android 12
     * and later, fine location before that. When nothing is missing no dialog opens and the result
     * callback above never runs.
     */
    fun requestBluetoothPermissions() {
        val permissionsToRequest = mutableListOf<String>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }

        if (permissionsToRequest.isNotEmpty()) {
            requestBluetoothPermissions.launch(permissionsToRequest.toTypedArray())
        }
    }

    /** Android 12 (S) and later need BLUETOOTH_CONNECT to read the paired devices. */
    fun canConnect() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /**
     * Does nothing when the device has no adapter or Bluetooth is already on. Otherwise it opens
     * the system enable dialog, whose answer arrives in requestBluetoothEnablement.
     */
    fun enableBluetooth() {
        val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            requestBluetoothEnablement.launch(enableBtIntent)
        }
    }

    /**
     * Any result other than RESULT_OK calls enableBluetooth again, so each refusal reopens the
     * dialog while the log turns red with the error text.
     */
    private val requestBluetoothEnablement =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) {
                // Bluetooth was not enabled; ask again and report the error.
                enableBluetooth()

                var previewOutput = findViewById<TextView>(R.id.previewOutput)
                previewOutput.append("Error, permission required to use bluetooth and nearby devices. Please check your application settings and ensure that PrintRelay has those permissions.\n")
                previewOutput.setTextColor(Color.RED)
                Thread.sleep(1000)
            }
        }

    /**
     * The permission and enable requests are launched before the layout exists; their callbacks
     * run later. setDownloadListener and every findViewById call need setContentView first.
     * loadSettings must run before showBluetoothDevices so preferredPrinter is already set when
     * the spinner selection is chosen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        requestBluetoothPermissions()
        enableBluetooth()

        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        setDownloadListener()
        // Edge-to-edge drawing puts content behind the system bars, so the root view is padded by
        // their insets and the insets are passed on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        loadSettings()
        showBluetoothDevices()

        var previewOutput = findViewById<TextView>(R.id.previewOutput)

        val saveSettingsButton = findViewById<Button>(R.id.save_settings_button)

        // Stops the countdown before writing, clears the log, then restarts the full four-second
        // cycle from zero.
        saveSettingsButton.setOnClickListener {
            cancelTimer()
            previewOutput.text = ""
            Toast.makeText(this, "Saving settings. . .", Toast.LENGTH_SHORT).show()
            saveSettings()
            startTimer()
        }


        val testPrinterButton = findViewById<Button>(R.id.test_printer_button)

        // Saving first stores the current spinner choice. A successful test print also goes
        // through deleteOld, so it sends the server clear request like a real job.
        testPrinterButton.setOnClickListener {
            cancelTimer()
            saveSettings()
            previewOutput.text = ""
            Toast.makeText(this, "Testing printer . . .\n Check if your printer has printed. . .", Toast.LENGTH_SHORT).show()
            printWithBluetoothDevice("================================\nIf you can read this message,\nyour printer is working.\n================================\n")
            startTimer()
        }


val continueToSite = findViewById<Button>(R.id.continue_to_site)

        // Opens the page in whatever app handles ACTION_VIEW for the URL, usually the browser, not
        // in the layout's WebView.
        continueToSite.setOnClickListener {
            val url = "https://www.printrelay.example/TestUser.php"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }

        val userNameInput = findViewById<EditText>(R.id.user_name)
        val userName = userNameInput.text.toString()

        val deviceListSpinner = findViewById<Spinner>(R.id.printer_name)
        // selectedItem is null when the spinner has no entries, and that becomes an empty name
        // here.
        val printer = deviceListSpinner.selectedItem as String? ?: ""

        val printerKeyInput = findViewById<EditText>(R.id.printer_key)
        val printerKey = printerKeyInput.text.toString()


        // These values come from the fields loadSettings just filled. If any is empty, polling
        // does not start until the save button calls startTimer, whose onFinish triggers the first
        // fetch.
        if (userName.isEmpty() || printer.isEmpty() || printerKey.isEmpty()) {
            Toast.makeText(this, "Please fill in the settings.", Toast.LENGTH_LONG).show()

        } else {
            fetchFromHttps()
        }


    }

    /**
     * Cancelling stops a pending onFinish from starting a fetch against the views of a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Cancel the timer when the activity is destroyed
        countDownTimer.cancel()
    }

    /**
     * Both values must stay declared above countDownTimer. Property initializers run in order and
     * the timer reads them in its constructor, so declaring them below would give it zero.
     */
    val totalTimeInMillis: Long = 4000 // 4 seconds
    val intervalInMillis: Long = 1000 // 1 second

    fun startTimer() {
        countDownTimer.start()
    }

    fun cancelTimer() {
        countDownTimer.cancel()
        val countdownTextView: TextView = findViewById(R.id.status)
        countdownTextView.text = "Paused."
    }

    /**
     * Each tick shows whole seconds left by integer division; for example, 2500 ms left gives 2.
     * onFinish closes the loop by calling fetchFromHttps, which later calls startTimer again.
     */
    val countDownTimer = object : CountDownTimer(totalTimeInMillis, intervalInMillis) {
        override fun onTick(millisUntilFinished: Long) {
            val seconds = millisUntilFinished / 1000

            val countdownTextView: TextView = findViewById(R.id.status)
            countdownTextView.text = "Updating in: $seconds seconds"

                if(seconds.toInt() == 0)
                {
                    countdownTextView.text = "Please wait. . ."
                }
        }

        override fun onFinish() {
            // Replacing rather than appending keeps the log to the current poll cycle.
            var previewOutput = findViewById<TextView>(R.id.previewOutput)
            previewOutput.text = "Waiting for print jobs. . .\n"

            fetchFromHttps()
        }
    }



    /**
     * Hands each WebView download to the system DownloadManager. The file is saved in the public
     * Documents folder under a name guessed from the URL, content disposition and MIME type, and a
     * notification shows on completion.
     */
    fun setDownloadListener() {
        val webView = findViewById<WebView>(R.id.webview)

        // Handling file downloads
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimeType)
            request.addRequestHeader("User-Agent", userAgent)
            request.setDescription("Downloading file...")
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS, URLUtil.guessFileName(url, contentDisposition, mimeType))
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
        }
    }

    /**
     * Reads the settings as three lines in saveSettings order: user name, printer, key. A missing
     * file is first created from the current fields, so at startup it holds three empty lines,
     * which read back as three empty values. A file with fewer lines throws on indexing and ends
     * in the "Settings not found" message. The printer goes to preferredPrinter because the
     * spinner is not filled yet.
     */
    fun loadSettings()
    {
        try  {
            var fileName = filesDir.toString() + "settings.bin"
            if(!File(fileName).exists())
            {
                saveSettings()
                Thread.sleep(1000)

            }
            val linesFromFile = File(fileName).readLines()
            val userNameInput = findViewById<EditText>(R.id.user_name)
            preferredPrinter = linesFromFile[1]
            userNameInput.setText(linesFromFile[0])
            val printerKeyInput = findViewById<EditText>(R.id.printer_key)
            printerKeyInput.setText(linesFromFile[2])

        } catch (e: Exception) {
            var previewOutput = findViewById<TextView>(R.id.previewOutput)
            previewOutput.append("Settings not found. " + e.message + "\n")
            Toast.makeText(this, "Settings not found.", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Called from onCreate, from the permission callback and after a print to an unknown printer;
     * each call appends the list to the log and replaces the spinner adapter. For example, with
     * paired devices A and B and preferredPrinter B, getPosition gives 1 and B is selected. With
     * preferredPrinter C it gives -1 and the first entry stays selected.
     */
    fun showBluetoothDevices()
    {
        var previewOutput = findViewById<TextView>(R.id.previewOutput)
        // Get the default Bluetooth adapter
        val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        // Check for paired devices. Android 12 and later refuse to list them without the connect
        // permission, which may still be unanswered at startup.
        val pairedDevices: Set<BluetoothDevice>? = if (canConnect()) bluetoothAdapter?.bondedDevices else null
        // A null adapter or a missing permission gives a null set. That takes the else branch and
        // leaves the spinner with an empty list.
        if (pairedDevices?.isEmpty() == true) {
            previewOutput.append("\nThere are NO PRINTERS PAIRED with this device.\nPlease switch on bluetooth in your device settings and pair with a bluetooth printer.\n\n")
            previewOutput.setTextColor(Color.RED)
        }
        else
        {
            previewOutput.append("The following bluetooth devices are paired with this device:\n\n")

            // Entries follow the bonded set's iteration order, which sets the spinner order. A
            // device with no name becomes an empty entry.
            var deviceNames = arrayOf<String?>()

            pairedDevices?.forEach { device ->
                deviceNames += device.name ?: ""
                previewOutput.append("  " + device.name + "\n")

            }

            val spinner: Spinner = findViewById(R.id.printer_name)
            val adapterDeviceNames = ArrayAdapter(this, android.R.layout.simple_spinner_item, deviceNames)
            spinner.adapter = adapterDeviceNames

            val position = adapterDeviceNames.getPosition(preferredPrinter) // Find the position of the preferred printer
            if (position != -1) {
                spinner.setSelection(position) // Set the selected item if found
            }
        }
    }

    /**
     * runBlocking holds the calling thread until the POST finishes or fails, with the request
     * capped at 7000 ms. A non-empty body is printed. An empty body or any exception leaves
     * printJob empty, which logs a time stamp such as "14:05:09 - Nothing to print." and restarts
     * the timer, so a failed fetch is retried after four seconds.
     */
    fun fetchFromHttps() = runBlocking<Unit> {

        cancelTimer()
        var previewOutput = findViewById<TextView>(R.id.previewOutput)
        var printJob = ""
        var userName = findViewById<EditText>(R.id.user_name).text.toString()
        var printerKey = findViewById<EditText>(R.id.printer_key).text.toString()

        val client = HttpClient(CIO) {
            // An error status throws, so an error page is never taken for a print job.
            expectSuccess = true
            install(HttpTimeout) {
                requestTimeoutMillis = 7000
            }
        }

        try {
            // submitForm sends the two fields as a URL-encoded POST body.
            val response: HttpResponse = client.submitForm(
                url = "https://www.printrelay.example/Receptionist.php",
                formParameters = parameters {
                    append("Username", userName)
                    append("PrinterKey", printerKey)
                }
            )

        // The whole body of a successful response is the print job. Any non-empty body goes to
        // the printer unchanged.
        printJob = response.bodyAsText()
        client.close()
        previewOutput.setTextColor(Color.GREEN)

        } catch (e: Exception) {
            previewOutput.append("\nNo internet:\n" + e.message + "\n")
            previewOutput.setTextColor(Color.RED)
        } finally {
            client.close()
        }

        // printWithBluetoothDevice itself restarts the timer, directly on failure or through
        // deleteOld on success, so only this branch needs startTimer.
        if (printJob != "") {
            printWithBluetoothDevice(printJob)
        } else {
            val currentDateTime = LocalDateTime.now()

            // Format the date and time
            val formatter = DateTimeFormatter.ofPattern("HH:mm:ss")
            val formattedTime = currentDateTime.format(formatter)

            previewOutput.append("$formattedTime - Nothing to print.\n\n")
            startTimer()
        }
    }

    /**
     * Sends the job to every paired device whose name equals the spinner selection, so several
     * devices sharing that name each receive it. The text is written as UTF-8 bytes followed by
     * five newlines. On success deleteOld sends the clear request and restarts the timer. On
     * failure the clear request is not sent and only the timer restarts.
     */
    fun printWithBluetoothDevice(printJob: String) {

        var success = true
        var printed = false

        // Get the default Bluetooth adapter
        val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

        // Get the Spinner reference
        val deviceListSpinner: Spinner = findViewById(R.id.printer_name)
        // Get the selected item
        val printerName = deviceListSpinner.selectedItem as String? ?: ""

        var previewOutput = findViewById<TextView>(R.id.previewOutput)

        // Check for paired devices
        val pairedDevices: Set<BluetoothDevice>? = if (canConnect()) bluetoothAdapter?.bondedDevices else null
        pairedDevices?.forEach { device ->
            var deviceName = device.name
            // Connect to the device chosen as printer
            if(printerName == deviceName)
            {
                // Set as soon as a name matches, before any connection attempt, so connection
                // failures report their own error instead of the not-found message.
                printed = true

                previewOutput.append("Chosen Printer: " + deviceName + "\n")

                try {
                    // The RFCOMM socket is opened against the first service UUID the device reports.
                    // A device that reports none ends in the socket error below.
                    val uuid = device.uuids[0].uuid
                    val socket: BluetoothSocket = device.createRfcommSocketToServiceRecord(uuid)
                    try {
                        previewOutput.append("Connecting to printer. . .\n")
                        socket.connect()
                    }
                    catch (e: Exception) {
                        success = false
                        previewOutput.append("Failed to connect: " + e.message + "\n")
                        socket.close()
                    }
                    try {
                        previewOutput.append("Printing. . .\n")
                        socket.outputStream.write(printJob.toByteArray())
                        socket.outputStream.write("\n\n\n\n\n".toByteArray())
                        socket.close()
                    }  catch (e: Exception) {
                        success = false
                        previewOutput.append("Printer not responding.\n " + e.message )
                        socket.close()
                    }

                } catch (e: Exception) {
                    success = false
                    previewOutput.append("Socket error: " + e.message + ".\nTry switching your printer off and on again. Also try switching this device's bluetooth off and on again. Make sure that the printer is correctly 'paired' with this device.\n")
                    previewOutput.setTextColor(Color.RED)
                }
            }
        }
        // No match also covers an empty selection and a null device set, for example when the
        // connect permission is missing.
        if(!printed)
        {
            previewOutput.append("\nSorry, the preferred printer '" + printerName + "' was not found on the list of paired devices.\nPlease make sure it is correctly paired with this device.\n")
            previewOutput.setTextColor(Color.RED)
            // Rebuilds the spinner in case the pairings changed, which also appends the current
            // device list to the log.
            showBluetoothDevices()
            success = false
        }


        // Restart listening
        if(success)
        {
            previewOutput.append("Done, waiting for next document.\n")
            previewOutput.setTextColor(Color.GREEN)
            deleteOld()

        }
        else
        {
            previewOutput.append("\nSorry, an error occurred while printing. Try to switch your printer off and on again.\n")
            previewOutput.setTextColor(Color.RED)
            Toast.makeText(this, "An error occurred while printing.", Toast.LENGTH_LONG).show()
            startTimer()
        }


    }

    /**
     * Sends the same credentials plus ClearPrintJobs=True, blocking like fetchFromHttps. A failure
     * is only logged in orange and does not stop the loop, because startTimer runs after the
     * finally block either way.
     */
    fun deleteOld() = runBlocking<Unit> {
        var previewOutput = findViewById<TextView>(R.id.previewOutput)
        previewOutput.append("Please wait. . .\n")
        var userName = findViewById<EditText>(R.id.user_name).text.toString()
        var printerKey = findViewById<EditText>(R.id.printer_key).text.toString()

        val client = HttpClient(CIO) {
            // An error status throws, so a clean-up the server refused is reported.
            expectSuccess = true
            install(HttpTimeout) {
                requestTimeoutMillis = 7000
            }
        }

        try {
            client.submitForm(
                url = "https://www.printrelay.example/Receptionist.php",
                formParameters = parameters {
                    append("Username", userName)
                    append("PrinterKey", printerKey)
                    append("ClearPrintJobs", "True")
                }
            )

        } catch (e: Exception) {
            previewOutput.append("An error occurred when cleaning up. " + e.message)
            previewOutput.setTextColor(Color.rgb(255,165,0))
        } finally {
            client.close()
        }

        startTimer()

    }

    /**
     * Writes user name, printer and key one per line, the order loadSettings reads them back by
     * index.
     */
    fun saveSettings() {
        var fileName = filesDir.toString() + "settings.bin"
        var previewOutput = findViewById<TextView>(R.id.previewOutput)

        previewOutput.append("Saving settings. . .\n")

        val userNameInput = findViewById<EditText>(R.id.user_name)
        val userName = userNameInput.text.toString()

        val deviceListSpinner = findViewById<Spinner>(R.id.printer_name)
        // With nothing selected, for example before the device list is built, the printer is
        // saved as an empty name.
        val printerName = deviceListSpinner.selectedItem as String? ?: ""

        val printerKeyInput = findViewById<EditText>(R.id.printer_key)
        val printerKey = printerKeyInput.text.toString()

        try {
            // Write the settings to the file, one per line
            val linesToWrite = listOf(
                userName,
                printerName,
                printerKey
            )

            // Files.write without options creates the file or truncates an existing one, so each
            // save replaces all three lines.
            Files.write(Paths.get(fileName), linesToWrite, Charsets.UTF_8)

            previewOutput.append("Saved settings\n")
        } catch(e: Exception) {
            previewOutput.append("Failed to save settings. " + e.message + "\n")
            Toast.makeText(this, "Failed to save settings.", Toast.LENGTH_SHORT).show()
            Thread.sleep(500)
        }


    }

}
