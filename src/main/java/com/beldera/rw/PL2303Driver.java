/*
 * Opens the USB adapter once and keeps that connection for later calls. pl2303_open claims
 * interface 0 and stores its bulk IN and OUT endpoints. On every call it then sends the line
 * coding and raises DTR and RTS through two control transfers. pl2303_write and pl2303_read are
 * plain bulk transfers on the stored endpoints. They use mConnection without checking it, so
 * pl2303_open must have succeeded first; Pos checks this through pl2303_isOpen. Open failures
 * return -1 to -6, one code for each step that can fail.
 */
package com.beldera.rw;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Drives a PL2303 USB-serial adapter: line settings through CDC class requests on endpoint 0,
 * data through the bulk endpoints of interface 0.
 */
public class PL2303Driver {
    private static final int REQTYPE_HOST_TO_INTERFACE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_DTR_RTS = 0x03;
    private static final int CONTROL_TIMEOUT = 1000;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mEndpointIn;
    private UsbEndpoint mEndpointOut;

    /**
     * Opens the device on the first call, then sets the line from port.termios on every call.
     * oldtermios is what the port had before, null on the first open.
     */
    public int pl2303_open(SerialPort port, TTYTermios oldtermios) {
        // Only the first successful call opens the device; later calls go straight to the line
        // settings. Changing port.termios and calling again therefore changes the baud rate
        // without reopening the device.
        if (mConnection == null) {
            if (port.mUsbDevice == null) {
                return -1;
            }
            UsbDeviceConnection connection = port.mUsbManager.openDevice(port.mUsbDevice);
            if (connection == null) {
                return -2;
            }
            UsbInterface usbInterface = port.mUsbDevice.getInterface(0);
            // Passing true makes the platform detach any kernel driver from the interface. Each
            // failure after openDevice closes the new connection and leaves mConnection null, so
            // the next call starts over from openDevice.
            if (!connection.claimInterface(usbInterface, true)) {
                connection.close();
                return -3;
            }
            // Interrupt and other non-bulk endpoints are skipped. If the interface lists several
            // bulk endpoints in one direction, the last one found is kept.
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    mEndpointIn = endpoint;
                } else {
                    mEndpointOut = endpoint;
                }
            }
            if (mEndpointIn == null || mEndpointOut == null) {
                connection.close();
                return -4;
            }
            mConnection = connection;
        }
        TTYTermios termios = port.termios;
        // The line coding is seven bytes: the baud rate as a little-endian 32-bit value, then stop
        // bits, parity and data bits. For 9600 baud the first four bytes are 0x80 0x25 0x00 0x00,
        // and StopBits.ONE and Parity.NONE both send ordinal 0.
        byte[] lineCoding = {
                (byte) (termios.baudrate & 0xff),
                (byte) ((termios.baudrate >> 8) & 0xff),
                (byte) ((termios.baudrate >> 16) & 0xff),
                (byte) ((termios.baudrate >> 24) & 0xff),
                (byte) termios.stopBits.ordinal(),
                (byte) termios.parity.ordinal(),
                (byte) termios.dataBits
        };
        // A failure here, or at the next transfer, returns after mConnection has been set.
        // pl2303_isOpen then reports true even though the line settings were not applied.
        if (mConnection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, SET_LINE_CODING, 0, 0,
                lineCoding, lineCoding.length, CONTROL_TIMEOUT) < 0) {
            return -5;
        }
        // A wValue of 0x03 sets bit 0 (DTR) and bit 1 (RTS). The request has no data stage, so the
        // buffer is null and the length is 0.
        if (mConnection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, SET_CONTROL_LINE_STATE,
                CONTROL_DTR_RTS, 0, null, 0, CONTROL_TIMEOUT) < 0) {
            return -6;
        }
        return 0;
    }

    public boolean pl2303_isOpen() {
        return mConnection != null;
    }

    /**
     * Returns bulkTransfer's byte count, or a negative value on failure or timeout; Pos turns any
     * negative value into -1004.
     */
    public int pl2303_write(byte[] buffer, int offset, int count, int timeout) {
        return mConnection.bulkTransfer(mEndpointOut, buffer, offset, count, timeout);
    }

    /**
     * Returns at most count bytes. A timeout with no data gives a negative value, which ReadThread
     * counts as a poll that has already waited.
     */
    public int pl2303_read(byte[] buffer, int offset, int count, int timeout) {
        return mConnection.bulkTransfer(mEndpointIn, buffer, offset, count, timeout);
    }
}
