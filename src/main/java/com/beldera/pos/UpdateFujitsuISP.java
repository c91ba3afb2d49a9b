/*
 * Runs a serial in-system programming session against a target chip's flash through a Pos
 * connection, one stage per message. Public methods on the caller's thread copy settings from a
 * chip feature map into static fields and then post a message. A handler on this thread's looper
 * reads those fields, brackets each stage with the reader thread's startread and pauseread, and
 * calls its command methods in turn. Each command clears the reader, writes a frame with
 * POS_Write, reads a fixed-length reply and checks its bytes; the stage stops at the first
 * failure. Debug text and progress go out as broadcasts, and raw traffic is appended to a dump
 * file.
 */
package com.beldera.pos;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.beldera.rw.TTYTermios;
import com.beldera.utils.DataUtils;

import java.io.FileInputStream;
import java.util.Map;

public class UpdateFujitsuISP extends Thread {
    /**
     * Published by run() once the reader thread is ready; volatile so the spin in
     * waitForHandlerReady and the null checks in the public methods see the write made on this
     * thread.
     */
    private static volatile UpdateFujitsuISPHandler updateFujitsuISPHandler = null;
    private static final int WHAT_DOWNLOAD = 1001;
    private static final int WHAT_ERASE = 1002;
    private static final int WHAT_BLANK_CHECK = 1003;
    private static final int WHAT_PROGRAM_AND_VERIFY = 1004;
    /**
     * Reader shared by every command method; each command clears it before writing so the reply it
     * then reads belongs to that command.
     */
    private static ReadThread readthread;
    public static final String DEBUG = "com.beldera.pos.UpdateFujitsuISP.debug";
    public static final String DEBUG_EXTRA = "com.beldera.pos.UpdateFujitsuISP.debug_extra";
    /**
     * Gates the outer debug broadcasts; setDebug changes it along with the handler's own flag of
     * the same name.
     */
    private static boolean debug = true;
    /**
     * Path passed to POS_WriteToFile for every dump line; set through setDumpFile.
     */
    private static String dumpfile = null;
    private static Context mContext;
    private static Pos mPos;
    private static String downloadfile = null;
    /**
     * Little-endian address placed in bytes 1 to 4 of the download frame; replaced by the
     * LoadAddress entry in download().
     */
    private static int loadaddress = 0x20000000;
    /**
     * Sent little-endian in the erase frame, so the default 0xffff goes out as ff ff 00 00;
     * replaced by the first EndAddress entry in erase().
     */
    private static int endaddress1 = 0xffff;
    /**
     * Set from the Baud column chosen by clkidx in download().
     */
    private static int baudrate = 9600;
    /**
     * Rate the port is reopened at once the chip accepts the baud-rate command; set from the Baud2
     * column in download().
     */
    private static int baudrate2 = 115200;
    /**
     * Parallel to endAddresses: the blank check pairs entries by index, so both arrays need the
     * same length and order.
     */
    private static int[] startAddresses = null;
    private static int[] endAddresses = null;
    /**
     * File whose whole contents are written in one frame during the program stage.
     */
    private static String programfile = null;

    /**
     * Keys into the feature map passed to the public methods; each value is cast to String[], and
     * one index picks the entry used.
     */
    public static class ChipdefConstant {
        public static final String CHIPNAME = "ChipName";
        public static final String DOWNLOADFILE = "DownloadFile";
        public static final String LOADADDRESS = "LoadAddress";
        public static final String STARTADDRESS = "StartAddress";
        public static final String ENDADDRESS = "EndAddress";
        public static final String FLASHSIZE = "FlashSize";
        public static final String CLOCK = "Clock";
        public static final String BAUD = "Baud";
        public static final String BAUD2 = "Baud2";
    }

    /**
     * Command frames sent to the chip. These arrays are static and mutable: several command
     * methods overwrite bytes in place before each send, so a frame holds whatever the last call
     * put there.
     */
    public static class Cmd {
        public static byte[] reset = {0x18};
        public static byte[] download = {0x00, 0x00, 0x00, 0x00, 0x20, 0x00, 0x08, 0x00, 0x00, 0x28};
        public static byte[] baudrate = {0x40, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x40};
        public static byte[] e8 = {(byte) 0xE8};
        public static byte[] erase = {0x38, 0x00, 0x01, (byte) 0xff, (byte) 0xff};
        public static byte[] cr_data_read = {0x39, 0x11, 0x22, 0x33, 0x44};
        public static byte[] cr_data_set = {0x3A, (byte) 0xff, (byte) 0xff, 0x00, 0x00};
        public static byte[] blank_check = {0x48, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        public static byte[] program = {0x08, 0x00, 0x00, 0x00, 0x00};
    }

