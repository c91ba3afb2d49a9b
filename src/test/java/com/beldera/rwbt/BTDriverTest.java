/*
 * Tests BTDriver's SPP link on Robolectric's Bluetooth shadows, including its error codes. Write
 * gives -1005 while not connected, and connect gives -1008 without an adapter and -1004 when the
 * socket refuses. Read gives -1007 when nothing was sent to the socket.
 */
package com.beldera.rwbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BTDriverTest {
    @Test
    public void sppLinkWritesToTheSocket() throws IOException {
        BluetoothAdapter.getDefaultAdapter().enable();
        BTDriver driver = new BTDriver();
        byte[] data = {0x1b, 0x40, 0x0a, 0x55};
        // Before connect, write must return -1005.
        assertEquals(-1005, driver.write(data, 0, data.length, 1000));

        assertEquals(0, driver.connect("00:11:22:33:44:55"));
        assertTrue(driver.isconnected());
        // Write returns 0 rather than a byte count, and it must send only count bytes from offset,
        // here 0x40 0x0a.
        assertEquals(0, driver.write(data, 1, 2, 1000));
        // mSocket is private, so reflection reaches the socket whose shadow sink holds the bytes
        // written.
        BluetoothSocket socket = ReflectionHelpers.getField(driver, "mSocket");
        byte[] sent = new byte[2];
        assertEquals(2, shadowOf(socket).getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[] {0x40, 0x0a}, sent);
        // Nothing was put on the socket's input, so read must report -1007.
        assertEquals(-1007, driver.read(new byte[4], 0, 4, 1000));

        // After disconnect the driver is back to returning -1005 from write.
        assertEquals(0, driver.disconnect());
        assertFalse(driver.isconnected());
        assertEquals(-1005, driver.write(data, 0, data.length, 1000));
    }

    @Test
    public void connectWithoutAdapterFails() {
        // With this setting getDefaultAdapter returns null for this test.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(-1008, new BTDriver().connect("00:11:22:33:44:55"));
    }

    /** A remote device that is out of range: every connect fails. */
    @Implements(BluetoothSocket.class)
    public static class ShadowRefusedSocket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected void connect() throws IOException {
            // Every connect throws, so BTDriver must turn the IOException into -1004 and stay
            // disconnected.
            throw new IOException("refused");
        }
    }

    @Test
    @Config(shadows = ShadowRefusedSocket.class)
    public void refusedConnectIsReported() {
        BluetoothAdapter.getDefaultAdapter().enable();
        BTDriver driver = new BTDriver();
        assertEquals(-1004, driver.connect("00:11:22:33:44:55"));
        assertFalse(driver.isconnected());
        assertEquals(-1005, driver.write(new byte[] {0x55}, 0, 1, 1000));
    }
}
