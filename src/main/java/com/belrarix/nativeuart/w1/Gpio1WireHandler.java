/*
 * Forwards queued messages, such as errors the reader thread posts, to Unity's "1Wire" object.
 * msg.what picks the callback, and msg.obj carries the text. Every case except MSG_DEVICE_COUNT
 * casts obj to String, so a non-String obj throws.
 */
package com.belrarix.nativeuart.w1;

import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

public class Gpio1WireHandler extends Handler {
	
	@Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
		case Constants.MSG_DEVICE_CONNECT:
            UnityPlayer.UnitySendMessage("1Wire",  "MsgDeviceConnect",  (String)msg.obj);
            break;
            
        case Constants.MSG_1Wire_ERROR:
            UnityPlayer.UnitySendMessage("1Wire",  "Msg1WireError", (String)msg.obj);     
            break;
		                
        case Constants.MSG_DEVICE_COUNT:
            // The count comes from arg1, not obj, so a device count of 2 becomes "2 device(s)
            // found".
            UnityPlayer.UnitySendMessage("1Wire",  "MsgDeviceCount",  Integer.toString(msg.arg1) + " device(s) found \n");
            break;
        
        case Constants.MSG_DEVICE_INFO:
            UnityPlayer.UnitySendMessage("1Wire",  "MsgDeviceInfo",  (String)msg.obj);
            break;
        
        case Constants.MSG_READ_DATA_COUNT:
            UnityPlayer.UnitySendMessage("1Wire",  "MsgReadDataCount",  (String)msg.obj);
            break;
            
        case Constants.MSG_READ_DATA:
            // A null obj, for example before any reading exists, sends nothing.
            if(msg.obj != null)
            	UnityPlayer.UnitySendMessage("1Wire",  "MsgReadData", (String)msg.obj);
        	break;
        
        default:
            break;
        }
    }

}
