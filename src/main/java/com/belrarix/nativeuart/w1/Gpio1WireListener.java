/*
 * Same routing as the handler, but it runs at once on the caller's thread, which here is the Unity
 * caller or the connector. sInfo carries text and o carries the reading.
 */
package com.belrarix.nativeuart.w1;

import com.unity3d.player.UnityPlayer;

public class Gpio1WireListener {

    public void onReceive(int iMsg, int arg1, int arg2, String sInfo, Object o) {
    	switch (iMsg) {
    		case Constants.MSG_DEVICE_CONNECT:
	            UnityPlayer.UnitySendMessage("1Wire",  "MsgDeviceConnect", sInfo);
                break;
                
            case Constants.MSG_1Wire_ERROR:
                UnityPlayer.UnitySendMessage("1Wire",  "Msg1WireError", sInfo);     
                break;
    		                    
            case Constants.MSG_DEVICE_COUNT:
                UnityPlayer.UnitySendMessage("1Wire",  "MsgDeviceCount",  Integer.toString(arg1) + " device(s) found \n");
                break;
            
            case Constants.MSG_DEVICE_INFO:
                UnityPlayer.UnitySendMessage("1Wire",  "MsgDeviceInfo", sInfo);
                break;
            
            case Constants.MSG_READ_DATA_COUNT:
                // Unlike the handler, this builds its text from arg1: 3 gives "3 buffer received".
                UnityPlayer.UnitySendMessage("1Wire",  "MsgReadDataCount",  Integer.toString(arg1) + " buffer received \n");
                break;
                
            case Constants.MSG_READ_DATA:
                if(o != null)
                   UnityPlayer.UnitySendMessage("1Wire",  "MsgReadData", (String)o);
            	break;
            
            // The fatal-error code and unknown codes send nothing to Unity.
            case Constants.MSG_FATAL_ERROR_FINISH_APP:
                break;
            default:
                break;
        }
    }
		
}
