package com.beldera.pos;

import java.io.ByteArrayOutputStream;

/**
 * Reads from the Pos into its own buffer while resumed. read() takes from that buffer, so a
 * reply that arrives before the caller asks for it is not lost.
 */
public class ReadThread extends Thread {
    private static final int POLL_TIMEOUT = 20;
    private final Pos mPos;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean loopready = false;
    private volatile boolean reading = false;
    private volatile boolean running = true;

    public ReadThread(Pos pos) {
        this.mPos = pos;
    }

    @Override
    public void run() {
        byte[] readbuf = new byte[64];
        loopready = true;
        while (running) {
            int ret = reading ? mPos.POS_Read(readbuf, 0, readbuf.length, POLL_TIMEOUT) : 0;
            if (ret > 0) {
                synchronized (this) {
                    received.write(readbuf, 0, ret);
                    notifyAll();
                }
            } else if (ret != -1004) {
                // paused or not open: nothing waited inside POS_Read
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public void waitforloopready() {
        while (!loopready) {
            Thread.yield();
        }
    }

    public void startread() {
        reading = true;
    }

    public void pauseread() {
        reading = false;
    }

    public synchronized void clear() {
        received.reset();
    }

    /**
     * Waits up to timeout ms for count bytes and returns how many it gave.
     */
    public synchronized int read(byte[] buffer, int offset, int count, int timeout) {
        long deadline = System.currentTimeMillis() + timeout;
        long left = timeout;
        while (received.size() < count && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
            left = deadline - System.currentTimeMillis();
        }
        byte[] data = received.toByteArray();
        int ret = Math.min(count, data.length);
        System.arraycopy(data, 0, buffer, offset, ret);
        received.reset();
        received.write(data, ret, data.length - ret);
        return ret;
    }

    public void quit() {
        running = false;
    }
}
