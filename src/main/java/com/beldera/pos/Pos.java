package com.beldera.pos;

import com.beldera.rw.PL2303Driver;
import com.beldera.rw.SerialPort;

import java.io.FileWriter;
import java.io.IOException;

/**
 * The POS board's serial link through its PL2303 adapter. Open it with
 * mSerial.pl2303_open(serialPort, null).
 */
public class Pos {
    public SerialPort serialPort;
    public PL2303Driver mSerial = new PL2303Driver();

    public Pos(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    public boolean POS_IsOpen() {
        return mSerial.pl2303_isOpen();
    }

    /**
     * Returns the bytes written, -1005 when the port is not open, -1004 when the transfer fails.
     */
    public int POS_Write(byte[] buffer, int offset, int count, int timeout) {
        if (!POS_IsOpen()) {
            return -1005;
        }
        int ret = mSerial.pl2303_write(buffer, offset, count, timeout);
        return ret < 0 ? -1004 : ret;
    }

    /**
     * Returns the bytes read, -1005 when the port is not open, -1004 when nothing came in time.
     */
    public int POS_Read(byte[] buffer, int offset, int count, int timeout) {
        if (!POS_IsOpen()) {
            return -1005;
        }
        int ret = mSerial.pl2303_read(buffer, offset, count, timeout);
        return ret < 0 ? -1004 : ret;
    }

    /**
     * Appends data to file; does nothing when file is null.
     */
    public void POS_WriteToFile(String data, String file) {
        if (file == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
