/*
 * Message codes shared by the listener and handler switches: negative values flag errors, positive
 * values choose which Unity callback receives the message.
 */
package com.belrarix.nativeuart.w1;

public class Constants {
    
    public final static int MSG_1Wire_ERROR = -1;
    public final static int MSG_FATAL_ERROR_FINISH_APP = -2;  
    public final static int MSG_DEVICE_COUNT  = 1;
    public final static int MSG_DEVICE_INFO   = 11; 
    public final static int MSG_DEVICE_CONNECT= 12; 
    public final static int MSG_READ_DATA_COUNT= 21; 
    public final static int MSG_READ_DATA     = 22;     
}
