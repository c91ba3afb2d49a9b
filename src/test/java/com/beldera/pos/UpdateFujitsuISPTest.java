/*
 * Runs UpdateFujitsuISP against a simulated adapter and chip instead of real hardware. setUp plugs
 * in the simulated device and opens the port at 9600 baud, 8 data bits, no parity, one stop bit.
 * It registers a receiver that collects debug texts and progress intents, and fills the chip
 * definition map. It then starts the ISP thread and waits for its handler. Each test posts
 * operations, uses await to poll the debug texts for a stage message, and then checks the state of
 * the simulated chip.
 */
package com.beldera.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.beldera.pos.UpdateFujitsuISP.ChipdefConstant;
import com.beldera.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler;
import com.beldera.rw.SerialPort;
import com.beldera.rw.TTYTermios;
import com.beldera.stubs.Pl2303FujitsuMcu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The shadow connection sends every transfer on the opened port to the chip created by plugIn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pl2303FujitsuMcu.ShadowConnection.class)
public class UpdateFujitsuISPTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The receiver fills these lists on the main looper, and await reads them only after idling
     * that looper.
     */
    private final List<String> debug = new ArrayList<>();
    private final List<Intent> progress = new ArrayList<>();
    private final Map<String, Object> chip = new HashMap<>();
    private Pl2303FujitsuMcu mcu;
    private UpdateFujitsuISP isp;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = context.getSystemService(UsbManager.class);
        mcu = Pl2303FujitsuMcu.plugIn(usbManager);
        Pos pos = new Pos(new SerialPort(usbManager, new TTYTermios(9600,
                TTYTermios.FlowControl.NONE, TTYTermios.Parity.NONE, TTYTermios.StopBits.ONE, 8)));
        // A result of 0 means every step of pl2303_open passed, including the line coding, which
        // the chip records.
        assertEquals(0, pos.mSerial.pl2303_open(pos.serialPort, null));

        IntentFilter filter = new IntentFilter(UpdateFujitsuISP.DEBUG);
        filter.addAction(UpdateFujitsuISPHandler.DEBUG);
        filter.addAction(UpdateFujitsuISPHandler.UPDATE_INFO);
        // The receiver sorts three actions into two lists. Progress intents are kept whole with
        // their extras, while both debug actions keep only their text.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (UpdateFujitsuISPHandler.UPDATE_INFO.equals(intent.getAction())) {
                    progress.add(intent);
                } else if (UpdateFujitsuISP.DEBUG.equals(intent.getAction())) {
                    debug.add(intent.getStringExtra(UpdateFujitsuISP.DEBUG_EXTRA));
                } else {
                    debug.add(intent.getStringExtra(UpdateFujitsuISPHandler.DEBUG_EXTRA));
                }
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // Each array holds one value per stage. The download test passes index 1 and expects the
        // chip to finish at 57600, the second BAUD2 entry.
        chip.put(ChipdefConstant.DOWNLOADFILE, new String[] {"loader.bin"});
        chip.put(ChipdefConstant.LOADADDRESS, new String[] {"0x20000000"});
        chip.put(ChipdefConstant.BAUD, new String[] {"9600", "9600"});
        chip.put(ChipdefConstant.BAUD2, new String[] {"115200", "57600"});
        chip.put(ChipdefConstant.STARTADDRESS, new String[] {"0x0000", "0x8000"});
        chip.put(ChipdefConstant.ENDADDRESS, new String[] {"0xFFFF", "0xFFFF"});

        isp = new UpdateFujitsuISP(pos, context);
        isp.start();
        // Blocks until the ISP thread's handler exists, so tests can post requests right away.
        isp.waitForHandlerReady();
    }

    @After
    public void tearDown() {
        isp.quit();
        // The dump file is static, so it is cleared here to keep the dump test from affecting
        // later tests.
        UpdateFujitsuISPHandler.setDumpFile(null);
    }

    /** Idles the main looper until a debug broadcast holds text. */
    private void await(String text) throws InterruptedException {
        // Polls up to 1000 rounds with a 10 ms sleep each, roughly ten seconds, then fails and
        // lists every message seen.
        for (int i = 0; i < 1000; i++) {
            // Broadcasts are delivered on the main looper, so it must be idled before the receiver
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : debug) {
                if (message.contains(text)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        fail("no \"" + text + "\" in " + debug);
    }

    @Test
    public void downloadSendsTheImageAndSwitchesBaudRate() throws Exception {
        // The image holds bytes 0xA0 to 0xC7, so its contents and checksum cannot be confused with
        // zero-filled memory.
        byte[] image = new byte[40];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (0xA0 + i);
        }
        Files.write(tmp.newFile("loader.bin").toPath(), image);
        isp.download(tmp.getRoot().getPath() + "/", chip, 1);
        await("Download Stage End");

        // The chip is expected to receive 0x01 at byte 7 instead of 0xA7; all other bytes must
        // arrive unchanged.
        image[7] = 0x01;
        assertEquals(0x20000000, mcu.imageAddress);
        assertArrayEquals(image, mcu.image);
        assertEquals(57600, mcu.baudrate());
        Intent last = progress.get(progress.size() - 1);
        // The final progress intent must carry index 39 and sum 40, one less than the total for a
        // 40-byte image.
        assertEquals(image.length - 1, last.getIntExtra(UpdateFujitsuISPHandler.UPDATE_INFO_EXTRA_INDEX, -1));
        assertEquals(image.length, last.getIntExtra(UpdateFujitsuISPHandler.UPDATE_INFO_EXTRA_SUM, -1));
    }

    @Test
    public void downloadWithoutImageSendsNothing() throws Exception {
        // No loader.bin exists in the temp folder, so reading the file must fail before any byte
        // reaches the chip.
        isp.download(tmp.getRoot().getPath() + "/", chip, 0);
        await("Error: Exception in read download file");
        assertEquals(0, mcu.bytesReceived);
    }

    @Test
    public void blankCheckPassesOnlyAfterErase() throws Exception {
        // The simulated flash starts as zeros, so the first blank check fails; it passes only
        // after erase fills the flash with 0xFF.
        isp.blank_check(chip);
        await("Blank Check Error");
        assertFalse(debug.toString().contains("The Flash is blank"));
        isp.erase(chip);
        await("Erase Success");
        isp.blank_check(chip);
        await("The Flash is blank");
    }

    @Test
    public void programAndVerifyWritesTheFileAtTheFlashStart() throws Exception {
        File file = tmp.newFile("app.bin");
        // With startAddresses cleared, program_and_verify must take its null case. The later
        // program is expected to land at 0x1000, the new STARTADDRESS.
        ReflectionHelpers.setStaticField(UpdateFujitsuISP.class, "startAddresses", null);
        isp.program_and_verify(file.getPath());
        await("Error: start addresses point to null");
        chip.put(ChipdefConstant.STARTADDRESS, new String[] {"0x1000"});
        isp.erase(chip);
        isp.blank_check(chip);
        await("The Flash is blank");
        byte[] program = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A};
        Files.write(file.toPath(), program);
        isp.program_and_verify(file.getPath());
        await("Program Data Sended");
        assertArrayEquals(program, Arrays.copyOfRange(mcu.flash, 0x1000, 0x1000 + program.length));
        // The programmed bytes are no longer 0xFF, so a blank check over the flash must fail
        // again.
        isp.blank_check(chip);
        await("Blank Check Error");
    }

    @Test
    public void dumpFileHoldsTheTraffic() throws Exception {
        File dump = new File(tmp.getRoot(), "dump.txt");
        // Every transfer is appended as a text line, such as Write(5) followed by the bytes in the
        // hex format of DataUtils.
        UpdateFujitsuISPHandler.setDumpFile(dump.getPath());
        isp.erase(chip);
        await("Erase Success");
        String text = new String(Files.readAllBytes(dump.toPath()));
        // The stub answers command 0x39 with 30 12 34 56 78 31. The 0x38 frame carries end address
        // 0xFFFF little-endian, matching ENDADDRESS, and is answered with 30 31.
        assertTrue(text, text.contains("Write(5): 39 11 22 33 44"));
        assertTrue(text, text.contains("Read(6): 30 12 34 56 78 31"));
        assertTrue(text, text.contains("Write(5): 38 FF FF 00 00"));
        assertTrue(text, text.contains("Read(2): 30 31"));
    }

    @Test
    public void quitEndsTheStages() throws Exception {
        // After quit the thread must end within 2 s, and a request posted after that must never
        // reach the chip.
        isp.quit();
        isp.join(2000);
        assertFalse(isp.isAlive());
        isp.erase(chip);
        // The wait gives any stray transfer time to show up in bytesReceived.
        Thread.sleep(200);
        assertEquals(0, mcu.bytesReceived);
    }
}
