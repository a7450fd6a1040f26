/*
 * Static entry points that Unity calls to drive one 1-Wire temperature sensor. initialize builds
 * the listener, handler and connector once, loads the kernel modules through the su shell, scans
 * the bus and starts the reader thread. Read1Wire forwards the latest reading to Unity. Connect
 * and Disconnect restart or stop that thread, and AppQuit also ends the shell. initialize must run
 * first, because Connect and Disconnect use the connector without a null check.
 */
package com.belrarix.nativeuart.w1;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class Gpio1Wire {
	
	static String TAG = "BELRARIX";
	
	static Gpio1WireListener    mListener;
	static Gpio1WireConnector   m1WireConn;
	static Gpio1WireHandler     mHandler;
	static Activity             mContext;
	
	
	public static void initialize()
    {          
		// mListener doubles as the "already initialized" flag, and only AppQuit resets it.
		if(mListener == null)
		{
			UnityPlayer.UnitySendMessage("1Wire",  "MsgInitialize",  "1WireInit");
			
			mContext = UnityPlayer.currentActivity;
			
			mListener = new Gpio1WireListener();
            
			mHandler = new Gpio1WireHandler();
            
            m1WireConn = new Gpio1WireConnector(mContext, mListener, mHandler);
            
            // Load host KO
            m1WireConn.insmod1Wire();
            m1WireConn.findDriver();
            
            // "true" is sent even when findDriver found no device; that case reaches Unity
            // separately as an error.
            mListener.onReceive(Constants.MSG_DEVICE_CONNECT, 0, 0, "true", null);
		}
		else
			UnityPlayer.UnitySendMessage("1Wire",  "MsgInitialize",  "mListener not null");
    }
    
    public static void Disconnect()
    {
        m1WireConn.finalize();
        mListener.onReceive(Constants.MSG_DEVICE_CONNECT, 0, 0, "false", null);
    }
    
  
    public static void Connect()
    {
        // A rescan that finds the reader thread still alive leaves it running rather than starting
        // a second one.
        m1WireConn.findDriver();
        mListener.onReceive(Constants.MSG_DEVICE_CONNECT, 0, 0, "true", null);
    }       
    
    
    public static void Read1Wire()
    {
		if(m1WireConn != null)
		{
			// ReadTemp gives null until the reader thread parses a value; the listener drops null
			// data.
			mListener.onReceive(Constants.MSG_READ_DATA, 0, 0, null, m1WireConn.ReadTemp());
		}
    }

    public static void AppQuit()
    {
    	try
		{
    		// The thread is stopped before the shell is destroyed, and clearing the fields lets
    		// initialize run again. If initialize never ran, the NullPointerException is caught
    		// here.
    		m1WireConn.finalize();
        	m1WireConn.StopProcess();
        	
        	mContext = null;
        	mListener = null;
        	m1WireConn = null;
        	mHandler = null;
        	
		}catch (Exception e) {
            e.printStackTrace();
        }
    }
    	 
}