    /**
     * Runs on this thread's looper, so stages run one at a time and in the order their messages
     * were posted. Its DEBUG, DEBUG_EXTRA and debug members shadow the outer ones, so its log
     * broadcasts use a different action from the outer class's.
     */
    public static class UpdateFujitsuISPHandler extends Handler {
        public static final String DEBUG = "com.beldera.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.debug";
        public static final String DEBUG_EXTRA = "com.beldera.UpdateFujitsuISP.UpdateFujitsuISPHandler.debug_extra";
        private static boolean debug = true;
        public static final String UPDATE_INFO = "com.beldera.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.update_info";
        public static final String UPDATE_INFO_EXTRA_INDEX = "com.beldera.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.update_info_extra_index";
        public static final String UPDATE_INFO_EXTRA_SUM = "com.beldera.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.update_info_extra_sum";
        public static final String UPDATE_INFO_EXTRA_ARG1 = "com.beldera.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.update_info_extra_arg1";
        public static final String UPDATE_INFO_EXTRA_ARG2 = "com.beldera.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.update_info_extra_arg2";
        /**
         * Milliseconds allowed for short writes and single-byte replies; longtimeout is used for
         * replies that follow erase, blank check and program, and for the program data write.
         */
        int timeout = 2000;
        int longtimeout = 5000;
        /**
         * Filled by the download stage and streamed by Cmd_Download; binflen is its length and is
         * also written into the download frame.
         */
        byte[] downloadfiledata = null;
        int binflen = 0;

        @Override
        public void handleMessage(Message msg) {
            // No stage runs before run() has built the reader. Each break below leaves only the
            // switch, so pauseread still runs after a failed stage.
            if (readthread != null) {
                readthread.startread();
                switch (msg.what) {
                    case WHAT_DOWNLOAD:
                        debug("Stage: " + "Download" + "\n");
                        if (downloadfile == null) {
                            debug("Error: download file point to null" + "\n");
                            break;
                        }
                        try {
                            FileInputStream fis = new FileInputStream(downloadfile);
                            binflen = fis.available();
                            downloadfiledata = new byte[binflen];
                            fis.read(downloadfiledata, 0, binflen);
                            fis.close();
                            debug("Read download file success" + "\n");
                            // The file's eighth byte is set to 0x01 after loading and before
                            // sending. A file shorter than eight bytes throws here, and the catch
                            // reports it as a read error.
                            downloadfiledata[7] = (byte) 0x01;
                        } catch (Exception e) {
                            debug("Error: Exception in read download file" + "\n");
                            break;
                        }
                        // The download stage goes: reset, send the file, reset again, switch to
                        // baudrate2, then up to three E8 attempts. Any failure ends the stage, and
                        // the reason is already in the debug broadcast.
                        if (Cmd_Reset() == false) {
                            break;
                        }
                        if (Cmd_Download() == false) {
                            break;
                        }
                        if (Cmd_Reset() == false) {
                            break;
                        }
                        if (Cmd_Baudrate2() == false) {
                            break;
                        }
                        // Declared in this case but also used by the erase case; Java switch cases
                        // share one scope, so the erase case has to assign fresh values because
                        // this initializer does not run when control jumps there.
                        byte maxretry = 3;
                        byte retry = 0;
                        for (retry = 0; retry < maxretry; retry++) {
                            if (Cmd_E8() == true) {
                                break;
                            }
                        }
                        // retry reaches maxretry only when all three attempts failed. A success on
                        // the first try leaves retry at 0 and the stage goes on.
                        if (retry == maxretry) {
                            break;
                        }
                        debug("Download Stage End" + "\n");
                        break;
                    case WHAT_ERASE:
                        // Erase needs a successful CR data read first, with up to three tries,
                        // before the chip erase command is sent.
                        maxretry = 3;
                        retry = 0;
                        for (retry = 0; retry < maxretry; retry++) {
                            if (Cmd_CR_Data_Read() == true) {
                                break;
                            }
                        }
                        if (retry == maxretry) {
                            break;
                        }
                        if (Cmd_Chip_Erase() == false) {
                            break;
                        }
                        break;
                    case WHAT_BLANK_CHECK:
                        // Each range is checked with its end address plus one, so an end of
                        // 0x1ffff is sent as 0x20000. If every range passes, i equals the array
                        // length and the flash is reported blank.
                        int i = 0;
                        for (i = 0; i < startAddresses.length; i++) {
                            if (Cmd_Blank_Check(startAddresses[i], endAddresses[i] + 1) == false) {
                                break;
                            }
                        }
                        if (i == startAddresses.length) {
                            debug("The Flash is blank");
                        }
                        break;
                    case WHAT_PROGRAM_AND_VERIFY:
                        debug("Stage: " + "Program And Verify" + "\n");
                        if (programfile == null) {
                            debug("Error: program file point to null" + "\n");
                            break;
                        }
                        // Only the first start address is used for programming. The file goes to
                        // the chip as one block from that address.
                        if (startAddresses == null) {
                            debug("Error: start addresses point to null" + "\n");
                            break;
                        }
                        byte[] programfiledata;
                        try {
                            FileInputStream fis = new FileInputStream(programfile);
                            programfiledata = new byte[fis.available()];
                            fis.read(programfiledata, 0, programfiledata.length);
                            fis.close();
                        } catch (Exception e) {
                            debug("Error: Exception in read program file" + "\n");
                            break;
                        }
                        Cmd_Program(startAddresses[0], programfiledata);
                        break;
                    default:
                        break;
                }
                readthread.pauseread();
            }
        }

