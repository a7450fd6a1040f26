package com.belrarix.nativeuart.nativeuart;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device files under /dev; Nativeuart.FoundSerialPort picks the serial ones.
 */
public class UartFinder {

    private static final String DEV = "/dev";

    /**
     * Full paths such as "/dev/ttyUSB0", in no particular order; folders are skipped. Empty if
     * /dev can't be listed.
     */
    public String[] getAllDevicesPath() {
        List<String> devicesPath = new ArrayList<String>();
        File[] files = new File(DEV).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    devicesPath.add(file.getPath());
                }
            }
        }
        return devicesPath.toArray(new String[0]);
    }
}
