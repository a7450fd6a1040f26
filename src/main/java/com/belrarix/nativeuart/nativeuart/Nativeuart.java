/*
 * Static bridge that Unity calls to drive serial ports, Wi-Fi and device power from native code.
 * Connect takes the current Unity activity, builds one NativeuartListener, NativeuartHandler and
 * NativeuartConnector bound to the Unity object "NativeInternaluart", loads the FTDI and CDC
 * kernel modules, then starts a poller thread. Once a second the poller compares the /dev/ttyUSB*
 * and /dev/ttyACM* paths against the connector's open port list and, on any mismatch, closes every
 * port and reopens each path found. Most methods dereference mContext or mSerialConn, so Connect
 * must run first. Wi-Fi helpers report their results back to the same Unity object.
 */
package com.belrarix.nativeuart.nativeuart;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Nativeuart {

    static Activity mContext = null;
    static NativeuartHandler mHandler = null;
    static NativeuartListener mListener = null;
    static NativeuartConnector mSerialConn = null;
    /**
     * The poller currently running; Connect and StopCheckSerial(false) each store a newly started
     * one here.
     */
    static CheckSerialCount serialCount;

    /**
     * Set to true whenever a matching path is seen by FoundSerialPort; nothing in this class
     * clears them.
     */
    static boolean setupFtdi = false;
    static boolean setupCDC = false;
    /**
     * Once AppQuit sets this, every CheckSerialCount loop, including one started afterwards, ends
     * at its next check.
     */
    static boolean stopWhile = false;

    private static WifiManager wifiManager; //Wi-Fi 관리자

    public static int GetSDKVer() {
        return Build.VERSION.SDK_INT;
    }

    public static String[] FoundSerialPort() {
        UartFinder uartFinder = new UartFinder();
        String[] allDevicesPath = uartFinder.getAllDevicesPath();
        List<String> selectedDevices = new ArrayList<String>();

        for (String devicesPath : allDevicesPath) {
            // Only USB-serial (ttyUSB) and CDC-ACM (ttyACM) nodes are kept; for example
            // "/dev/ttyS0" is dropped.
            if (devicesPath.startsWith("/dev/ttyUSB") || devicesPath.startsWith("/dev/ttyACM")) {
                selectedDevices.add(devicesPath);

                if (devicesPath.startsWith("/dev/ttyUSB")) {
                    setupFtdi = true;
                } else if (devicesPath.startsWith("/dev/ttyACM")) {
                    setupCDC = true;
                }
            }
        }
        String[] devicesPaths = selectedDevices.toArray(new String[0]);
        // Lexical sort, so "/dev/ttyACM0" comes before "/dev/ttyUSB0" because 'A' sorts before
        // 'U'.
        Arrays.sort(devicesPaths);

        return devicesPaths;
    }

    public static void Connect() {
        // The activity must be taken before the connector is built, because the Wi-Fi helpers and
        // AppQuit use mContext.
        mContext = UnityPlayer.currentActivity;
        mListener = new NativeuartListener("NativeInternaluart");
        mHandler = new NativeuartHandler("NativeInternaluart");
        mSerialConn = new NativeuartConnector(mContext, mListener, mHandler);
        // Modules are loaded before the poller starts, so its first scan can already see the
        // device nodes they create.
        mSerialConn.insmodFtdi();
        mSerialConn.insmodCDC();

        serialCount = new CheckSerialCount();
        serialCount.start();
    }

    static class CheckSerialCount extends Thread { //Interrupted 되기전까지 계속 실행

        @Override
        public void run() {
            try {
                while (!stopWhile) {
                    // Only the number of paths is compared: with two ports open, unplugging one
                    // gives 1 ≠ 2 and triggers a full close-and-reopen of all ports.
                    if (FoundSerialPort().length != mSerialConn.serialInfoList.size()) {
                        NativeuartDisconnect();
                        NativeuartConnect();
                    }
                    sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void StopCheckSerial(boolean stop) {
        // true only interrupts the stored poller; false starts a fresh one and replaces the stored
        // reference.
        if (stop) {
            if (serialCount != null) {
                serialCount.interrupt();
            }
        } else {
            serialCount = new CheckSerialCount();
            serialCount.start();
        }
    }

    public static void NativeuartDisconnect() {
        mSerialConn.OnDisconnect();
    }

    public static void NativeuartConnect() {
        // Each path found gets its own SerialInfo and read thread in the connector.
        String[] devicesPaths = FoundSerialPort();
        for (String devicePath : devicesPaths) {
            mSerialConn.Connect(devicePath);
        }
    }

    public static void NativeuartSend(String sendData) {
        // A send made before Connect, or after AppQuit has cleared mSerialConn, is dropped
        // silently.
        if (mSerialConn != null) {
            mSerialConn.OnSendCommand(sendData);
        }
    }

    public static void AppQuit() {
        try {
            // Ports are closed before the poller is stopped and the activity finished. If Connect
            // never ran, the null connector throws here, the catch logs it, and none of the later
            // steps run.
            NativeuartDisconnect();
            stopWhile = true;
            if (serialCount != null) {
                serialCount.interrupt();
            }

            // Finishes this activity and every activity below it in the same task.
            mContext.finishAffinity();

            mContext = null;
            mListener = null;
            mSerialConn = null;
            mHandler = null;

        } catch (Exception e) {
            Log.d("err", "AppQuit err");
            e.printStackTrace();
        }
    }

    public static void FullScreenModeCheckCilck() {
        try {
            mSerialConn.fullScreenMode();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void Shutdown() {
        mSerialConn.shutdown();
    }

    public static void Reboot() {
        mSerialConn.reboot();
    }

    /**
     * Echoes each line to stdout and returns the lines, each ended by "\n"; a missing file is
     * skipped without output and gives "".
     */
    public static String ReadFile(String path) {
        String read = "";
        String content = "";
        BufferedReader board;
        try {
            File f = new File(path);
            FileReader reader = new FileReader(f);
            board = new BufferedReader(reader);

            while ((read = board.readLine()) != null) {
                System.out.println(read);
                content += read + "\n";
            }

            board.close();
        } catch (FileNotFoundException fe) {
        } catch (IOException io) {
            // Other read errors are printed, and the lines read before the error are still
            // returned.
            System.out.println(io);
        }
        return content;
    }

    public static boolean GetWifiStatus() {
        // The manager is fetched again on every call and stored in the shared static field that
        // reconnectToPreviousWifi relies on.
        wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public static void WifiOnOff(boolean onOff) {
        wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(onOff);
    }

    public static void scanWifi() {
        wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = wifiManager.getScanResults();
        StringBuilder sb = new StringBuilder();
        for (ScanResult result : results) {
            sb.append(result.SSID).append("(").append(result.capabilities).append(")\n");
        }
        UnityPlayer.UnitySendMessage("NativeInternaluart", "Test", sb.toString());
    }

    public static void ConnectWifi_Password(String ssid, String password) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        int netId;
        // WifiConfiguration expects an ASCII SSID and passphrase wrapped in double quotes, so
        // MyNet becomes "\"MyNet\"".
        wifiConfig.SSID = "\"" + ssid + "\"";
        wifiConfig.preSharedKey = "\"" + password + "\"";

        wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        netId = wifiManager.addNetwork(wifiConfig);

        // Dropping the current link first, then enableNetwork with disableOthers set to true,
        // makes the new network the only enabled candidate.
        wifiManager.disconnect();
        boolean result = wifiManager.enableNetwork(netId, true);
        if (result)
            wifiManager.reconnect();

        // The enableNetwork outcome, not the final link state, is sent to Unity as "true" or
        // "false".
        UnityPlayer.UnitySendMessage("NativeInternaluart", "MsgWifiConnect",(result)?"true":"false");
    }

    public static void ConnectWifi_NonPassword(String ssid) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        int netId;

        wifiConfig.SSID = "\"" + ssid + "\"";
        // Key management NONE marks the network as open, so no passphrase is set.
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        netId = wifiManager.addNetwork(wifiConfig);
        wifiManager.disconnect();
        boolean result = wifiManager.enableNetwork(netId, true);

        if (result)
            wifiManager.reconnect();

        UnityPlayer.UnitySendMessage("NativeInternaluart", "MsgWifiConnect",(result)?"true":"false");
    }


    public static void reconnectToPreviousWifi() {

        // Uses the static wifiManager as it stands, so a Wi-Fi method that assigns it must have
        // run earlier.
        WifiConfiguration configuration = getPreviousWifiConfiguration();

        if (configuration != null) {
            int netId = wifiManager.addNetwork(configuration);
            wifiManager.disconnect();
            wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();
        }
    }

    private static WifiConfiguration getPreviousWifiConfiguration() {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration configuration : configuredNetworks) {
                // Picks the saved network whose status is CURRENT, the one in use now. Unity is
                // told whether one was found, and null is returned when the list is null or has no
                // such entry.
                if (configuration.status == WifiConfiguration.Status.CURRENT) {
                    UnityPlayer.UnitySendMessage("NativeInternaluart", "MsgWifiConnect", "config를 반환함");
                    return configuration;
                }
            }
        }
        UnityPlayer.UnitySendMessage("NativeInternaluart", "MsgWifiConnect", "configuredNetworks null");
        return null;
    }
}
