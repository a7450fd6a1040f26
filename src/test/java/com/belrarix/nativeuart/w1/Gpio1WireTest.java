/*
 * Runs Gpio1Wire's static calls the way Unity makes them, against a temporary bus folder, and
 * checks the captured UnityPlayer messages and the su lines logged after a mark. The folder path
 * goes into the w1.bus property once per class. Each test rebuilds the folder with an empty
 * w1_bus_master1 plus the sensor folders it writes. A background Wire1Thread produces the
 * readings, so tests poll for them and find that thread by type among live threads. tearDown calls
 * AppQuit while mListener is set, so no session carries into the next test.
 */
package com.belrarix.nativeuart.w1;

import static com.belrarix.nativeuart.UnityHost.await;
import static com.belrarix.nativeuart.UnityHost.settle;
import static com.belrarix.nativeuart.UnityHost.suLines;
import static com.belrarix.nativeuart.UnityHost.suLogMark;
import static com.belrarix.nativeuart.UnityHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrarix.nativeuart.nativeuart.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The 1-Wire jobs through Gpio1Wire as Unity calls it, on a bus folder in the kernel's layout:
 * w1_bus_master1 beside one folder per sensor holding its w1_slave file.
 */
@RunWith(RobolectricTestRunner.class)
public class Gpio1WireTest {

    /**
     * Object name that every expected message is looked up under.
     */
    private static final String UNITY = "1Wire";
    private static File bus;

    @BeforeClass
    public static void pointAtBus() throws IOException {
        bus = Files.createTempDirectory("w1").toFile();
        // Set before any test runs, so w1.bus names this empty temp directory instead of a device
        // bus.
        System.setProperty("w1.bus", bus.getPath());
    }

    @Before
    public void setUp() throws IOException {
        // Clears one level of nesting. Each entry is a folder holding only plain files, so
        // emptying it first lets delete remove the folder.
        for (File entry : bus.listFiles()) {
            for (File file : entry.listFiles()) {
                file.delete();
            }
            entry.delete();
        }
        new File(bus, "w1_bus_master1").mkdir();
        // Clearing the list means texts() and await() see only this test's messages.
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // A second initialize reports "mListener not null", so a set listener marks a live
        // session; only then is there anything to quit.
        if (Gpio1Wire.mListener != null) {
            Gpio1Wire.AppQuit();
        }
    }

    /**
     * On an existing folder mkdir just returns false and the write replaces the old w1_slave; the
     * reconnect tests rely on that.
     */
    private static void sensor(String id, String slave) throws IOException {
        File folder = new File(bus, id);
        folder.mkdir();
        Files.write(new File(folder, "w1_slave").toPath(), slave.getBytes(StandardCharsets.UTF_8));
    }

    private static String reading(String millidegrees) {
        // Two lines: a crc check ending YES, then t= in millidegrees. For example,
        // reading("23125") should come back as the MsgReadData text "23125".
        return "72 01 4b 46 7f ff 0e 10 57 : crc=57 YES\n72 01 4b 46 7f ff 0e 10 57 t=" + millidegrees + "\n";
    }

    /** Asks for the reading, as Unity would poll, until it is the expected one or 5 s pass. */
    private static String readUntil(String expected) throws InterruptedException {
        String last = null;
        // Up to 100 polls 50 ms apart, about 5 s. It returns the last text seen, or null if none
        // came, so a failed assert shows what arrived.
        for (int i = 0; i < 100 && !expected.equals(last); i++) {
            Gpio1Wire.Read1Wire();
            List<String> texts = texts(UNITY, "MsgReadData");
            last = texts.isEmpty() ? null : texts.get(texts.size() - 1);
            Thread.sleep(50);
        }
        return last;
    }

