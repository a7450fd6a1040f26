package com.belrarix.nativeuart.android.usbserial.driver;

/**
 * One serial port of a {@link UsbSerialDriver}, as listed by its getPorts.
 */
public interface UsbSerialPort {
}
