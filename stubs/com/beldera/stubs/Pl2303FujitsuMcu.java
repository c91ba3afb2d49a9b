/*
 * Stand-in for a device these machines lack: a PL2303 USB-serial adapter (VID 0x067B, PID 0x2303)
 * with a Fujitsu MCU in serial ISP mode behind it, plugged into Robolectric's USB layer. The
 * nested ShadowConnection is the UsbDeviceConnection that the driver gets from openDevice; it
 * routes transfers to the chip that plugIn() made.
 */
package com.beldera.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

public class Pl2303FujitsuMcu {
    public static final int FLASH_SIZE = 0x10000;
    private static volatile Pl2303FujitsuMcu plugged;

    /** Flash from address 0; it starts programmed with zeros, not blank. */
    public final byte[] flash = new byte[FLASH_SIZE];
    public byte[] lineCoding;
    public int imageAddress;
    public byte[] image;
    public int bytesReceived;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
    private int imageLength = -1;
    private int programAddress = -1;

    /** Adds a PL2303 with a new chip behind it to the UsbManager, permission granted. */
    public static Pl2303FujitsuMcu plugIn(UsbManager usbManager) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 0xff, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x067B, 0x2303, 0, 0, 0,
                "Prolific", "PL2303", "3.00", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        plugged = new Pl2303FujitsuMcu();
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return plugged;
    }

    public int baudrate() {
        return (lineCoding[0] & 0xff) | (lineCoding[1] & 0xff) << 8
                | (lineCoding[2] & 0xff) << 16 | (lineCoding[3] & 0xff) << 24;
    }

    private static int le32(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
                | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    private static int frameLength(int opcode) {
        switch (opcode) {
            case 0x18: case 0xE8: return 1;
            case 0x38: case 0x39: case 0x3A: case 0x08: return 5;
            case 0x48: return 9;
            case 0x00: case 0x40: return 10;
            default: return 0;
        }
    }

    private void reply(int... bytes) {
        for (int b : bytes) {
            replies.write(b);
        }
        notifyAll();
    }

    private boolean inFlash(int start, int end) {
        return start >= 0 && start <= end && end <= FLASH_SIZE;
    }

    /** Bytes from the host. */
    synchronized void receive(byte[] data, int offset, int length) {
        bytesReceived += length;
        if (programAddress >= 0) {
            // the write after a program frame is the whole data block
            boolean fits = inFlash(programAddress, programAddress + length);
            if (fits) {
                System.arraycopy(data, offset, flash, programAddress, length);
            }
            programAddress = -1;
            reply(0x30, fits ? 0x31 : 0x34);
            return;
        }
        for (int i = offset; i < offset + length; i++) {
            frame.write(data[i]);
            byte[] f = frame.toByteArray();
            if (imageLength >= 0) {
                if (f.length == imageLength + 1) {
                    frame.reset();
                    image = Arrays.copyOf(f, imageLength);
                    imageLength = -1;
                    byte sum = 0;
                    for (byte b : image) {
                        sum += b;
                    }
                    reply(sum == f[f.length - 1] ? 0x01 : 0x02);
                }
            } else if (frameLength(f[0] & 0xff) == 0) {
                frame.reset();
                reply(0x04);
            } else if (f.length == frameLength(f[0] & 0xff)) {
                frame.reset();
                command(f);
            }
        }
    }

    private void command(byte[] f) {
        switch (f[0] & 0xff) {
            case 0x18:
                reply(0x11);
                break;
            case 0x00:
                byte sum = 0;
                for (int i = 0; i <= 8; i++) {
                    sum += f[i];
                }
                if (sum != f[9]) {
                    reply(0x02);
                    break;
                }
                imageAddress = le32(f, 1);
                imageLength = le32(f, 5);
                reply(0x01);
                break;
            case 0x40: case 0xE8:
                reply(0x31);
                break;
            case 0x39:
                reply(0x30, 0x12, 0x34, 0x56, 0x78, 0x31);
                break;
            case 0x38:
                int end = le32(f, 1);
                if (!inFlash(0, end + 1)) {
                    reply(0x30, 0x34);
                    break;
                }
                Arrays.fill(flash, 0, end + 1, (byte) 0xff);
                reply(0x30, 0x31);
                break;
            case 0x48:
                int start = le32(f, 1);
                int stop = le32(f, 5);
                boolean blank = inFlash(start, stop);
                for (int a = start; blank && a < stop; a++) {
                    blank = flash[a] == (byte) 0xff;
                }
                reply(0x30, blank ? 0x31 : 0x34);
                break;
            case 0x08:
                programAddress = le32(f, 1);
                if (!inFlash(programAddress, programAddress)) {
                    programAddress = -1;
                    reply(0x30, 0x34);
                    break;
                }
                reply(0x30, 0x31);
                break;
            default: // 0x3A, CR data set
                reply(0x30, 0x31);
                break;
        }
    }

    /** Pending reply bytes, waiting up to timeout ms for the first; -1 when none came. */
    synchronized int send(byte[] buffer, int offset, int length, int timeout) {
        long deadline = System.currentTimeMillis() + timeout;
        while (replies.size() == 0) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return -1;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        byte[] pending = replies.toByteArray();
        int count = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, offset, count);
        replies.reset();
        replies.write(pending, count, pending.length - count);
        return count;
    }

    @Implements(UsbDeviceConnection.class)
    public static class ShadowConnection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index,
                byte[] buffer, int length, int timeout) {
            // In this stub every control request succeeds and returns length, only SET_LINE_CODING
            // is recorded, and the DTR/RTS request and timeout are ignored. A real
            // UsbDeviceConnection can return a negative value when the device fails.
            if (requestType == 0x21 && request == 0x20) {
                plugged.lineCoding = Arrays.copyOf(buffer, length);
            }
            return length;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length,
                int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                return plugged.send(buffer, offset, length, timeout);
            }
            // In this stub an OUT transfer is always taken whole and returns length at once,
            // ignoring the timeout. The platform call can return a negative value on failure or
            // timeout.
            plugged.receive(buffer, offset, length);
            return length;
        }
    }
}