        /**
         * Sends the one-byte reset and expects exactly one reply byte equal to 0x11; any other
         * byte, or no byte within the timeout, returns false.
         */
        private boolean Cmd_Reset() {
            byte[] readbuf = new byte[128];
            int ret = 0;
            readthread.clear();
            ret = mPos.POS_Write(Cmd.reset, 0, Cmd.reset.length, timeout);
            if (ret != 1) {
                debug("Error: Write Reset Command Error - ret=" + ret + "\n");
                return false;
            } else {
                dump("\r\nWrite(" + ret + "): " + DataUtils.bytesToStr(Cmd.reset));
            }
            ret = readthread.read(readbuf, 0, 1, timeout);
            if (ret != 1) {
                debug("Error: Reset Rec Transfer Failed - ret=" + ret + "\n");
                return false;
            } else if (readbuf[0] == 0x11) {
                debug("Reset" + "\n");
                dump("\r\n Read(" + ret + "): " + DataUtils.bytesToStr(DataUtils.getSubBytes(readbuf, 0, ret)));
            } else {
                debug("Error: Reset fault" + "\n");
                return false;
            }
            return true;
        }

        /**
         * Builds the ten-byte download header in place: byte 0 zero, bytes 1 to 4 loadaddress
         * little-endian, bytes 5 to 8 binflen little-endian, byte 9 the wrapping byte sum.
         * Example: address 0x20000000 and length 0x1234 give 00 00 00 00 20 34 12 00 00, so the
         * sum is 0x20+0x34+0x12 = 0x66. The chip must answer 0x01 before the file is streamed.
         */
        private boolean Cmd_Download() {
            byte[] readbuf = new byte[128];
            int ret = 0;
            int i = 0;
            Cmd.download[0] = 0;
            Cmd.download[1] = (byte) (loadaddress & 0xff);
            Cmd.download[2] = (byte) ((loadaddress >> 8) & 0xff);
            Cmd.download[3] = (byte) ((loadaddress >> 16) & 0xff);
            Cmd.download[4] = (byte) ((loadaddress >> 24) & 0xff);
            Cmd.download[5] = (byte) (binflen & 0xff);
            Cmd.download[6] = (byte) ((binflen >> 8) & 0xff);
            Cmd.download[7] = (byte) ((binflen >> 16) & 0xff);
            Cmd.download[8] = (byte) ((binflen >> 24) & 0xff);
            Cmd.download[9] = 0;
            // last byte is the checksum of bytes 0..8
            for (i = 0; i <= 8; i++) {
                // Byte arithmetic wraps modulo 256, which gives the one-byte checksum the frame
                // carries.
                Cmd.download[9] += Cmd.download[i];
            }
            readthread.clear();
            ret = mPos.POS_Write(Cmd.download, 0, Cmd.download.length, timeout);
            if (ret != Cmd.download.length) {
                debug("Error: Write Download Command Failed - ret=" + ret + "\n");
                return false;
            } else {
                dump("\r\nWrite(" + ret + "): " + DataUtils.bytesToStr(Cmd.download));
            }
            ret = readthread.read(readbuf, 0, 1, timeout);
            // The reply byte picks the outcome: 0x01 starts the transfer, 0x02 and 0x04 are
            // reported as sum and command errors, and anything else fails too.
            if (readbuf[0] == 0x01) {
                debug("Starting Download" + "\n");
                dump("\r\n Read(" + ret + "): " + DataUtils.bytesToStr(DataUtils.getSubBytes(readbuf, 0, ret)));
            } else if (readbuf[0] == 0x02) {
                debug("Error: Sum Error" + "\n");
                return false;
            } else if (readbuf[0] == 0x04) {
                debug("Error: Command Error" + "\n");
                return false;
            } else {
                debug("Error: Unknow Error" + "\n");
                return false;
            }
            // readbuf[0] accumulates the checksum of the file data
            readbuf[0] = 0x00;
            // Streams one byte per write so each byte can be reported; the running sum is kept in
            // readbuf[0], which is later sent as the trailing checksum.
            for (i = 0; i < downloadfiledata.length; i++) {
                readbuf[0] += downloadfiledata[i];
                ret = mPos.POS_Write(downloadfiledata, i, 1, timeout);
                if (ret != 1) {
                    debug("Error: Write Download File Failed - ret=" + ret + "\n");
                    break;
                } else {
                    // Progress index is the zero-based position of the byte just written, with sum
                    // as the total length.
                    updateInfo(i, downloadfiledata.length, "", "");
                    dump("\r\nWrite(" + ret + "): " + DataUtils.bytesToStr(DataUtils.getSubBytes(downloadfiledata, i, ret)));
                }
            }
            if (i != downloadfiledata.length) {
                // Integer.MIN_VALUE as the index tells progress listeners the transfer stopped
                // early.
                updateInfo(Integer.MIN_VALUE, downloadfiledata.length, "", "");
                return false;
            }
            // Clears anything received during the byte stream so the next read sees only the reply
            // to the checksum byte.
            readthread.clear();
            ret = mPos.POS_Write(readbuf, 0, 1, timeout);
            if (ret != 1) {
                debug("Error: Write Download File Sum Failed - ret=" + ret + "\n");
                return false;
            } else {
                dump("\r\nWrite(" + ret + "): " + DataUtils.bytesToStr(DataUtils.getSubBytes(readbuf, 0, 1)));
            }
            // After the checksum a reply of 0x01 means the chip accepted the file; 0x02 is
            // reported as a sum mismatch.
            ret = readthread.read(readbuf, 0, 1, timeout);
            if (ret != 1) {
                debug("Download Transfer Error - ret=" + ret + "\n");
                return false;
            } else if (readbuf[0] == 0x01) {
                debug("Download Success" + "\n");
                dump("\r\n Read(" + ret + "): " + DataUtils.bytesToStr(DataUtils.getSubBytes(readbuf, 0, ret)));
            } else if (readbuf[0] == 0x02) {
                debug("Error: Sum Error" + "\n");
                return false;
            } else {
                debug("Unknow Download Error - ret=" + ret + "\n");
                return false;
            }
            return true;
        }

