/*
 * Drives Nativeuart's static entry points the way Unity calls them and checks three kinds of
 * result: return values, texts posted to the NativeInternaluart object (read through
 * UnityHost.await), and lines the root shell logged after a mark (UnityHost.suLogMark, then
 * suLines). Each test starts from a fresh MainActivity and a connected Nativeuart whose serial
 * poller is stopped, and it disconnects afterwards. Wi-Fi state lives in Robolectric's shadowed
 * WifiManager, so tests can seed scan results and read back configured networks.
 */
package com.belrarix.nativeuart.nativeuart;

import static com.belrarix.nativeuart.UnityHost.await;
import static com.belrarix.nativeuart.UnityHost.suLines;
import static com.belrarix.nativeuart.UnityHost.suLogMark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * SDK level, root-shell power commands, ReadFile and Wi-Fi, through Nativeuart as Unity calls it;
 * Robolectric's WifiManager stands for the radio.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeuartDeviceTest {

    private static final String UNITY = "NativeInternaluart";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WifiManager wifi;

    @Before
    public void setUp() throws InterruptedException {
        // Messages sit in a static list, so it is cleared first; otherwise texts from an earlier
        // test could satisfy await.
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Nativeuart.stopWhile = false;
        Nativeuart.Connect();
        // Stopping the poller thread and joining it means no serial polling runs alongside these
        // tests.
        Nativeuart.StopCheckSerial(true);
        Nativeuart.serialCount.join();
        wifi = (WifiManager) UnityPlayer.currentActivity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void tearDown() {
        Nativeuart.NativeuartDisconnect();
    }

    private static ScanResult network(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    /**
     * Android keeps a configured SSID inside double quotes, so callers pass the quoted form; a
     * network that isn't found fails the test.
     */
    private WifiConfiguration configured(String quotedSsid) {
        for (WifiConfiguration configuration : wifi.getConfiguredNetworks()) {
            if (configuration.SSID.equals(quotedSsid)) {
                return configuration;
            }
        }
        throw new AssertionError(quotedSsid + " not configured");
    }

    @Test
    public void sdkVersionIsTheDevices() {
        // 35 is the SDK level of the Robolectric device that the test runs on.
        assertEquals(35, Nativeuart.GetSDKVer());
    }

    @Test
    public void powerAndScreenCommandsGoToRootShell() throws Exception {
        // Each suLines call returns every line logged since this one mark, so the newest command
        // sits at index count minus one.
        long mark = suLogMark();
        Nativeuart.FullScreenModeCheckCilck();
        assertEquals(Arrays.asList("input tap 656 146"), suLines(mark, 1));
        Nativeuart.Shutdown();
        assertEquals("svc power shutdown", suLines(mark, 2).get(1));
        Nativeuart.Reboot();
        assertEquals("reboot", suLines(mark, 3).get(2));
    }

    @Test
    public void readFileEchoesAndReturnsLinesAndSkipsMissingFile() throws Exception {
        File file = tmp.newFile("board.txt");
        Files.write(file.toPath(), "board=A1\nrev=3\n".getBytes(StandardCharsets.UTF_8));
        // System.out is swapped to catch what ReadFile echoes, and it is restored in finally so
        // that a failed assert can't leave output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            assertEquals("board=A1\nrev=3\n", Nativeuart.ReadFile(file.getPath()));
            // A missing file gives an empty string and, as the final check shows, prints nothing.
            assertEquals("", Nativeuart.ReadFile(new File(tmp.getRoot(), "missing.txt").getPath()));
        } finally {
            System.setOut(out);
        }
        // Platform line separators are mapped to \n so that the echo matches on any host.
        assertEquals("board=A1\nrev=3\n", printed.toString("UTF-8").replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void wifiSwitchesAndScanSendsOneLinePerNetwork() throws Exception {
        Nativeuart.WifiOnOff(false);
        assertFalse(Nativeuart.GetWifiStatus());
        Nativeuart.WifiOnOff(true);
        assertTrue(Nativeuart.GetWifiStatus());

        shadowOf(wifi).setScanResults(Arrays.asList(
                network("workshop", "[WPA2-PSK-CCMP][ESS]"), network("guest", "[ESS]")));
        Nativeuart.scanWifi();
        // Each network becomes 'SSID(capabilities)' plus a newline, and all of them go in one text
        // to the Test method; workshop then guest gives two lines.
        assertEquals(Arrays.asList("workshop([WPA2-PSK-CCMP][ESS])\nguest([ESS])\n"), await(UNITY, "Test", 1));
    }

    @Test
    public void connectAddsQuotedNetworkWithKeyOrOpen() throws Exception {
        Nativeuart.ConnectWifi_Password("workshop", "s3cret");
        Nativeuart.ConnectWifi_NonPassword("guest");
        // Each connect call reports "true" on MsgWifiConnect; the keyed network stores its key in
        // quotes, and the open one has KeyMgmt.NONE set.
        assertEquals(Arrays.asList("true", "true"), await(UNITY, "MsgWifiConnect", 2));

        assertEquals("\"s3cret\"", configured("\"workshop\"").preSharedKey);
        assertTrue(configured("\"guest\"").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }

    @Test
    public void reconnectUsesCurrentNetworkOrReportsNone() throws Exception {
        Nativeuart.GetWifiStatus();
        // With no network marked CURRENT, this first reconnect reports 'configuredNetworks null'.
        Nativeuart.reconnectToPreviousWifi();

        WifiConfiguration current = new WifiConfiguration();
        current.SSID = "\"workshop\"";
        current.status = WifiConfiguration.Status.CURRENT;
        wifi.addNetwork(current);
        Nativeuart.reconnectToPreviousWifi();

        // The second reconnect, made after a CURRENT network exists, sends the second expected
        // text; two configured networks remain, one more than the test added.
        List<String> texts = await(UNITY, "MsgWifiConnect", 2);
        assertEquals(Arrays.asList("configuredNetworks null", "config를 반환함"), texts);
        assertEquals(2, wifi.getConfiguredNetworks().size());
    }
}