    @Test
    public void initializeReportsFirstSensorAndReadsIt() throws Exception {
        sensor("28-000000000001", reading("23125"));
        sensor("28-000000000002", reading("19500"));
        long mark = suLogMark();

        Gpio1Wire.initialize();
        assertEquals(Arrays.asList("insmod /system/lib/modules/wire.ko",
                "insmod /system/lib/modules/w1-gpio.ko", "insmod /system/lib/modules/w1_therm.ko"),
                suLines(mark, 3));
        String info = await(UNITY, "MsgDeviceInfo", 1).get(0);
        // The order of the two sensor folders is not fixed, so the expected reading follows the id
        // the info names. Naming ...001 means 23125.
        String first = info.contains("28-000000000001") ? "23125" : "19500";
        // This prefix fits either id, since both begin 28-00000000000.
        assertTrue(info.startsWith(" Info: Device Name : + 28-00000000000"));
        assertEquals(Arrays.asList("true"), texts(UNITY, "MsgDeviceConnect"));
        assertEquals(first, readUntil(first));

        Gpio1Wire.initialize();
        assertEquals(Arrays.asList("1WireInit", "mListener not null"), texts(UNITY, "MsgInitialize"));
    }

    @Test
    public void emptyBusReportsDriverIsNull() throws Exception {
        Gpio1Wire.initialize();
        // No sensor folder beside w1_bus_master1 gives this error and no reader, so Read1Wire
        // sends nothing.
        assertEquals(Arrays.asList(" Error: Driver is Null \n"), await(UNITY, "Msg1WireError", 1));
        Gpio1Wire.Read1Wire();
        assertTrue(texts(UNITY, "MsgReadData").isEmpty());
    }

    /** The reader thread that is running, or null. */
    private static Thread reader() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The reader is matched by class and liveness, because it is not reachable any other
            // way.
            if (thread instanceof Gpio1WireConnector.Wire1Thread && thread.isAlive()) {
                return thread;
            }
        }
        return null;
    }

    @Test
    public void failedReadReportsErrorAndConnectStartsANewReader() throws Exception {
        // An empty w1_slave makes the reader's parse fail.
        sensor("28-000000000003", "");
        Gpio1Wire.initialize();
        List<String> errors = await(UNITY, "Msg1WireError", 1);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("Error # run: "));
        Gpio1Wire.Read1Wire();
        assertTrue(texts(UNITY, "MsgReadData").isEmpty());

        // The failed reader ends after its 10 s sleep; Connect then starts a new one.
        reader().join(15000);
        sensor("28-000000000003", reading("21000"));
        Gpio1Wire.Connect();
        assertEquals("21000", readUntil("21000"));
    }

    @Test
    public void readingWhoseCrcFailedIsNotReported() throws Exception {
        sensor("28-000000000004", "50 05 4b 46 7f ff 0c 10 1c : crc=00 NO\n50 05 4b 46 7f ff 0c 10 1c t=85000\n");
        Gpio1Wire.initialize();
        Thread reader = reader();
        // Waits up to 250 × 20 ms for the reader to sleep, so it has parsed the NO line before the
        // reading is asked for.
        for (int i = 0; i < 250 && reader.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(20);
        }
        Gpio1Wire.Read1Wire();
        settle();
        assertTrue(texts(UNITY, "MsgReadData").isEmpty());
    }

    @Test
    public void disconnectThenConnectReadsAgain() throws Exception {
        sensor("28-000000000001", reading("23125"));
        Gpio1Wire.initialize();
        assertEquals("23125", readUntil("23125"));

        Gpio1Wire.Disconnect();
        sensor("28-000000000001", reading("24750"));
        Gpio1Wire.Connect();
        // These come from initialize, Disconnect and Connect, in that order.
        assertEquals(Arrays.asList("true", "false", "true"), texts(UNITY, "MsgDeviceConnect"));
        assertEquals("24750", readUntil("24750"));
    }

    @Test
    public void appQuitStopsReaderSoSetupRunsAgain() throws Exception {
        sensor("28-000000000001", reading("23125"));
        Gpio1Wire.initialize();
        Gpio1Wire.AppQuit();
        Thread.sleep(200);
        assertNull(reader());
        Gpio1Wire.Read1Wire();
        settle();
        assertTrue(texts(UNITY, "MsgReadData").isEmpty());

        Gpio1Wire.initialize();
        // After AppQuit a full setup runs again, so no "mListener not null" appears.
        assertEquals(Arrays.asList("1WireInit", "1WireInit"), texts(UNITY, "MsgInitialize"));
    }
}