        /**
         * Only after the chip replies 0x31 is the local port reopened at baudrate2, so both ends
         * change rate together; on any failure the port stays at its old settings.
         */
        private boolean Cmd_Baudrate2() {
            byte[] readbuf = new byte[128];
            int ret = 0;
            readthread.clear();
            ret = mPos.POS_Write(Cmd.baudrate, 0, Cmd.baudrate.length, timeout);
            if (ret != Cmd.baudrate.length) {
                debug("Error: Write Baudrate Command Error - ret=" + ret + "\n");
                return false;
            } else {
                dump("\r\nWrite(" + ret + "): " + DataUtils.bytesToStr(Cmd.baudrate));
            }
            ret = readthread.read(readbuf, 0, 1, timeout);
            if (ret != 1) {
                debug("Baudrate Transfer Error - ret=" + ret + "\n");
                return false;
            } else if (readbuf[0] == 0x31) {
                dump("\r\n Read(" + ret + "): " + DataUtils.bytesToStr(DataUtils.getSubBytes(readbuf, 0, ret)));
            } else {
                debug("Error: Baudrate Command Error - rec=" + Integer.toHexString(readbuf[0] & 0xff) + "\n");
                return false;
            }
            open(baudrate2, TTYTermios.Parity.NONE);
            dump("\r\n baudrate2");
            return true;
        }

        /**
         * Expects the single reply byte 0x31; handleMessage calls it up to three times after the
         * baud-rate switch.
         */
        private boolean Cmd_E8() {
            byte[] readbuf = new byte[128];
            int ret = 0;
            readthread.clear();
            ret = mPos.POS_Write(Cmd.e8, 0, Cmd.e8.length, timeout);
            if (ret != Cmd.e8.length) {
                debug("Error: Write E8 Command Error - ret=" + ret + "\n");
                return false;
            } else {
                dump("\r\nWrite(" + ret + "): " + DataUtils.bytesToStr(Cmd.e8));
            }
            ret = readthread.read(readbuf, 0, 1, timeout);
            if (ret != 1) {
                debug("E8 Transfer Error - ret=" + ret + "\n");
                return false;
            } else if (readbuf[0] == 0x31) {
                dump("\r\n Read(" + ret + "): " + DataUtils.bytesToStr(DataUtils.getSubBytes(readbuf, 0, ret)));
            } else {
                debug("Error: E8 Command Error - rec=" + Integer.toHexString(readbuf[0] & 0xff) + "\n");
                return false;
            }
            return true;
        }

