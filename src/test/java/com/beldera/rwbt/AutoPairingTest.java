/*
 * Tests automatic pairing on Robolectric's Bluetooth shadows. The service must answer pairing
 * requests with pin 0000 while it is created and stop after destroy. The receiver must set its own
 * code unless autoPairing is off or the intent names no device. Pins are read from each device's
 * shadow, where null means no pin was set.
 */
package com.beldera.rwbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AutoPairingTest {
    private static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    private static Intent pairingRequest(BluetoothDevice device) {
        return new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    @Test
    public void serviceAnswersPairingRequestsWhileRunning() {
        Context context = RuntimeEnvironment.getApplication();
        // Calling create() alone runs onCreate, which must register the receiver and make
        // isRunning true.
        ServiceController<AutoPairingService> service =
                Robolectric.buildService(AutoPairingService.class).create();
        assertTrue(AutoPairingService.isRunning());
        BluetoothDevice first = device("00:11:22:33:44:55");
        context.sendBroadcast(pairingRequest(first));
        // Idling the main looper delivers the broadcast before the pin is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals("0000".getBytes(), shadowOf(first).getPin());

        service.destroy();
        assertFalse(AutoPairingService.isRunning());
        // Using a second address keeps the first device's pin from hiding the result.
        BluetoothDevice second = device("00:11:22:33:44:66");
        context.sendBroadcast(pairingRequest(second));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(second).getPin());
    }

    @Test
    public void receiverSetsItsCodeUnlessDisabled() {
        Context context = RuntimeEnvironment.getApplication();
        AutoPairingReceiver receiver = new AutoPairingReceiver();
        receiver.pairingCode = "1234";
        BluetoothDevice device = device("00:11:22:33:44:55");
        // An intent without EXTRA_DEVICE must be ignored without throwing.
        receiver.onReceive(context, new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST));
        receiver.autoPairing = false;
        // With autoPairing off, the request must leave the device's pin unset.
        receiver.onReceive(context, pairingRequest(device));
        assertNull(shadowOf(device).getPin());
        receiver.autoPairing = true;
        receiver.onReceive(context, pairingRequest(device));
        assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
    }
}
