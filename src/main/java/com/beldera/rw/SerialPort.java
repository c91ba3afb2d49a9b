package com.beldera.rw;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * The PL2303 adapter found through the UsbManager, and the line settings it is to be opened
 * with. mUsbDevice stays null when no PL2303 is plugged in.
 */
public class SerialPort {
    public static final int PL2303_VID = 0x067B;
    public static final int PL2303_PID = 0x2303;
    public UsbManager mUsbManager;
    public UsbDevice mUsbDevice;
    public TTYTermios termios;

    public SerialPort(UsbManager usbManager, TTYTermios termios) {
        this.mUsbManager = usbManager;
        this.termios = termios;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == PL2303_VID && device.getProductId() == PL2303_PID) {
                mUsbDevice = device;
            }
        }
    }
}
