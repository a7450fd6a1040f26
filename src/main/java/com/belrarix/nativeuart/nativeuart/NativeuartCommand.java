package com.belrarix.nativeuart.nativeuart;

/**
 * The frame that ReadThread is gathering, from '{' to '}'.
 */
public class NativeuartCommand {

    public StringBuffer mStringBuffer = new StringBuffer();

    public void addChar(char ch) {
        mStringBuffer.append(ch);
    }

    /**
     * Empties the buffer for the next frame.
     */
    public void initialize() {
        mStringBuffer.setLength(0);
    }

    @Override
    public String toString() {
        return mStringBuffer.toString();
    }
}
