/*
 * Integer message codes shared by NativeuartListener and NativeuartHandler: errors are negative,
 * device events 1 and 11–12, read events 21–22.
 */
package com.belrarix.nativeuart.nativeuart;

public class Constants {

    public static final int MSG_SERIAL_ERROR = -1;
    public static final int MSG_FATAL_ERROR_FINISH_APP = -2;
    public static final int MSG_DEVICE_COUNT = 1;
    public static final int MSG_DEVICE_INFO = 11;
    public static final int MSG_DEVICE_CONNECT = 12;
    public static final int MSG_READ_DATA_COUNT = 21;
    public static final int MSG_READ_DATA = 22;
}
