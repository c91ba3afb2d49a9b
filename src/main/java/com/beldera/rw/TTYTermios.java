package com.beldera.rw;

/**
 * Line settings of a serial port. The enum order follows the CDC SET_LINE_CODING codes, so
 * ordinal() is the value sent.
 */
public class TTYTermios {
    public enum FlowControl {
        NONE
    }

    public enum Parity {
        NONE
    }

    public enum StopBits {
        ONE
    }

    public int baudrate;
    public FlowControl flowControl;
    public Parity parity;
    public StopBits stopBits;
    public int dataBits;

    public TTYTermios(int baudrate, FlowControl flowControl, Parity parity, StopBits stopBits, int dataBits) {
        this.baudrate = baudrate;
        this.flowControl = flowControl;
        this.parity = parity;
        this.stopBits = stopBits;
        this.dataBits = dataBits;
    }
}
