/*
 * Message codes that PackageListHandler turns into calls on Unity's Packages object.
 */
package com.belrarix.nativeuart.packageList;

public class Constants {
    public static final int MSG_DEVICE_COUNT = 1;
    public static final int MSG_DEVICE_INFO = 11;
    public static final int MSG_PACKAGE_SUCCESS = 21;
    public static final int MSG_PACKAGE_FAIL = 22;
}
