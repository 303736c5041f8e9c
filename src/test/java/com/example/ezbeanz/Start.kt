package com.example.ezbeanz

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** The serial-port service that a receipt printer offers. */
val SERIAL_PORT: ParcelUuid = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")

/** Pairs one printer stand-in, Robolectric's Bluetooth shadow, for each name. */
fun pairPrinters(vararg names: String): List<BluetoothDevice> {
    val printers = names.mapIndexed { index, name ->
        ShadowBluetoothDevice.newInstance("00:11:22:33:44:%02d".format(index)).also {
            shadowOf(it).setName(name)
            shadowOf(it).setUuids(arrayOf(SERIAL_PORT))
        }
    }
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(printers.toSet())
    return printers
}
