/*
 * Opens and manages serial ports for the Nativeuart bridge and runs root shell commands. For each
 * device path, Connect creates a SerialInfo, which opens the port, starts a ReadThread and adds
 * itself to serialInfoList. The Nativeuart poller compares the size of that list with the paths
 * found. Each ReadThread cuts incoming bytes into {...} frames and posts each frame to the shared
 * Handler, which forwards it to Unity. Connect notices and send errors go to the listener
 * directly. Sends go to every open port, and OnDisconnect closes them all and empties the list.
 * Module loading, shutdown, reboot and the screen tap each open a "su" shell and write commands to
 * its input.
 */
package com.belrarix.nativeuart.nativeuart;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NativeuartConnector extends Activity {

    private boolean mIsRun = false;

    private Context mContext;
    private NativeuartListener mListener;
    private Handler mHandler;

    /**
     * One entry per opened path. A copy-on-write list lets the poller thread read its size while
     * other threads add entries or iterate over them.
     */
    public List<SerialInfo> serialInfoList = new CopyOnWriteArrayList<SerialInfo>();

    public NativeuartConnector(Context context, NativeuartListener listener, Handler handler) {
        mContext = context;
        mListener = listener;
        mHandler = handler;
    }

    public void insmodFtdi() {
        try {
            // The commands are written to the stdin of a root shell. Both the /system and /vendor
            // module locations are tried, since either may hold the module.
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());

            os.writeBytes("insmod /system/lib/modules/ftdi_sio.ko\n");
            os.writeBytes("insmod /vendor/lib/modules/ftdi_sio.ko\n");
            os.flush();
            os.close();
            // Closing stdin lets the shell run the commands and exit; the 300 ms pause gives the
            // module time to load. Failures, such as missing root, are swallowed.
            Thread.sleep(300);
        } catch (IOException | InterruptedException e) {
        }

    }

    /**
     * Same as insmodFtdi, for the cdc_acm module, the driver of ttyACM ports.
     */
    public void insmodCDC() {
        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());

            os.writeBytes("insmod /system/lib/modules/cdc_acm.ko\n");
            os.writeBytes("insmod /vendor/lib/modules/cdc_acm.ko\n");
            os.flush();
            os.close();
            Thread.sleep(300);
        } catch (IOException | InterruptedException e) {
        }
    }


    /**
     * HandlerListenerCreate must run before SerialInput, which reports through mListener and gives
     * mHandler to the read thread.
     */
    public void Connect(String devicePath) {
        SerialInfo info = new SerialInfo();
        info.HandlerListenerCreate(mContext, mListener, mHandler);
        info.SerialInput(devicePath);
        serialInfoList.add(info);
    }


    /**
     * Finishes this activity and reports the code as text, so code 3 is sent to Unity as "Error:
     * 3\n".
     */
    private void LogError(final int nErrCode) {
        finish();
        mIsRun = false;
        String message = "Error: " + nErrCode + "\n";
        mListener.onReceive(Constants.MSG_SERIAL_ERROR, 0, 0,
                message, null);
    }


    public void OnDisconnect() {
        for (SerialInfo info : serialInfoList) {
            info.OnDisconnect();
        }
        // A new empty list replaces the old one, so the poller sees size 0 and a later reconnect
        // starts from nothing.
        serialInfoList = new CopyOnWriteArrayList<SerialInfo>();
    }

    /**
     * The same string is written to every open port.
     */
    public void OnSendCommand(String command) {
        for (SerialInfo info : serialInfoList) {
            info.onSendCommand(command);
        }
    }

    public void shutdown() {
        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());

            // The stream is flushed but not closed, so the shell keeps running after the command
            // is issued.
            os.writeBytes("svc power shutdown\n");
            os.flush();
        } catch (IOException e) {
        }
    }

    public void reboot() {
        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());

            os.writeBytes("reboot\n");
            os.flush();
        } catch (IOException e) {
        }
    }


    public void fullScreenMode() throws IOException, InterruptedException {
        Process p = Runtime.getRuntime().exec("su");
        OutputStream os = p.getOutputStream();

        // Sends one tap at fixed screen coordinates through the input tool; after 100 ms the shell
        // process is destroyed.
        os.write("input tap 656 146\n".getBytes());
        os.flush();
        Thread.sleep(100);
        p.destroy();
    }


    /**
     * Per-port state: the opened Uart, its streams, and the thread that reads from it.
     */
    public class SerialInfo {
        private boolean mIsRun = false;
        private Context mContext;

        private ReadThread mReadThread;
        private NativeuartListener mListener;
        private Handler mHandler;
        private Uart mSerialPort;
        private OutputStream mOutputStream;
        private InputStream mInputStream;
        private Application mApplication;

        public void HandlerListenerCreate(Context context, NativeuartListener listener, Handler handler) {
            mContext = context;
            mListener = listener;
            mHandler = handler;
        }

        public void SerialInput(String devicePath) {
            mApplication = new Application();

            // The Uart and both of its streams come from this Application instance, which
            // OnDisconnect later uses to close the port.
            mSerialPort = mApplication.getSerialPort(devicePath);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();

            mIsRun = true;
            mReadThread = new ReadThread();
            mReadThread.start();

            // Reported through the listener on the calling thread, not through the Handler.
            mListener.onReceive(Constants.MSG_DEVICE_CONNECT, 0, 0, "true", null);
        }

        public void onSendCommand(String sendData) {
            // A closed port or a null string means nothing is sent.
            if (mSerialPort == null || sendData == null) {
                return;
            }
            try {
                // getBytes uses the platform default charset to encode the text.
                mOutputStream.write(sendData.getBytes());
            } catch (IOException e) {
                mListener.onReceive(Constants.MSG_SERIAL_ERROR, 0, 0,
                        "Failed in sending command. : IO Exception \n", null);
            }
        }

        public void OnDisconnect() {
            // Clearing mIsRun and interrupting stop the read loop only when it next checks them,
            // after a read returns.
            mIsRun = false;

            if (mReadThread != null) {
                mReadThread.interrupt();
            }

            mApplication.closeSerialPort();

            mSerialPort = null;
            mReadThread = null;
        }

        private class ReadThread extends Thread {
            private NativeuartCommand mCmd = new NativeuartCommand();
            /**
             * This flag and mCmd persist across reads, so a frame may span several 128-byte reads.
             */
            boolean _bIsBufferStart = false;

            @Override
            public void run() {
                // Keeps only text from '{' to the matching '}'. For example, "xx{a{b}c}" emits
                // "{ab}": bytes before the first '{' are skipped, the inner '{' is dropped, and
                // "c}" after the frame is ignored.
                byte[] buffer = new byte[128];

                while (!isInterrupted()) {
                    int nReadSize = 0;
                    try {
                        if (mInputStream == null) return;

                        Arrays.fill(buffer, (byte) 0);

                        // A return of 0 or -1 processes nothing, and the loop reads again while
                        // mIsRun stays true.
                        nReadSize = mInputStream.read(buffer);

                        if (nReadSize > 0) {

                            for (int i = 0; i < nReadSize; i++) {
                                // The byte is sign-extended, so byte -1 becomes char 0xFFFF; only
                                // ASCII bytes map one-to-one.
                                char chReadData = (char) buffer[i];
                                switch (chReadData) {
                                    case '{':
                                        // A '{' inside an open frame is dropped rather than
                                        // starting a new frame.
                                        if (!_bIsBufferStart) {
                                            _bIsBufferStart = true;
                                            mCmd.addChar(chReadData);
                                        }
                                        break;
                                    case '}':
                                        if (_bIsBufferStart) {
                                            mCmd.addChar(chReadData);
                                            if (mCmd.mStringBuffer != null) {
                                                // The finished frame goes to the Handler as
                                                // MSG_READ_DATA and is delivered on that Handler's
                                                // looper thread.
                                                Message msg = mHandler.obtainMessage(Constants.MSG_READ_DATA, 0, 0, mCmd.toString());
                                                mHandler.sendMessage(msg);
                                                mCmd.initialize();
                                            }
                                            _bIsBufferStart = false;
                                            break;
                                        } else {
                                            break;
                                        }
                                    default:
                                        // Bytes are collected only while a frame is open.
                                        if (_bIsBufferStart) {
                                            mCmd.addChar(chReadData);
                                            break;
                                        } else {
                                            break;
                                        }
                                }
                            }
                        }
                    } catch (IOException e) {
                        // A read failure ends this thread and marks the port as no longer running.
                        mIsRun = false;
                        return;
                    }
                    if (!mIsRun) {
                        break;
                    }
                }
            }
        }
    }
}
