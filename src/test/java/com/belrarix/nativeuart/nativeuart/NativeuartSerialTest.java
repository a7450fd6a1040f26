/*
 * Checks Nativeuart's serial path end to end without hardware. Ports are named pipes made by
 * mkfifo: Uart opens each one read-write, so the same descriptor writes into the pipe and its
 * reader gets those bytes back. Tests call Nativeuart.Connect, stop the poller thread that would
 * otherwise reopen the found ports, open pipes through mSerialConn.Connect, and then read the
 * frames and status texts that reach Unity through UnityHost.
 */
package com.belrarix.nativeuart.nativeuart;

import static com.belrarix.nativeuart.UnityHost.await;
import static com.belrarix.nativeuart.UnityHost.settle;
import static com.belrarix.nativeuart.UnityHost.suLines;
import static com.belrarix.nativeuart.UnityHost.suLogMark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrarix.nativeuart.android.usbserial.driver.UsbSerialRuntimeException;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serial jobs through Nativeuart as Unity calls it. A FIFO stands for a serial adapter with a
 * loopback plug: what is sent comes back to the port's reader.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeuartSerialTest {

    private static final String UNITY = "NativeInternaluart";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // setUp doesn't connect; each test calls Connect itself.
        Nativeuart.stopWhile = false;
    }

    @After
    public void tearDown() throws InterruptedException {
        // The poller is stopped before disconnecting, and the connector check skips the disconnect
        // where AppQuit has already cleared it.
        stopPoller();
        if (Nativeuart.mSerialConn != null) {
            Nativeuart.NativeuartDisconnect();
        }
    }

    private static void stopPoller() throws InterruptedException {
        Nativeuart.StopCheckSerial(true);
        // The null check covers a run in which no poller thread was ever created.
        if (Nativeuart.serialCount != null) {
            Nativeuart.serialCount.join();
        }
    }

    private String loopback(String name) throws Exception {
        File fifo = new File(tmp.getRoot(), name);
        // mkfifo must exit with 0; the pipe lives in the temporary folder and is removed with it.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        return fifo.getPath();
    }

    /** Connects as Unity does, stops the poller and opens a loopback port by hand. */
    private void connectLoopback() throws Exception {
        Nativeuart.Connect();
        stopPoller();
        Nativeuart.mSerialConn.Connect(loopback("ttyLoop"));
        // Opening the pipe must post exactly one 'true' to MsgDeviceConnect.
        assertEquals(Arrays.asList("true"), await(UNITY, "MsgDeviceConnect", 1));
    }

    private static int portCountAfterPolls(int expected) throws InterruptedException {
        // Checks the port list every 100 ms for at most 50 rounds, about 5 s, and returns whatever
        // size was reached so that the assert shows the real count.
        for (int i = 0; i < 50 && Nativeuart.mSerialConn.serialInfoList.size() != expected; i++) {
            Thread.sleep(100);
        }
        return Nativeuart.mSerialConn.serialInfoList.size();
    }

    @Test
    public void foundSerialPortKeepsSortedTtyUsbAndAcmDevices() {
        List<String> all = Arrays.asList(new UartFinder().getAllDevicesPath());
        // Finding /dev/null shows that /dev was listed, since an unreadable /dev gives an empty
        // array.
        assertTrue(all.contains("/dev/null"));

        List<String> serial = new ArrayList<String>();
        for (String path : all) {
            if (path.startsWith("/dev/ttyUSB") || path.startsWith("/dev/ttyACM")) {
                serial.add(path);
            }
        }
        // The expected list keeps only ttyUSB and ttyACM paths, in sorted order; on a host with no
        // adapters both sides are empty.
        serial.sort(null);
        assertEquals(serial, Arrays.asList(Nativeuart.FoundSerialPort()));
    }

    @Test
    public void connectLoadsModulesAndPollerFollowsFoundPorts() throws Exception {
        long mark = suLogMark();
        Nativeuart.Connect();
        // Connect logs four insmod lines, trying each module under /system and then under /vendor.
        assertEquals(Arrays.asList(
                "insmod /system/lib/modules/ftdi_sio.ko", "insmod /vendor/lib/modules/ftdi_sio.ko",
                "insmod /system/lib/modules/cdc_acm.ko", "insmod /vendor/lib/modules/cdc_acm.ko"),
                suLines(mark, 4));
        int found = Nativeuart.FoundSerialPort().length;

        // A port that the poller does not find makes the counts differ: it reopens the found ones.
        Nativeuart.mSerialConn.Connect(loopback("ttyExtra"));
        assertEquals(found, portCountAfterPolls(found));

        stopPoller();
        // With the poller stopped, this extra pipe stays open through the 1.5 s wait, so the count
        // stays one above what FoundSerialPort finds.
        Nativeuart.mSerialConn.Connect(loopback("ttyKept"));
        Thread.sleep(1500);
        assertEquals(found + 1, Nativeuart.mSerialConn.serialInfoList.size());

        // StopCheckSerial(false) lets polling run again, and that brings the count back down to
        // the found ports.
        Nativeuart.StopCheckSerial(false);
        assertEquals(found, portCountAfterPolls(found));
    }

    @Test
    public void sentTextComesBackAsFrames() throws Exception {
        connectLoopback();
        Nativeuart.NativeuartSend("{\"led\":1}{\"motor\":0}");
        // Two frames in one send arrive as two separate MsgReadData texts.
        assertEquals(Arrays.asList("{\"led\":1}", "{\"motor\":0}"), await(UNITY, "MsgReadData", 2));
    }

    @Test
    public void bytesOutsideBracesAreDroppedAndCutFrameArrivesWhole() throws Exception {
        connectLoopback();
        // Trace: 'noise' is dropped and '{te' is held; after settle, the second send adds 'mp}' to
        // finish '{temp}', drops 'tail' and yields '{x}'.
        Nativeuart.NativeuartSend("noise{te");
        settle();
        Nativeuart.NativeuartSend("mp}tail{x}");
        assertEquals(Arrays.asList("{temp}", "{x}"), await(UNITY, "MsgReadData", 2));
    }

    @Test
    public void disconnectLeavesNoPortAndSendIsIgnored() throws Exception {
        connectLoopback();
        Nativeuart.mSerialConn.Connect(loopback("ttySecond"));
        Nativeuart.NativeuartDisconnect();
        // Disconnect closes both of the hand-opened pipes and empties the list.
        assertTrue(Nativeuart.mSerialConn.serialInfoList.isEmpty());

        Nativeuart.NativeuartSend("{late}");
        settle();
        // With a count of 0, await returns after a single looper pass, so these checks only show
        // that nothing arrived during settle.
        assertTrue(await(UNITY, "MsgReadData", 0).isEmpty());
        assertTrue(await(UNITY, "MsgSerlalError", 0).isEmpty());

        Nativeuart.NativeuartConnect();
        // NativeuartConnect reopens as many ports as FoundSerialPort lists.
        assertEquals(Nativeuart.FoundSerialPort().length, Nativeuart.mSerialConn.serialInfoList.size());
    }

    @Test
    public void pathThatCannotBeOpenedThrowsAndAddsNoPort() throws Exception {
        Nativeuart.Connect();
        stopPoller();
        String missing = new File(tmp.getRoot(), "ttyMissing").getPath();
        // Uart rejects a missing path before RandomAccessFile's "rw" mode could create the file,
        // and Application wraps the FileNotFoundException in UsbSerialRuntimeException.
        assertThrows(UsbSerialRuntimeException.class, () -> Nativeuart.mSerialConn.Connect(missing));
        assertTrue(Nativeuart.mSerialConn.serialInfoList.isEmpty());
        assertFalse(new File(missing).exists());
    }

    @Test
    public void appQuitClosesPortsStopsPollerAndFinishesActivity() throws Exception {
        Nativeuart.Connect();
        // The connector and the poller are kept first because AppQuit clears mSerialConn.
        NativeuartConnector connector = Nativeuart.mSerialConn;
        Thread poller = Nativeuart.serialCount;

        Nativeuart.AppQuit();
        assertTrue(connector.serialInfoList.isEmpty());
        poller.join(3000);
        assertFalse(poller.isAlive());
        assertTrue(activity.isFinishing());
        assertNull(Nativeuart.mSerialConn);
    }
}
