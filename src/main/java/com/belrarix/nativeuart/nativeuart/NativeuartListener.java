/*
 * Sends serial events to the named Unity object synchronously, on whichever thread calls
 * onReceive. id selects the Unity method, and message, arg1 or object supplies the text.
 * NativeuartConnector uses it for connect notices and send errors.
 */
package com.belrarix.nativeuart.nativeuart;

import com.unity3d.player.UnityPlayer;

public class NativeuartListener {

    String UnityObjName = "";

    public NativeuartListener(String unityObjName) {
        UnityObjName = unityObjName;
    }
  
    public void onReceive(final int id, final int arg1, final int arg2, String message, Object object) {
        switch (id) {
            case Constants.MSG_SERIAL_ERROR:
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgSerlalError", message);
                break;
            case Constants.MSG_FATAL_ERROR_FINISH_APP:
                // This code is accepted but nothing is sent to Unity.
                break;
            case Constants.MSG_DEVICE_COUNT:
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgDeviceCount", Integer.toString(arg1) + " device(s) found \n");
                break;
            case Constants.MSG_DEVICE_INFO:
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgDeviceInfo", message);
                break;
            case Constants.MSG_DEVICE_CONNECT:
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgDeviceConnect", message);
                break;
            case Constants.MSG_READ_DATA_COUNT:
                // The count comes from arg1, so arg1 = 5 sends "5 buffer received \n" and the
                // message argument is ignored.
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgReadDataCount", Integer.toString(arg1) + " buffer received \n");
                break;
            case Constants.MSG_READ_DATA:
                // Read data arrives in object rather than message, and a null object is skipped.
                if (object != null) {
                    UnityPlayer.UnitySendMessage(UnityObjName, "MsgReadData", (String) object);
                }
                break;
        }
    }
}