        /**
         * Uses longtimeout and expects a six-byte reply. The first byte must be 0x30, and the last
         * byte tells success (0x31) from a reported error (0x34).
         */
        private boolean Cmd_CR_Data_Read() {
            byte[] readbuf = new byte[128];
            int ret = 0;
            readthread.clear();
            ret = mPos.POS_Write(Cmd.cr_data_read, 0, Cmd.cr_data_read.length, timeout);
            if (ret != Cmd.cr_data_read.length) {
                debug("Error: Write CR Data Read Command Error - ret=" + ret + "\n");
                return false;
            } else {
                dumpWrite(ret, Cmd.cr_data_read);
            }
            ret = readthread.read(readbuf, 0, 6, longtimeout);
            if (ret != 6) {
                debug("Cr Data Read Transfer Error - ret=" + ret + "\n");
                return false;
            } else if ((readbuf[0] == 0x30) && (readbuf[5] == 0x31)) {
                debug("Cr Data Read Success" + "\n");
                dumpRead(ret, readbuf);
            } else if ((readbuf[0] == 0x30) && (readbuf[5] == 0x34)) {
                debug("Cr Data Read Error" + "\n");
                return false;
            } else {
                debug("Unknow Cr Data Read Error - ret=" + ret + "\n");
                return false;
            }
            return true;
        }

        /**
         * Fills bytes 1 to 4 of the erase frame with endaddress1 little-endian, then waits up to
         * longtimeout for a two-byte reply: 30 31 is success and 30 34 an error.
         */
        private boolean Cmd_Chip_Erase() {
            byte[] readbuf = new byte[128];
            int ret = 0;
            Cmd.erase[1] = (byte) (endaddress1 & 0xff);
            Cmd.erase[2] = (byte) ((endaddress1 >> 8) & 0xff);
            Cmd.erase[3] = (byte) ((endaddress1 >> 16) & 0xff);
            Cmd.erase[4] = (byte) ((endaddress1 >> 24) & 0xff);
            readthread.clear();
            ret = mPos.POS_Write(Cmd.erase, 0, Cmd.erase.length, timeout);
            if (ret != Cmd.erase.length) {
                debug("Error: Write Erase Command Error - ret=" + ret + "\n");
                return false;
            } else {
                dumpWrite(ret, Cmd.erase);
            }
            ret = readthread.read(readbuf, 0, 2, longtimeout);
            if (ret != 2) {
                debug("Erase Transfer Error - ret=" + ret + "\n");
                return false;
            } else if ((readbuf[0] == 0x30) && (readbuf[1] == 0x31)) {
                debug("Erase Success" + "\n");
                dumpRead(ret, readbuf);
            } else if ((readbuf[0] == 0x30) && (readbuf[1] == 0x34)) {
                debug("Erase Error" + "\n");
                return false;
            } else {
                debug("Unknow Erase Error - ret=" + ret + "\n");
                return false;
            }
            return true;
        }

        /**
         * Sends the fixed CR data set frame and expects a two-byte reply: 30 31 for success, 30 32
         * for a reported error.
         */
        private boolean Cmd_CR_Data_Set() {
            byte[] readbuf = new byte[128];
            int ret = 0;
            readthread.clear();
            ret = mPos.POS_Write(Cmd.cr_data_set, 0, Cmd.cr_data_set.length, timeout);
            if (ret != Cmd.cr_data_set.length) {
                debug("Error: Write CR Data Set Command Error - ret=" + ret + "\n");
                return false;
            } else {
                dumpWrite(ret, Cmd.cr_data_set);
            }
            ret = readthread.read(readbuf, 0, 2, longtimeout);
            if (ret != 2) {
                debug("Cr Data Set Transfer Error - ret=" + ret + "\n");
                return false;
            } else if ((readbuf[0] == 0x30) && (readbuf[1] == 0x31)) {
                debug("Cr Data Set Success" + "\n");
                dumpRead(ret, readbuf);
            } else if ((readbuf[0] == 0x30) && (readbuf[1] == 0x32)) {
                debug("Cr Data Set Error" + "\n");
                return false;
            } else {
                debug("Unknow Cr Data Set Error - ret=" + ret + " " + Integer.toHexString(readbuf[0] & 0xff) + " " + Integer.toHexString(readbuf[1] & 0xff) + "\n");
                return false;
            }
            return true;
        }

