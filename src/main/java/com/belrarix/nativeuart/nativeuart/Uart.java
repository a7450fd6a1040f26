package com.belrarix.nativeuart.nativeuart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

/**
 * One opened serial device. The device file is opened once for reading and writing, as a tty is,
 * and both streams work on that one descriptor. Reads go through the file's channel, so closing
 * the port also ends a read that is waiting for data.
 */
public class Uart {

    private final RandomAccessFile mDevice;
    private final InputStream mInputStream;
    private final OutputStream mOutputStream;

    public Uart(File device) throws IOException {
        // "rw" would create a missing file; a device that isn't there can't be opened.
        if (!device.exists()) {
            throw new FileNotFoundException(device.getPath());
        }
        mDevice = new RandomAccessFile(device, "rw");
        mInputStream = Channels.newInputStream(mDevice.getChannel());
        mOutputStream = new FileOutputStream(mDevice.getFD());
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    /**
     * Frees the device; a read in progress ends with an IOException.
     */
    public void close() {
        try {
            mDevice.close();
        } catch (IOException e) {
        }
    }
}
