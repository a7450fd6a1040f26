/*
 * Unchecked exception type whose four constructors pass an optional message and cause straight to
 * RuntimeException, so callers need not declare it.
 */
package com.belrarix.nativeuart.android.usbserial.driver;

public class UsbSerialRuntimeException extends RuntimeException {

    public UsbSerialRuntimeException() {}

    public UsbSerialRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public UsbSerialRuntimeException(String message) {
        super(message);
    }

    public UsbSerialRuntimeException(Throwable cause) {
        super(cause);
    }
}
