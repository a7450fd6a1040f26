package com.belrarix.nativeuart.w1;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the 1-Wire bus through sysfs, or the folder that the system property w1.bus names. Kernel
 * module commands go to one su shell opened in the constructor and kept until StopProcess.
 */
class Gpio1WireConnector
{
    private static final String TAG = "BELRARIX SMT";
    private static final String W1_BUS = System.getProperty("w1.bus", "/sys/bus/w1/devices/");
    
    private Context             mContext;
    private Handler             mHandler;
    private Gpio1WireListener   mListener;
    
    private Wire1Thread         mWire1Thread;
    private List<String>        mIDs;
    private String              mTData;
	private Process mProcess;

    public Gpio1WireConnector(Context c, Gpio1WireListener l, Handler h)
    {
        mContext    = c;
        mListener   = l;
        mHandler    = h;
		try {
			mProcess  = Runtime.getRuntime().exec("su");
		} catch (IOException e) {
		}
    }

	public void findDriver()
	{
		// A new list on each call, so a reconnect sees only the devices present now. Only the
		// first ID is ever read.
		mIDs = new ArrayList<String>();
		getDS1820ID(mIDs);
		
		if(mIDs.size() == 0) {
			mListener.onReceive(Constants.MSG_1Wire_ERROR, 0, 0, " Error: Driver is Null \n", null);
			return;
		}
		
		mListener.onReceive(Constants.MSG_DEVICE_INFO, 0, 0, " Info: Device Name : + " + mIDs.get(0) + " \n", null);
			
		startThread();
	}
	
	public String ReadTemp()
	{
		// Last value parsed by the reader thread, or null before the first successful read.
		return mTData;
	}

	
    public void insmod1Wire()
    {
		// No root shell started, as on a device without root: nothing to load.
		if(mProcess == null)
			return;
		try {
			DataOutputStream os1 = new DataOutputStream(mProcess.getOutputStream());
			
			os1.writeBytes("insmod /system/lib/modules/wire.ko\n");
			os1.writeBytes("insmod /system/lib/modules/w1-gpio.ko\n");
			os1.writeBytes("insmod /system/lib/modules/w1_therm.ko\n");
			
			os1.flush();
			// Waits 100 ms but does not confirm that the modules loaded.
			Thread.sleep(100);
		} catch (IOException  | InterruptedException e) {}
    }
    
    private void rmmod1Wire()
    {	
    	// ** Command be executed by [su] *** //
    	if(mProcess == null)
    		return;
    	
    	try {	
			DataOutputStream os2 = new DataOutputStream(mProcess.getOutputStream());
			
			os2.writeBytes("rmmod w1_therm\n");
			os2.writeBytes("rmmod w1_gpio\n");
			os2.flush();
			
			Thread.sleep(100);
    	}catch(IOException | InterruptedException e){}
    }
    
    private void getDS1820ID(List<String> outID)
    {
        try
        {
            File fDirectory = new File(W1_BUS);
            // If the bus directory is missing, listFiles returns null and the catch leaves outID
            // empty, which findDriver reports as an error.
            for(File f : fDirectory.listFiles())
            {
                if(!f.isDirectory())
                    continue;
                // This entry is the bus master, not a sensor.
                if(f.getName().equals("w1_bus_master1"))
                    continue;
                outID.add(f.getName());
            }
        }catch(Exception e){}
    }
    
    private String getDS1820Info(String deviceID)
    {
        String theInfo = "";
        try
        {
            FileReader fr = new FileReader(W1_BUS + "/" + deviceID + "/w1_slave");
            BufferedReader br = new BufferedReader(fr);
            
            String show = null;
            
            while((show = br.readLine()) != null)
                theInfo += show + "\n";

            // On a read error, the text gathered so far is returned, possibly empty.
            theInfo = theInfo.trim();
            br.close();
            return theInfo;
            
        }catch(Exception e){
            mListener.onReceive(Constants.MSG_1Wire_ERROR, 0, 0, "Error: Cannot Read 1Wire connector \n" + e.toString() + "\n", null);
        }
        return theInfo;
    }
	
	@Override
	public void finalize()
	{
		try
		{
             stopThread();
		}catch(Exception e)
		{
		   	mListener.onReceive(Constants.MSG_1Wire_ERROR, 0, 0, "Error: Cannot finalize 1Wire connector \n" + e.toString() + "\n", null);
		}
    }
    
	public class Wire1Thread extends Thread
	{
		private boolean mKillSign = false;
		

		public void setKillSign(boolean sign) 
		{
			mKillSign = sign;
		}
		
		
		@Override
        public void run() 
		{
			String reading = null;
			while(!interrupted()) {
				if(mIDs.size() > 0) {
					try {
						reading = getDS1820Info(mIDs.get(0));
						
                        // A w1_therm reading such as "... crc=57 YES\n... t=23125" splits on '='
                        // into three parts, the third being "23125" (thousandths of a degree
                        // Celsius). With fewer than two '=', the index throws and the thread
                        // stops. A reading whose CRC check says NO is skipped until the next poll.
                        String [] parts = reading.split("=");
                        if(!reading.contains(" NO"))
                            mTData = parts[2];
					} catch (Exception e) {
						
						// Stop the thread once reading fails
						
		                Message msg = mHandler.obtainMessage(Constants.MSG_1Wire_ERROR, 0, 0, "Error # run: " + e.toString() + "\n");
		                mHandler.sendMessage(msg);
		                              
		                mKillSign = true;    
					}
				}
				try {
					// Polls every 10 s. An interrupt from stopThread ends the sleep and the loop.
					sleep(10000);
				} catch (InterruptedException e) {
					break;
				}
				// Checked only after the sleep, so a failed read still waits up to 10 s before the
				// loop exits.
				if(mKillSign)
					break;
			}
	
			finalizeThread();
    	}

    	private void initializeThread() {
    		
    	}
    	
    	private void finalizeThread()
    	{

    	}
	}
	
	
	private void startThread()
	{
		mListener.onReceive(Constants.MSG_DEVICE_INFO, 0, 0, "Start 1Wire thread \n", null);
		// Only one reader thread at a time. Once stopThread clears the reference, or the thread
		// has ended after a failed read, a later call starts a fresh one.
		if(mWire1Thread == null || !mWire1Thread.isAlive())
		{
			mWire1Thread = new Wire1Thread();
			mWire1Thread.start();
		}
	}
	

	public void stopThread() {
		if(mWire1Thread != null) {
			if(mWire1Thread.isAlive())
				mWire1Thread.interrupt();
		}
		
		if(mWire1Thread != null) {
			mWire1Thread.setKillSign(true);
			mWire1Thread = null;
		}
	}
	
	public void StopProcess()
	{
		if(mProcess != null)
		{
			mProcess.destroy();	
		}
		mProcess = null;
	}
}