        /**
         * Frame layout: byte 0 the command, bytes 1 to 4 startAddress and bytes 5 to 8 endAddress,
         * both little-endian. Example: start 0x10000 and end 0x20000 go out as 00 00 01 00 and 00
         * 00 02 00. A reply of 30 31 means that range is blank.
         */
        private boolean Cmd_Blank_Check(int startAddress, int endAddress) {
            byte[] readbuf = new byte[128];
            int ret = 0;
            Cmd.blank_check[0] = 0x48;
            Cmd.blank_check[1] = (byte) (startAddress & 0xff);
            Cmd.blank_check[2] = (byte) ((startAddress >> 8) & 0xff);
            Cmd.blank_check[3] = (byte) ((startAddress >> 16) & 0xff);
            Cmd.blank_check[4] = (byte) ((startAddress >> 24) & 0xff);
            Cmd.blank_check[5] = (byte) (endAddress & 0xff);
            Cmd.blank_check[6] = (byte) ((endAddress >> 8) & 0xff);
            Cmd.blank_check[7] = (byte) ((endAddress >> 16) & 0xff);
            Cmd.blank_check[8] = (byte) ((endAddress >> 24) & 0xff);
            readthread.clear();
            ret = mPos.POS_Write(Cmd.blank_check, 0, Cmd.blank_check.length, timeout);
            if (ret != Cmd.blank_check.length) {
                debug("Error: Write Blank Check Command Error - ret=" + ret + "\n");
                return false;
            } else {
                dumpWrite(ret, Cmd.blank_check);
            }
            ret = readthread.read(readbuf, 0, 2, longtimeout);
            if (ret != 2) {
                debug("Blank Check Cmd Transfer Error - ret=" + ret + "\n");
                return false;
            } else if ((readbuf[0] == 0x30) && (readbuf[1] == 0x31)) {
                debug("Blank Check Success" + "\n");
                dumpRead(ret, readbuf);
            } else if ((readbuf[0] == 0x30) && (readbuf[1] == 0x34)) {
                debug("Blank Check Error" + "\n");
                return false;
            } else {
                debug("Unknow Blank Check Error - ret=" + ret + " " + Integer.toHexString(readbuf[0] & 0xff) + " " + Integer.toHexString(readbuf[1] & 0xff) + "\n");
                return false;
            }
            return true;
        }

        /**
         * Two phases: a five-byte frame with the start address little-endian, which must be
         * answered 30 31, then the whole data block in a single write with longtimeout. The
         * block's reply is read as success (30 31), write error (30 34) or CRC error (30 35).
         */
        private boolean Cmd_Program(int startAddress, byte[] data) {
            byte[] readbuf = new byte[128];
            int ret = 0;
            Cmd.program[0] = 0x08;
            Cmd.program[1] = (byte) (startAddress & 0xff);
            Cmd.program[2] = (byte) ((startAddress >> 8) & 0xff);
            Cmd.program[3] = (byte) ((startAddress >> 16) & 0xff);
            Cmd.program[4] = (byte) ((startAddress >> 24) & 0xff);
            readthread.clear();
            ret = mPos.POS_Write(Cmd.program, 0, Cmd.program.length, timeout);
            if (ret != Cmd.program.length) {
                debug("Error: Write Program Command Error - ret=" + ret + "\n");
                return false;
            } else {
                dumpWrite(ret, Cmd.program);
            }
            ret = readthread.read(readbuf, 0, 2, longtimeout);
            if (ret != 2) {
                debug("Program Cmd Transfer Error - ret=" + ret + "\n");
                return false;
            } else if ((readbuf[0] == 0x30) && (readbuf[1] == 0x31)) {
                debug("Ready" + "\n");
                dumpRead(ret, readbuf);
            } else {
                debug("Unknow Program Cmd Error - ret=" + ret + " " + Integer.toHexString(readbuf[0] & 0xff) + " " + Integer.toHexString(readbuf[1] & 0xff) + "\n");
                return false;
            }
            readthread.clear();
            ret = mPos.POS_Write(data, 0, data.length, longtimeout);
            if (ret != data.length) {
                debug("Error: Write Program Data Error - ret=" + ret + "\n");
                return false;
            } else {
                dumpWrite(ret, data);
            }
            ret = readthread.read(readbuf, 0, 2, longtimeout);
            if (ret != 2) {
                debug("Program Data Transfer Error - ret=" + ret + "\n");
                return false;
            } else if ((readbuf[0] == 0x30) && (readbuf[1] == 0x31)) {
                debug("Program Data Sended" + "\n");
            } else if ((readbuf[0] == 0x30) && (readbuf[1] == 0x34)) {
                debug("Program Data Write Error" + "\n");
                return false;
            } else if ((readbuf[0] == 0x30) && (readbuf[1] == 0x35)) {
                debug("Program Data CRC Error" + "\n");
                return false;
            } else {
                debug("Unknow Program Data Transfer Error - ret=" + ret + " " + Integer.toHexString(readbuf[0] & 0xff) + " " + Integer.toHexString(readbuf[1] & 0xff) + "\n");
                return false;
            }
            dumpRead(ret, readbuf);
            return true;
        }

