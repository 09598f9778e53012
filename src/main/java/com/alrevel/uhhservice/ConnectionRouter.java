/*
 * Keeps one ConnectionThread per device that the driver reports, and tracks which "PROBEBRIDGE_"
 * bridge is currently connected. Calling setBluetoothState with ENABLED starts run() on a monitor
 * thread that polls once a second. Each pass adds threads for new devices, drops threads for
 * devices that have vanished or report ERROR, and pauses threads that compete with the connected
 * bridge. Driver callbacks set or clear mConnectedBridge and pause or re-enable the bridge
 * threads. mThreads is the shared state and is guarded by its own monitor; stop() clears it and
 * detaches every thread from the driver.
 */
package com.alrevel.uhhservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import com.alrevel.uhhdebugglog.Log;
import com.alrevel.uhhservice.UHHWirelessManager.UHHWirelessEvent;
import com.alrevel.uhhservice.UHHWirelessManager.UHHWirelessStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ConnectionRouter implements Runnable, UHHWirelessDeviceListener {
	/**
	 * Volatile because the monitor thread reads it while other threads set it through
	 * setBluetoothState.
	 */
	public volatile UHHWirelessStatus status = UHHWirelessStatus.DISABLED;
	private Set<BluetoothDevice> mVelletiaDevices;
	private static final String TAG = "ConnectionThread";
	private boolean mRunning = false;
	private int mLastDeviceCount = 0;
	private UHHBluetooth mDriver;
	/**
	 * Keyed by the BluetoothDevice object, but most lookups in this class match on device name
	 * instead.
	 */
	private HashMap<BluetoothDevice, ConnectionThread> mThreads = new HashMap<BluetoothDevice, ConnectionThread>();
	/**
	 * Null when no bridge is connected; a disconnect event, an ERROR removal, removeDeviceThread
	 * or stop() clears it.
	 */
	private BluetoothDevice mConnectedBridge = null;
	private Thread mDeviceListMonitor = null;
	
	public ConnectionRouter(UHHBluetooth driver)
	{
		mDriver = driver;
		mDriver.addListener(this);
	}
	
	public void setBluetoothState(UHHWirelessStatus statue)
	{
		Log.i(TAG, "setBluetoothState: statue = " + statue.toString());
		// Only one monitor is started; run() sets mDeviceListMonitor back to null on exit, so a
		// later ENABLED starts a new one. The status is assigned after start, but the loop sleeps
		// one second before reading it.
		if (mDeviceListMonitor == null && statue == UHHWirelessStatus.ENABLED)
		{
			mDeviceListMonitor = new Thread(this);
			mDeviceListMonitor.start();
			Log.i(TAG, "Attempted to start Bluetooth router!");
		}
		this.status = statue;
		setThreadBluetoothState(statue);
	}
	
	public synchronized String getBluetoothBridge()
	{
		String btName = null;
		
		synchronized(mThreads)
		{
			if (mConnectedBridge != null)
				btName = mConnectedBridge.getName();
		}
		return btName;
	}
	
	/**
	 * Matches by name rather than by object, and returns null when the device has no name yet or
	 * no thread matches.
	 */
	public synchronized UHHDevice getUHHDevice(BluetoothDevice btDevice)
	{
		ConnectionThread deviceControl = null;
		
		synchronized (mThreads) {
		if (btDevice.getName() != null)
			for (ConnectionThread iterator : mThreads.values())
			{
				if(iterator.getDeviceName().equals(btDevice.getName()))
				{
					deviceControl = iterator;
					break;
				}
			}
		}
		return deviceControl;
	}
	
	public synchronized boolean isConnected()
	{
		return mConnectedBridge == null ? false : true;
	}
	
	private void setThreadBluetoothState(UHHWirelessStatus statue)
	{	
		synchronized (mThreads) {
			// While a bridge is connected, only that bridge's thread is enabled and every other
			// thread, bridge or not, is paused. Otherwise only bridge threads receive the new
			// state, and other threads keep theirs.
			if (statue == UHHWirelessStatus.ENABLED && mConnectedBridge != null)
			{
				for (ConnectionThread iterator : mThreads.values())
				{
					if (iterator.getDeviceName().startsWith("PROBEBRIDGE_") &&
							iterator.getDeviceName().equals(mConnectedBridge.getName()))
							iterator.setBluetoothState(UHHWirelessStatus.ENABLED);
					else 
						iterator.setBluetoothState(UHHWirelessStatus.PAUSED);
				}
			}
			else
				for (ConnectionThread iterator : mThreads.values())
					if (iterator.getDeviceName().startsWith("PROBEBRIDGE_"))
						iterator.setBluetoothState(statue);
		}
	}
	
	/**
	 * Walks mThreads without locking, so the caller must already hold the mThreads lock, as
	 * onWirelessDeviceEvent does.
	 */
	private boolean isThreadBluetoothInPool(BluetoothDevice btDevice)
	{	
		if (btDevice.getName() != null)
			for (ConnectionThread iterator : mThreads.values())
				if(iterator.getDeviceName().equals(btDevice.getName()))
					return true;
		return false;
	}
	
	private void setThreadBluetoothEvent(BluetoothDevice btDevice, UHHWirelessEvent event)
	{	
		if (btDevice.getName() != null)
			for (ConnectionThread iterator : mThreads.values())
				if(iterator.getDeviceName().equals(btDevice.getName()))
				{
					iterator.setBluetoothEvent(event);
					return;
				}
	}

	@Override
	public void onWirelessDeviceStatusChange(UHHWirelessStatus statue,
			UHHDevice device) {
		if (statue == UHHWirelessStatus.ERROR)
	    	resetDeviceThread((BluetoothDevice) device.parentObject);
	}

	@Override
	public void onWirelessDeviceEvent(UHHWirelessEvent event, UHHDevice device) {
		BluetoothDevice btDevice = (BluetoothDevice) device.parentObject;
		
		if (btDevice.getName() != null)
		{
			synchronized (mThreads) {
				// When the connected bridge disconnects, mConnectedBridge becomes null first, so
				// the ENABLED call below takes the else branch and re-enables every bridge thread.
				if (mConnectedBridge != null && event == UHHWirelessEvent.DISCONNECTED && isBridge(btDevice) && 
				    btDevice.getAddress().equalsIgnoreCase(mConnectedBridge.getAddress()))
				{
					mConnectedBridge = null;
					mDriver.cancelDiscovery();
					setThreadBluetoothState(UHHWirelessStatus.ENABLED);
				}
				else if (event == UHHWirelessEvent.CONNECTED && isBridge(btDevice) && isThreadBluetoothInPool(btDevice))
				{
					// The first bridge to connect is kept. A later bridge with a different address
					// is sent DISCONNECTED. Then every bridge thread, including the kept one, is
					// set to PAUSED.
					if (mConnectedBridge == null)
						mConnectedBridge = btDevice;
					else if (!btDevice.getAddress().equalsIgnoreCase(mConnectedBridge.getAddress()))
						setThreadBluetoothEvent(btDevice, UHHWirelessEvent.DISCONNECTED);
					
					setThreadBluetoothState(UHHWirelessStatus.PAUSED);
				}
			}
		}
		else
		{
			// Device has no name yet: open and close an RFCOMM socket to it
			BluetoothSocket socket = null;
			try
			{
				// Uses the first service UUID the device advertises, or the fixed UUID below when
				// it advertises none.
				ParcelUuid[] uuids = btDevice.getUuids();
				if ( uuids != null && uuids.length > 0)
				{
					UUID serviceRecord = uuids[0].getUuid();
					socket = btDevice.createRfcommSocketToServiceRecord(serviceRecord);			
				}
				else
					socket = btDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				
				if (socket == null) return;
			}
			catch (IOException e) 
			{
				Log.e(TAG, "Could not create socket for device " + btDevice.getName());
				e.printStackTrace();
				return;
			}
			
			try
			{
				// The socket is created and closed but never connected.
				socket.close();
			} 
			catch (IOException e) 
			{
				Log.e(TAG, "Could not close socket for device " + btDevice.getName());
				e.printStackTrace();
			}
		}
	}
	
	public void resetDeviceThread(BluetoothDevice btDevice)
	{
		removeDeviceThread(btDevice);
	}
	
	private void removeDeviceThread(BluetoothDevice btDevice)
	{	
		synchronized (mThreads) {
			ConnectionThread control = mThreads.get(btDevice);
			if (control != null)
			{
				try
				{
					control.setBluetoothState(UHHWirelessStatus.DISABLED);	
					
					// The thread is disabled before it leaves the map. The bridge is cleared by
					// comparing names case-insensitively, not by comparing objects.
					mThreads.remove(btDevice);
					
					if (mConnectedBridge != null
							&& mConnectedBridge.getName().equalsIgnoreCase(btDevice.getName())) 
						mConnectedBridge = null;
				}
				catch (Exception e)
				{	
				}
			}
		}
	}
	
	private void removeDeviceThread(String deviceName)
	{
		// Iterates over a copy of the keys because removeDeviceThread removes entries from
		// mThreads.
		for (BluetoothDevice btDevice : new ArrayList<BluetoothDevice>(mThreads.keySet()))
			if ( btDevice.getName() != null && 
				 btDevice.getName().equalsIgnoreCase(deviceName) )
				removeDeviceThread(btDevice);
	}
	
	private static boolean isBridge(BluetoothDevice btDevice)
	{
		// Requires a non-null name; each caller checks getName() before calling.
		return btDevice.getName().startsWith("PROBEBRIDGE_");
	}
	
	public void run()
	{	
		boolean initialRefresh = true;
		mRunning = true;
		while(mRunning)
		{	
			try
			{
				Thread.sleep(1000);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			
			// DISABLED ends the loop through stop(), while PAUSED only idles. In both cases
			// initialRefresh is set, so the pool is rebuilt when ENABLED returns.
			if (status != UHHWirelessStatus.ENABLED)
			{
				if (status == UHHWirelessStatus.DISABLED)
					stop();

				initialRefresh = true;
			}
			else
			{
				mVelletiaDevices = mDriver.getVelletiaDevices();
				
				// Rebuilds on the first enabled pass or when the device count changes, for example
				// when the last count was 3 and the driver now reports 4.
				if (initialRefresh || (mVelletiaDevices.size() != mLastDeviceCount))
				{	
					initialRefresh = false;
					
					synchronized (mThreads) {
						for(BluetoothDevice device : new ArrayList<BluetoothDevice>(mThreads.keySet()))
							if (device.getName() != null && !mVelletiaDevices.contains(device) && mThreads.containsKey(device))
								removeDeviceThread(device);
								
						for (BluetoothDevice btDevice : mVelletiaDevices)
						{
							if (!mThreads.containsKey(btDevice))
							{
								ConnectionThread thread = new ConnectionThread(btDevice);
								
								// A new bridge thread starts paused if another bridge is already
								// connected.
								if (isBridge(btDevice) && mConnectedBridge != null)
									thread.pauseThread();
								else
									thread.resumeThread();
								
								thread.parentObject = btDevice;
								mThreads.put(btDevice, thread);
								// Listeners are registered before start() so the thread receives
								// driver events from its first run.
								mDriver.addListener(thread);
								mDriver.addUHHDeviceListener(thread);
								thread.start();
							}
						}
					}
				}
				mLastDeviceCount = mVelletiaDevices.size();
			}
			
			if (mRunning)
			{
				ArrayList<ConnectionThread> removeList = new ArrayList<ConnectionThread>();
				
				try
				{
					synchronized (mThreads) {
						Iterator<Map.Entry<BluetoothDevice, ConnectionThread>> itr = mThreads.entrySet().iterator(); 
						while(itr.hasNext()) 
					    {
							Map.Entry<BluetoothDevice, ConnectionThread> entry = itr.next();
							
							// ERROR threads are disabled and removed in place through the
							// iterator. Their driver listeners are removed later, outside the
							// lock, using removeList.
							if(entry.getValue().getBluetoothStatus() == UHHWirelessStatus.ERROR)
					        {
								Log.i(TAG, "Router removing ERROR Thread for device " + entry.getValue().getDeviceName());
								entry.getValue().setBluetoothState(UHHWirelessStatus.DISABLED);
							    removeList.add(entry.getValue());
					            itr.remove();	
					            
					            // Compares references against the map key, unlike the name
					            // comparison used in removeDeviceThread.
					            if (mConnectedBridge == entry.getKey())
					            	mConnectedBridge = null;
					            
					            initialRefresh = true;
					        }
					    } 
						
						if (mConnectedBridge != null)
						{
							for (ConnectionThread thread : mThreads.values())
							{
								// Any thread other than the connected bridge's that reports
								// CONNECTED is paused and marked DISCONNECTED.
								if (!mConnectedBridge.getName().equals(thread.getDeviceName()) &&
								thread.getBluetoothEvent() == UHHWirelessEvent.CONNECTED)
								{
									thread.setBluetoothState(UHHWirelessStatus.PAUSED);
									thread.setBluetoothEvent(UHHWirelessEvent.DISCONNECTED);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Runs after the mThreads lock is released.
				for (ConnectionThread control : removeList)
				{
					mDriver.removeListener(control);
					mDriver.removeUHHDeviceListener(control);
				}
				removeList.clear();
			}
		}
		
		// Clearing the field lets setBluetoothState start a fresh monitor thread later.
		mDeviceListMonitor = null;
	}
	
	/**
	 * When run() calls this on DISABLED, clearing mRunning ends the loop after the current pass.
	 */
	public synchronized void stop()
	{
		mRunning = false;
		ArrayList<ConnectionThread> removeList;
		synchronized (mThreads)
		{
			// Copied so the threads can be detached from the driver after the mThreads lock is
			// released.
			removeList = new ArrayList<ConnectionThread>(mThreads.values());
			for (ConnectionThread control : removeList)
				control.setBluetoothState(UHHWirelessStatus.DISABLED);
			mThreads.clear();
			mConnectedBridge = null;
		}
		for (ConnectionThread control : removeList)
		{
			mDriver.removeListener(control);
			mDriver.removeUHHDeviceListener(control);
		}
	}
}
