package com.belrarix.nativeuart.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * One driver per USB device; a single device may expose several serial ports, all listed by
 * getPorts.
 */
public interface UsbSerialDriver {

    /**
     * Returns the raw {@link UsbDevice} backing this driver.
     * 
     * @return the device
     */
    public UsbDevice getDevice();

    /**
     * Returns all available ports provided by this driver.
     * 
     * @return the ports
     */
    public List<UsbSerialPort> getPorts();

}