        /**
         * Replaces the port's termios with 8 data bits, one stop bit and no flow control, then
         * reopens it through pl2303_open with the old settings passed along. A return of 0 is
         * logged as success; in either case the new termios stays assigned.
         */
        private void open(int baudrate, TTYTermios.Parity parity) {
            if (mPos != null) {
                TTYTermios oldtermios = mPos.serialPort.termios;
                mPos.serialPort.termios = new TTYTermios(
                        baudrate,
                        TTYTermios.FlowControl.NONE,
                        parity,
                        TTYTermios.StopBits.ONE,
                        8
                );
                int ret = mPos.mSerial.pl2303_open(mPos.serialPort, oldtermios);
                if (ret == 0) {
                    debug(System.currentTimeMillis() + ": " + "打开成功" + "(" + mPos.serialPort.termios.baudrate + " " + mPos.serialPort.termios.parity + ")" + "\n");
                } else {
                    debug(System.currentTimeMillis() + ": " + "打开失败" + "(" + ret + ")" + "\n");
                }
            }
        }

        /**
         * Static, so it sets the single dump path shared by every handler instance.
         */
        public static void setDumpFile(String file) {
            dumpfile = file;
        }

        /**
         * Does nothing until a Pos is set; every dump line goes through here.
         */
        private void dump(String data) {
            if (mPos != null) mPos.POS_WriteToFile(data, dumpfile);
        }

        private void dumpWrite(int length, byte[] data) {
            dump("\r\nWrite(" + length + "): " + DataUtils.bytesToStr(data));
        }

        private void dumpRead(int length, byte[] data) {
            dump("\r\n Read(" + length + "): " + DataUtils.bytesToStr(DataUtils.getSubBytes(data, 0, length)));
        }

        /**
         * Sets both the outer flag and this class's own flag, because each debug method reads only
         * the flag in its own class.
         */
        public void setDebug(boolean en) {
            UpdateFujitsuISP.debug = en;
            debug = en;
        }

        /**
         * Sent under the handler's DEBUG action, not the outer class's, because the constants
         * shadow the outer ones.
         */
        private void debug(String msg) {
            if (debug && mContext != null) {
                Intent intent = new Intent(DEBUG);
                intent.putExtra(DEBUG_EXTRA, msg);
                mContext.sendBroadcast(intent);
            }
        }

