package com.belrarix.nativeuart.nativeuart;

import com.belrarix.nativeuart.android.usbserial.driver.UsbSerialRuntimeException;

import java.io.File;
import java.io.IOException;

/**
 * Holds the one port of a SerialInfo (not android.app.Application).
 */
public class Application {

    private Uart mSerialPort = null;

    /**
     * Opens the port on the first call and hands the same one back after that. A device that
     * can't be opened throws UsbSerialRuntimeException.
     */
    public Uart getSerialPort(String path) {
        if (mSerialPort == null) {
            try {
                mSerialPort = new Uart(new File(path));
            } catch (IOException e) {
                throw new UsbSerialRuntimeException("Cannot open " + path, e);
            }
        }
        return mSerialPort;
    }

    public void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }
}