        /**
         * Broadcasts only index and sum; a listener can find the fraction done as (index + 1) /
         * sum and treat Integer.MIN_VALUE as failure.
         */
        private void updateInfo(int index, int sum, String arg1, String arg2) {
            if (mContext != null) {
                Intent intent = new Intent(UPDATE_INFO);
                intent.putExtra(UPDATE_INFO_EXTRA_INDEX, index);
                intent.putExtra(UPDATE_INFO_EXTRA_SUM, sum);
                mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * Stores the context and Pos in static fields that the handler reads, so a later instance
     * replaces the values seen by a running handler.
     */
    public UpdateFujitsuISP(Pos mPos, Context context) {
        super();
        UpdateFujitsuISP.mContext = context;
        UpdateFujitsuISP.mPos = mPos;
    }

    /**
     * Spins until run() on the started thread has published the handler. Until then the public
     * stage methods return without doing anything, so callers call this after start().
     */
    public void waitForHandlerReady() {
        while (updateFujitsuISPHandler == null) ;
    }

    /**
     * Reads the download file name, load address and both baud columns from the feature map. dir
     * is joined to the name by plain concatenation, so it needs its own trailing separator. clkidx
     * picks the entry in Baud and Baud2, and Integer.decode accepts forms such as 0x20000000 but
     * throws for values above Integer.MAX_VALUE.
     */
    public void download(String dir, Map<String, Object> feature, int clkidx) {
        if (updateFujitsuISPHandler == null || mPos == null) return;
        String[] value = (String[]) feature.get(ChipdefConstant.DOWNLOADFILE);
        downloadfile = dir + value[0];
        debug("Download File: " + downloadfile + "\n");
        value = (String[]) feature.get(ChipdefConstant.LOADADDRESS);
        loadaddress = Integer.decode(value[0]);
        debug("Load Address: " + Integer.toHexString(loadaddress) + "\n");
        value = (String[]) feature.get(ChipdefConstant.BAUD);
        baudrate = Integer.parseInt(value[clkidx]);
        value = (String[]) feature.get(ChipdefConstant.BAUD2);
        baudrate2 = Integer.parseInt(value[clkidx]);
        debug("Baudrate: " + baudrate + ", Baudrate2: " + baudrate2 + "\n");
        // Settings are stored even when the port is closed; the stage message is posted only when
        // it is open.
        if (mPos != null && mPos.POS_IsOpen()) {
            Message msg = updateFujitsuISPHandler.obtainMessage();
            msg.what = WHAT_DOWNLOAD;
            updateFujitsuISPHandler.sendMessage(msg);
        }
    }

    /**
     * Only the first EndAddress entry is used as the erase address.
     */
    public void erase(Map<String, Object> feature) {
        if (updateFujitsuISPHandler == null || mPos == null) return;
        String[] value = (String[]) feature.get(ChipdefConstant.ENDADDRESS);
        endaddress1 = Integer.decode(value[0]);
        debug("Erase Address: " + Integer.toHexString(endaddress1) + "\n");
        if (mPos != null && mPos.POS_IsOpen()) {
            Message msg = updateFujitsuISPHandler.obtainMessage();
            msg.what = WHAT_ERASE;
            updateFujitsuISPHandler.sendMessage(msg);
        }
    }

    /**
     * Decodes every StartAddress and EndAddress entry into the shared arrays. The handler loops
     * over the start array's length and indexes the end array with the same position.
     */
    public void blank_check(Map<String, Object> feature) {
        if (updateFujitsuISPHandler == null || mPos == null) return;
        String[] value = (String[]) feature.get(ChipdefConstant.STARTADDRESS);
        startAddresses = new int[value.length];
        int i = 0;
        for (i = 0; i < value.length; i++) {
            startAddresses[i] = Integer.decode(value[i]);
        }
        value = (String[]) feature.get(ChipdefConstant.ENDADDRESS);
        endAddresses = new int[value.length];
        for (i = 0; i < value.length; i++) {
            endAddresses[i] = Integer.decode(value[i]);
        }
        if (mPos != null && mPos.POS_IsOpen()) {
            Message msg = updateFujitsuISPHandler.obtainMessage();
            msg.what = WHAT_BLANK_CHECK;
            updateFujitsuISPHandler.sendMessage(msg);
        }
    }

    /**
     * Stores the path in the static field the program stage reads; that stage also needs start
     * addresses set earlier by blank_check.
     */
    public void program_and_verify(String programfile) {
        if (updateFujitsuISPHandler == null || mPos == null) return;
        UpdateFujitsuISP.programfile = programfile;
        if (mPos != null && mPos.POS_IsOpen()) {
            Message msg = updateFujitsuISPHandler.obtainMessage();
            msg.what = WHAT_PROGRAM_AND_VERIFY;
            updateFujitsuISPHandler.sendMessage(msg);
        }
    }

    /**
     * Prepares a looper on this thread so the handler built below is bound to it. The reader is
     * started and waited on before the handler is published, so callers who wait for the handler
     * also find readthread set.
     */
    @Override
    public void run() {
        Looper.prepare();
        readthread = new ReadThread(mPos);
        readthread.start();
        readthread.waitforloopready();
        updateFujitsuISPHandler = new UpdateFujitsuISPHandler();
        Looper.loop();
    }

    /**
     * Stops this thread's looper and clears the handler so later stage calls return early, then
     * stops the reader thread.
     */
    public void quit() {
        if (updateFujitsuISPHandler != null) {
            updateFujitsuISPHandler.getLooper().quit();
            updateFujitsuISPHandler = null;
        }
        if (readthread != null) {
            readthread.quit();
        }
    }

    /**
     * Sent under the outer DEBUG action, which differs from the handler's, so a listener must
     * register for both to see all log text.
     */
    private void debug(String msg) {
        if (debug && mContext != null) {
            Intent intent = new Intent(DEBUG);
            intent.putExtra(DEBUG_EXTRA, msg);
            mContext.sendBroadcast(intent);
        }
    }
}
