/*
 * Manages Wi-Fi Direct discovery of, and connection to, peers whose device name contains
 * WIFIBRIDGE. It then browses for their service over JmDNS and starts a ProbeCommunicationService
 * on the resolved endpoint. Public calls such as start, startDiscovery and stop only spawn worker
 * threads. Those threads take managerLock, set the shared mode flags, mEvent and mStatus, and wake
 * resetThread, which re-initializes P2P and then restarts discovery. Framework callbacks fan out
 * to further threads that report peers, connect, or start JmDNS. Each WifiP2pManager command is
 * posted to the main looper, and the caller waits up to 3 seconds on its listener's semaphore.
 */
package com.alrevel.uhhservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.alrevel.uhhdebugglog.Log;
import com.alrevel.uhhservice.UHHWirelessManager.UHHWirelessEvent;
import com.alrevel.uhhservice.UHHWirelessManager.UHHWirelessInterfaces;
import com.alrevel.uhhservice.UHHWirelessManager.UHHWirelessStatus;
import com.alrevel.uhhservice.WiFiDirectBroadcastReceiver.UHHWiFiDirectListener;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * A UHM WiFi Direct Connection Manager.
 *
 */
public class UHHWiFiDirectManager implements UHHWirelessInterface,
        ChannelListener,
        ConnectionInfoListener,
        UHHWiFiDirectListener,
        PeerListListener,
        GroupInfoListener
{
    public static final String TAG = "UHHWiFiDirectManager";

    /**
     * Supplies the Context used for every system service and receiver, and is told about
     * CONNECTED, DISCONNECTED and DISCOVERED events before the per-device listeners are.
     */
    private UHHWirelessListener mWirelessListener = null;
    /**
     * ProbeCommunicationService instances, one added per resolved accessory service; most reads
     * and writes are done under managerLock, and NotifyUHHDeviceEvent iterates a copy.
     */
    private Set<ProbeCommunicationService> mListeners = null;
    WifiManager wifi = null;
    private WifiP2pManager manager = null;
    /**
     * Replaced in onChannelDisconnected under wifiManagerLock, so commands read it under the same
     * lock when they run.
     */
    private Channel channel = null;
    /**
     * Guards the device lists, the mode flags and most state changes; it is held across 3 second
     * semaphore waits and the 2 s plus 5 s Wi-Fi toggle sleeps, so any thread needing it can stall
     * for several seconds.
     */
    private Object managerLock = new Object();
    /**
     * Serializes the actual WifiP2pManager calls in WaitOnManagerTimerTask.run with the
     * replacement of channel.
     */
    private Object wifiManagerLock = new Object();
    private BroadcastReceiver receiver = null;
    /**
     * Set from P2P state broadcasts through setIsWifiP2pEnabled; connect refuses to run while it
     * is false.
     */
    private boolean isWifiP2pEnabled = false;
    /**
     * Set after the first channel loss, so a later loss only logs instead of re-creating the
     * channel again.
     */
    private boolean retryChannel = false;

    /**
     * Accessories the caller asked to connect to; looked up by name case-insensitively, and
     * matched by MAC against discovered peers while in starting mode.
     */
    private List<UHHDevice> connectList = new ArrayList<UHHDevice>();
    /**
     * Devices for which a connect has been issued; connect skips a MAC already listed, and
     * onConnectionInfoAvailable uses the first entry as the peer name when this side is a client.
     */
    private List<UHHDevice> connectingList = new ArrayList<UHHDevice>();
    /**
     * ConnectionTimerThread entries; the stop, remove and teardown paths cancel them and empty the
     * list.
     */
    private List<ConnectionTimerThread> peersList = new ArrayList<ConnectionTimerThread>();

    /**
     * Framework P2P broadcasts, delivered to WiFiDirectBroadcastReceiver and from there to this
     * object's callbacks.
     */
    private final IntentFilter intentFilter = new IntentFilter();
    /**
     * Internal probe connected and disconnected actions, filled in by setupUHHDeviceMonitor.
     */
    private final IntentFilter intentFilterUHHDevice = new IntentFilter();
    private BroadcastReceiver uhhDeviceMonitor = null;
    /**
     * Single worker that runs ResetWifiInternal, so resets never overlap each other.
     */
    resetThread resetManagerThread;
    /**
     * DNS-SD service type that each JmDNS browser listens for.
     */
    private String type = "_wifibridge._tcp.local.";
    /**
     * One JmDNS browser runnable per group owner address; it is changed under managerLock, and the
     * closers remove an entry before closing it.
     */
    List<MyJmDNSRunThread> MyJmDNSRunThreadList = new ArrayList<UHHWiFiDirectManager.MyJmDNSRunThread>();

    /**
     * Together with mEvent this is the state gate checked by connect, the peer handler, the JmDNS
     * loop and the timers; start and startDiscovery move it to ENABLED and DISCONNECTED.
     */
    private UHHWirelessStatus mStatus = UHHWirelessStatus.DISABLED;
    private UHHWirelessEvent mEvent = UHHWirelessEvent.CLOSED;
    boolean bGroupFormed = false;
    /**
     * True while a discoverPeers request is outstanding, so DiscoveryInternal does not issue a
     * second one; it is cleared by discoveryStateChanged(false), failures, restartCurrentState and
     * the rediscovery timer.
     */
    boolean bDiscovering = false;
    boolean bDiscoverTimerRunning = false;
    /**
     * Set once a connect is issued; JmDNS browsing loops run only while it is true, and the
     * rediscovery timer keeps waiting instead of restarting discovery.
     */
    boolean bConnecting = false;
    /**
     * Discovery mode reports matching peers as DISCOVERED; StartDiscoveryTask and StartThread each
     * set one of these two modes and clear the other.
     */
    boolean bDiscoveringMode = false;
    /**
     * Starting mode auto-connects matching peers that are also in connectList.
     */
    boolean bStartingMode = false;
    boolean bOKToReset = true;
    /**
     * Millisecond stamps: resetLastTime throttles resets to one per 10 s, resetNetworkTime limits
     * Wi-Fi toggles to one per getResetWaitTime, and startLastTime and discoverLastTime make start
     * and startDiscovery act at most once per 60 s while their mode is already set.
     */
    long resetNetworkTime, resetLastTime, startLastTime, discoverLastTime;
    /**
     * Set by setUpThread once a group owner address has a JmDNS browser; DiscoverInternalThread
     * waits up to about a second for it.
     */
    boolean bNetworkUp = false;
    /**
     * Each of these handles lets its public entry point spawn a new thread only while the field is
     * null, and the thread clears the field when it finishes.
     */
    resetDataThread mResetDataThread = null;
    StartThread startThread = null;
    StartDiscoveryTask startDiscoveryTask = null;
    DiscoverInternalThread startDiscoveryinternalThread = null;
    OnInitiateDiscoveryThread onInitiateDiscoveryThread = null;
    StopThread stopThread = null;
    Timer discovertimer = null;
    TimerTask discovertimerTask;
    /**
     * True while a reset's Initialize runs; resetData and HandleNewPeersThread skip their work
     * meanwhile.
     */
    boolean bResetting = false;
    /**
     * Becomes true only after the first full reset with a Wi-Fi toggle; until then
     * ResetWifiInternal ignores the 10 s throttle, and the start threads poll WaitForInitialize.
     */
    boolean bInitialized = false;

    /**
     * Initialize the Wi-Fi Direct Manager
     *
     * @param listener
     *            a Wireless Listener
     */
    public UHHWiFiDirectManager(UHHWirelessListener listener)
    {
        mWirelessListener = listener;

        wifi = (WifiManager) mWirelessListener.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        manager = (WifiP2pManager)mWirelessListener.getContext().getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel and its callbacks are bound to the main looper, and no ChannelListener is
        // passed for this first channel.
        channel = manager.initialize(mWirelessListener.getContext().getApplicationContext(), mWirelessListener.getContext().getMainLooper(), null);
        mListeners = new HashSet<ProbeCommunicationService>();
        // The reset worker must be running before the forced ResetWifi at the end of the
        // constructor signals it.
        resetManagerThread = new resetThread();
        resetManagerThread.start();

        // Set up to receive UHHDevice events for internal mapping
        setupUHHDeviceMonitor();

        // Routes the framework P2P broadcasts back into this object's callbacks, such as
        // updateThisDevice, setIsWifiP2pEnabled and discoveryStateChanged.
        receiver = new WiFiDirectBroadcastReceiver(manager, channel, this);

        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        // Discovery started and stopped broadcasts drive discoveryStateChanged, which schedules
        // rediscovery.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);

        registerReceivers();

        // A forced first reset zeroes resetLastTime, and since bInitialized is false,
        // ResetWifiInternal takes the full path with a Wi-Fi toggle and then sets bInitialized.
        ResetWifi(true);
    }

    /**
     * Looks up deletePersistentGroup by reflection, because it is not part of the public
     * WifiP2pManager API. Every method with that name is invoked for network ids 0 through 31 with
     * a null listener. If no such method exists nothing happens, and the first exception ends the
     * loop and is only printed.
     */
    private void deletePersistentGroups(){
    	Log.e(TAG, "[UHHWiFiDirectManager]  disconnectUHHDevice.");
        synchronized (managerLock){
	        try {
	            Method[] methods = WifiP2pManager.class.getMethods();
	            for (int i = 0; i < methods.length; i++) {
	                if (methods[i].getName().equals("deletePersistentGroup")) {
	                    // Delete any persistent group
	                    for (int netId = 0; netId < 32; netId++) {
	                        methods[i].invoke(manager, channel, netId, null);
	                    }
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
        }
    }
    
    /**
     * Tears down the current P2P session under managerLock in a fixed order: stop discovery,
     * cancel pending connects, close JmDNS browsers, re-register receivers, delete persistent
     * groups, then remove the current group. It must not run on the main thread, because the
     * posted removeGroup could then only run after the 3 s wait had expired.
     */
    private void Initialize(){
    	Log.e(TAG, "Initialize");
        synchronized (managerLock) {
        	Log.e(TAG, "Initializing");

        	stopDisoveryInternal();
        	stopConnecting();
        	stopAllJmDNSThreads();

        	// Unregistering first keeps each receiver registered once; registering the same
        	// receiver twice would deliver each broadcast twice.
        	unregisterReceivers();
        	registerReceivers();
        	
        	deletePersistentGroups();

            // Uses a plain listener with its permit already taken; onSuccess or onFailure releases
            // it, and a timeout here is ignored.
            WaitOnManagerTimerTask t = new WaitOnManagerTimerTask(WiFiManagerCommands.removeGroup);
            Handler h = new Handler(Looper.getMainLooper());
            h.post(t);
            try{
                t.listener.WaitOn.tryAcquire(3000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The list is updated later on a new thread, so an immediate FindUHHDeviceToConnect may not
     * see the device yet.
     */
    public void addDeviceToConnect(String name, String address, String macaddress)
    {
    	new addDeviceThread(name, address, macaddress).start();
  }
  
    /**
     * Asynchronous like addDeviceToConnect; removal matches on the MAC address, not the name.
     */
    public void removeDeviceFromConnect(String name, String address, String macaddress)
    {
    	new removeDeviceThread(name, address, macaddress).start();
    }
  
    /**
     * Returns the first connectList entry whose name matches case-insensitively, or null.
     */
    UHHDevice FindUHHDeviceToConnect(String name)
    {
      Log.e(TAG, "[UHHWiFiDirectManager]  FindUHHDeviceToConnect."); 
      synchronized (managerLock) {
    	  for (UHHDevice d : connectList)
    	  {
    		  if (d.name.equalsIgnoreCase(name))
    		  {
    			  return d;
    		  }
    	  }
    	  return null;
      }
    }

    /**
     * Same lookup as FindUHHDeviceToConnect, over devices with an issued connect.
     */
    UHHDevice FindUHHDeviceConnecting(String name)
    {
      Log.e(TAG, "[UHHWiFiDirectManager]  FindUHHDeviceConnecting."); 
      synchronized (managerLock) {
	      for (UHHDevice d : connectingList)
	      {
	        if (d.name.equalsIgnoreCase(name))
	        {
	          return d;
	        }
	      }
	      return null;
      }
    }
  
    /**
     * Clears both in-flight flags so DiscoveryInternal will issue a fresh discoverPeers. It acts
     * only when ENABLED and DISCONNECTED with a mode set, and both modes start the same discovery;
     * only the stamped time differs.
     */
    public void restartCurrentState()
    {
      // Try and re-start or Re-Discovery or Re-Connect.
    	Log.e(TAG, "restartCurrentState");
    	bConnecting = false;
    	bDiscovering = false;
    	
    	if (mStatus == UHHWirelessStatus.ENABLED && mEvent == UHHWirelessEvent.DISCONNECTED){
    		if (bDiscoveringMode){
    	    	Log.e(TAG, "restartCurrentState: startDiscovery");
    			discoverLastTime = System.currentTimeMillis();    			
    			// Does nothing if a DiscoverInternalThread is already running.
    			startDiscoveryInternalThreadSafe();
    		}
    		else if (bStartingMode){
    	    	Log.e(TAG, "restartCurrentState: start");
    			startLastTime = System.currentTimeMillis();
    			startDiscoveryInternalThreadSafe();
    		}
    	}
    }    
  
    /**
     * Only signals the reset worker; the reset itself runs later on resetThread. Forcing zeroes
     * resetLastTime so the 10 s throttle passes. Without forcing, a request 4 s after the last
     * reset is dropped by ResetWifiInternal once bInitialized is true.
     */
    public void ResetWifi(boolean bForce){
        synchronized (managerLock){
        	if (bForce){
            	Log.e(TAG, "ResetWifi Forced");
            	resetLastTime = 0;
            	resetManagerThread.Reset();
        	}
        	else{
        		resetManagerThread.Reset();
                Log.e(TAG, "ResetWifi Requested");      		
        	}
        }
    }
    
    /**
     * Minimum gap between Wi-Fi toggles, 30000 ms; connect also adds it to resetLastTime to hold
     * off non-forced resets.
     */
    private long getResetWaitTime(){
    	long resetWaitTime = 30000;
    	
    	String release = Build.VERSION.RELEASE;
    	if (release.equalsIgnoreCase("4.2.2")){
    	}
    	
    	return resetWaitTime;
    }
    
    /**
     * Single reset worker; ResetWifi queues requests through Reset, and the loop runs one
     * ResetWifiInternal per pending flag.
     */
    class resetThread extends Thread
    {
    	/**
    	 * Checked only at the top of the loop, so a stop takes effect after the current reset
    	 * completes.
    	 */
    	public boolean bStop = false;
    	public UHHDevice mDevice;

        private final Lock lock = new ReentrantLock();
    	/**
    	 * Used as an ordinary Java monitor through synchronized, wait and notify.
    	 */
    	public Condition cWork = lock.newCondition(); 
    	
    	/**
    	 * Pending-request flag; it keeps a request that arrives while no thread is waiting.
    	 */
    	private boolean bRequested = false;

    	public resetThread(){	
    	}
    	
    	/**
    	 * A request made while the worker is busy in ResetWifiInternal is kept, and runs when that
    	 * reset ends. Several requests during one reset lead to one extra reset.
    	 */
    	public void Reset(){
		    // The flag is set under the monitor before notify, so a request made before the worker
		    // starts waiting is not lost.
		    synchronized (cWork) {
		    	bRequested = true;
		    	cWork.notify();
		    }
    	}
    	
    	/**
    	 * Waits until a request is pending and clears it, then resets outside the monitor so new
    	 * requests can be queued during the reset. An interrupt is swallowed, and the inner while
    	 * re-checks the flag.
    	 */
    	public void run(){	    	
	    	while (bStop == false){	      
		    	synchronized (cWork) {
		    		try {
						while (!bRequested) cWork.wait();
					} catch (InterruptedException e1) {
					}
					bRequested = false;
		    	}
		    	ResetWifiInternal();
	    	}
    	}
    }
    
    /**
     * The reset is skipped when one ran under 10 s ago after initialization, or while connected.
     * The full path runs at least 30 s after resetNetworkTime, or before the first initialization:
     * Initialize, Wi-Fi off for 2 s, on for 5 s, then restart. Otherwise only Initialize and
     * restart run. For example, a non-forced request 35 s after the last toggle and 12 s after the
     * last reset takes the full path.
     */
    public void ResetWifiInternal(){
        WifiManager wifi1 = (WifiManager) mWirelessListener.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        
        if (System.currentTimeMillis() - resetLastTime < 10000 && bInitialized){
    		return;
    	}
        // Stamped before the connected check, so even a skipped reset while connected starts a new
        // 10 s throttle window.
        resetLastTime = System.currentTimeMillis();       
        
        if (mEvent == UHHWirelessEvent.CONNECTED)
        {
        	// If we are connected then never reset the network.
        	return;
        }

        boolean bNetworkReset = false;
        // resetNetworkTime starts at 0, so the first call would pass this test even without the
        // bInitialized check.
        if (System.currentTimeMillis() - resetNetworkTime >= getResetWaitTime() || !bInitialized)
        {
        	// If we have not reset the network yet then lets reset it.
        	startLastTime = System.currentTimeMillis();
        	discoverLastTime = System.currentTimeMillis();
        	bNetworkReset = true;
        	resetNetworkTime = System.currentTimeMillis();
        }
        
        if (bNetworkReset == true)
        {
        	synchronized (managerLock){
                bResetting = true;
            	Log.e(TAG, "ResetWifi Everything OK");
            	Initialize();
    			// Marks the session disconnected so restartCurrentState's ENABLED and DISCONNECTED
    			// gate passes.
    			mEvent = UHHWirelessEvent.DISCONNECTED;
    			connectingList.clear();
        		// Toggling Wi-Fi with managerLock held blocks every other locked path for the 7 s
        		// of sleeps, plus the waits in Initialize.
        		wifi1.setWifiEnabled(false);
                try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                wifi1.setWifiEnabled(true);
                try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                // The else branch is reached only after this has been set, because an
                // uninitialized manager always takes the full path.
                bInitialized = true;
                bResetting = false;
                restartCurrentState();
        	}
        }
        else{
        	synchronized (managerLock){
        		resetLastTime = System.currentTimeMillis();
                bResetting = true;
            	Log.e(TAG, "ResetWifi OK");
            	Initialize();
    			mEvent = UHHWirelessEvent.DISCONNECTED;
    			connectingList.clear();
                bResetting = false;
                restartCurrentState();
        	}
        }
    }
    
    /**
     * Polls roughly every millisecond for up to 3000 iterations, about 3 s or more given sleep
     * granularity, and returns whether or not initialization finished.
     */
    void WaitForInitialize(){
        int cnt = 3000;
    	while (!bInitialized && cnt > 0){
    		cnt--;
    		try {
    			Thread.sleep(1);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}  		
    	}
    }
    
    
    /**
     * Switches to discovery mode at most once per 60 s. Leaving another mode zeroes the stamps so
     * the switch happens immediately. For example, a second startDiscovery 20 s after the first,
     * while already in discovery mode, changes nothing.
     */
    class StartDiscoveryTask extends Thread
    {    	
    	public StartDiscoveryTask(){
    	}
    	
    	public void run(){
			// Waits for the constructor's first reset, so the mode switch does not race the
			// initial Wi-Fi toggle.
			if (!bInitialized){
            	Log.e(TAG, "StartDiscoveryTask but not initialized so wait a second");
				WaitForInitialize();
			}
        	
			synchronized (managerLock) {
				Log.e(TAG, "StartDiscoveryTask ");
				
				if (!bDiscoveringMode){
					// Not restarting so reset the timers to get everything restarted.
					resetLastTime = 0;
					discoverLastTime = 0;				
				}
				
	        	if (System.currentTimeMillis() - discoverLastTime >= 60000){
	        		//Started for real.
	        		discoverLastTime = System.currentTimeMillis();
	        		startLastTime = 0;
	    			// Clears both modes and tears down devices and JmDNS before discovery mode is
	    			// set below.
	    			stopInternal();
	    			mEvent = UHHWirelessManager.UHHWirelessEvent.DISCONNECTED;
	    			mStatus = UHHWirelessManager.UHHWirelessStatus.ENABLED;
	    			bStartingMode = false;
	    			bDiscoveringMode = true;
	    			// A non-forced reset: when the mode was just entered, resetLastTime is 0 and
	    			// the throttle passes; on a repeat in the same mode, a reset under 10 s old
	    			// drops it.
	    			ResetWifi(false);
				}
				// Clearing the handle lets the next startDiscovery spawn a new task.
				startDiscoveryTask = null;
			}			
		}
    }

    @Override
    public void startDiscovery()
    {
      Log.e(TAG, "[UHHWiFiDirectManager]  startDiscovery"); 
      // Returns at once; a call made while a task is still pending is ignored.
      if (startDiscoveryTask == null){
    	  startDiscoveryTask = new StartDiscoveryTask();
    	  startDiscoveryTask.start();
      }
    }

    /**
     * Builds a device tagged as a WIFIDIRECT entry for connectList, keeping the caller's name,
     * address and MAC.
     */
    private UHHDevice makeUHHDevice(String name, String address, String macaddr)
    {
      Log.e(TAG, "[UHHWiFiDirectManager]  makeUHHDevice."); 
      UHHDevice mUHH = new UHHDevice();
      mUHH.name = name;
      mUHH.address = address;
      mUHH.macaddress = macaddr;
      mUHH.channel = "WIFIDIRECT";
      mUHH.interfaceType = UHHWirelessInterfaces.WIFIDIRECT;
      return mUHH;
    }

    /**
     * Name and MAC copied from a framework WifiP2pDevice, so the peer thread works on its own
     * snapshot.
     */
    class PeerData{
    	String deviceName;
    	String deviceAddress;
    }
    /**
     * The address field is the last six characters of the peer name, for example a name ending in
     * 12AB34 gives 12AB34. Only names containing WIFIBRIDGE reach here, so the name is at least
     * ten characters long.
     */
    private void sendDiscoveredDevice(PeerData pd){
        Log.e(TAG, "sendDiscoveredDevice " + pd.deviceName );

        UHHDevice mUHH = new UHHDevice();
        mUHH.name = pd.deviceName;
        mUHH.macaddress = pd.deviceAddress;
        mUHH.address = pd.deviceName.substring(pd.deviceName.length() - 6);
        mUHH.interfaceType = UHHWirelessInterfaces.WIFIDIRECT;
        NotifyUHHDeviceEvent(UHHWirelessManager.UHHWirelessEvent.DISCOVERED, mUHH);
    }
    
    /**
     * Adds without the MAC duplicate check that connect performs.
     */
    private void addDeviceToConnectingList(String name, String address, String macaddress)
    {
      Log.e(TAG, "[UHHWiFiDirectManager]  addDeviceToConnectingList."); 
      UHHDevice mUHH = new UHHDevice();

      mUHH.name = name;
      mUHH.address = address;
      mUHH.macaddress = macaddress;
      synchronized (managerLock) {
    	  this.connectingList.add(mUHH);
      }
    }

    /**
     * A call is dropped while a DiscoverInternalThread exists, which includes the 1 s pause it
     * takes after requesting discovery.
     */
    private void startDiscoveryInternalThreadSafe()
    {
    	Log.e(TAG, "startDiscoveryInternal");
    	if (startDiscoveryinternalThread == null){
    		startDiscoveryinternalThread = new DiscoverInternalThread();
    		startDiscoveryinternalThread.start();
    	}
    }

    /**
     * Issues discoverPeers only when none is outstanding and a mode is set, waiting up to 3 s for
     * the result. On a timeout it removes the post if it has not run yet and forces a reset.
     * Callers reach it from DiscoverInternalThread and resetDataThread.
     */
    private void DiscoveryInternal()
    {
    	Log.e(TAG, "DiscoveryInternal ");
        synchronized (managerLock) {
    		if (!bDiscovering && (bDiscoveringMode || bStartingMode)){
        		// Set before posting, so a concurrent call under the same lock sees the request as
        		// outstanding.
        		bDiscovering = true;
    			DiscoverPeersActionListener discoverListener = new DiscoverPeersActionListener();
                WaitOnManagerTimerTask t = new WaitOnManagerTimerTask(WiFiManagerCommands.discoverPeers, discoverListener);
        		Handler h = new Handler(mWirelessListener.getContext().getMainLooper());
        		h.post(t);
        		try{
                    if (!t.listener.WaitOn.tryAcquire(3000, TimeUnit.MILLISECONDS)){
                        h.removeCallbacks(t);
                    	ResetWifi(true);
                    }
                } catch (InterruptedException e){
                    e.printStackTrace();
                }
    		}
        }
    }

    /**
     * Cancels the 5 s rediscovery timer and clears both discovery flags, then blocks up to 3 s on
     * stopPeerDiscovery; callers in Initialize already hold managerLock.
     */
    private void stopDisoveryInternal()
    {
    	Log.e(TAG, "stopDisoveryInternal ");
        synchronized (managerLock) {
        	if (discovertimer != null){
        		discovertimer.cancel();
        	}
        	bDiscovering = false;
        	bDiscoverTimerRunning = false;
        	sendStopPeerDiscovery();
        }
    }
   
    /**
     * Uses DiscoverPeersActionListener, so a failed stop also clears bDiscovering and forces a
     * reset. It takes no lock itself; both callers hold managerLock.
     */
    private void sendStopPeerDiscovery(){
		DiscoverPeersActionListener discoverListener = new DiscoverPeersActionListener();
        WaitOnManagerTimerTask t = new WaitOnManagerTimerTask(WiFiManagerCommands.stopPeerDiscovery, discoverListener);
		Handler h = new Handler(mWirelessListener.getContext().getMainLooper());
		h.post(t);
		try{
            t.listener.WaitOn.tryAcquire(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Runs onInitiateDiscovery off the main thread, then clears its handle so the next discovery
     * stop can schedule again.
     */
    class OnInitiateDiscoveryThread extends Thread
    {
    	public OnInitiateDiscoveryThread(){	
    	}
    	
    	public void run(){
        	Log.e(TAG, "OnInitiateDiscoveryThread");
    		onInitiateDiscovery();
    		onInitiateDiscoveryThread = null;
    	}
    }
    
    private void onInitiateDiscoveryThreadSafe(){
    	if (onInitiateDiscoveryThread == null){
    		onInitiateDiscoveryThread = new OnInitiateDiscoveryThread();
    		onInitiateDiscoveryThread.start();
    	}
    }
    
    /**
     * Replaces any pending timer with one that fires after 5 s. When it fires and the session is
     * not connected, it either restarts discovery or, while connecting, schedules another 5 s
     * wait. A stop at t=0 during a connect is therefore checked again at 5, 10, 15 s until
     * bConnecting clears or the session connects.
     */
    public void onInitiateDiscovery()
    {
      Log.e(TAG, "onInitiateDiscovery ");
      if (discovertimer != null){
    	  discovertimer.cancel();
      }
      // Each call creates a new Timer and its thread; cancel ends the previous Timer's thread.
      discovertimer = new Timer();
      discovertimerTask = new TimerTask(){
          @Override
          public void run() {
        	  if (mEvent != UHHWirelessEvent.CONNECTED){
		          if (!bConnecting){
		        	  Log.e(TAG, "Discovery Timedout restart");
		        	  bDiscovering = false;
		        	  startDiscoveryInternalThreadSafe();
		          }
		          else{
		        	  // Connecting so dont interrupt.
		        	  Log.e(TAG, "Discovery Timedout but connecting so wait again");
		        	  onInitiateDiscovery();
		          }
        	  }
	      	bDiscoverTimerRunning = false;
          }
      };
      
      discovertimer.schedule(discovertimerTask, 5000);
      bDiscoverTimerRunning = true;
    }

    @Override
    public void cancelDiscovery()
    {
      Log.e(TAG, "cancelDiscovery ");
      // Cancelling discovery runs the full stop path, including a teardown and re-initialization
      // of the P2P session.
      this.stop();
    }

   
    /**
     * Forwards registration to mWirelessListener under managerLock and returns false in every
     * case.
     */
    @Override
    public boolean addUHHDeviceListener(UHHDevice device){
      Log.e(TAG, "[UHHWiFiDirectManager] [addUHHDeviceListener] about to synchronously add listener.");
      synchronized (managerLock) {
        mWirelessListener.addUHHDeviceListener(device);
      }
      Log.e(TAG, "[UHHWiFiDirectManager] [addUHHDeviceListener] synchronously added listener.");
      return false;
    }

    /**
     * Mirror of addUHHDeviceListener; it also returns false in every case.
     */
    @Override
    public boolean removeUHHDeviceListener(UHHDevice device){
      Log.e(TAG, "[UHHWiFiDirectManager] [removeUHHDeviceListener] about to synchronously remove listener.");
      synchronized (managerLock) {
        mWirelessListener.removeUHHDeviceListener(device);
      }
      Log.e(TAG, "[UHHWiFiDirectManager] [removeUHHDeviceListener] synchronously removed listener.");
      return false;
    }

    /**
     * On API 33 and above the internal receiver is registered with RECEIVER_NOT_EXPORTED, so only
     * broadcasts from this app reach it; the framework P2P receiver is registered without a flag.
     */
    public void registerReceivers() {
    	Log.e(TAG, "[UHHWiFiDirectManager]  registerReceivers."); 

        if (Build.VERSION.SDK_INT >= 33) {
            mWirelessListener.getContext().getApplicationContext().registerReceiver(uhhDeviceMonitor, intentFilterUHHDevice, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            mWirelessListener.getContext().getApplicationContext().registerReceiver(uhhDeviceMonitor, intentFilterUHHDevice);
        }
        mWirelessListener.getContext().getApplicationContext().registerReceiver(receiver, intentFilter);
    }
 
    /**
     * Must follow a matching registerReceivers, since Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    public void unregisterReceivers() {
    	Log.e(TAG, "[UHHWiFiDirectManager]  unregisterReceivers."); 
        mWirelessListener.getContext().getApplicationContext().unregisterReceiver(uhhDeviceMonitor);
        mWirelessListener.getContext().getApplicationContext().unregisterReceiver(receiver);
     }
    
   /**
    * Looks up the probe service by MAC and does nothing if none exists. Otherwise it stops that
    * device's connection and its JmDNS browser, removes the service, marks the session
    * DISCONNECTED, notifies listeners and finally deregisters the service from mWirelessListener.
    */
   void disconnectProbe(String macaddr){
    	Log.e(TAG, "[UHHWiFiDirectManager] [disconnectProbe] diconnecting probe = " + macaddr);
        UHHWirelessEvent wirelessEvent = UHHWirelessEvent.DISCONNECTED;
        ProbeCommunicationService listener = this.FindProbeListener(macaddr);
        if (listener != null){
        	this.disconnectUHHDevice(listener);
        	removedJmDNSThread(macaddr);
        	this.disconnectProbeListener(listener);
            mEvent = wirelessEvent;
            Log.e(TAG, "WiFi-Direct State: " + wirelessEvent);
            Log.e(TAG, "WiFi-Direct Listeners: " + mListeners.toString());
            NotifyUHHDeviceEvent(wirelessEvent, listener);
            this.removeUHHDeviceListener(listener);
        }
    }
    
    
    /**
     * Only CONNECTED, DISCONNECTED and DISCOVERED go to mWirelessListener, which is told first.
     * Every event then goes to each probe service.
     */
    public void NotifyUHHDeviceEvent(UHHWirelessEvent event, UHHDevice device){
        ArrayList<UHHWirelessDeviceListener> mCopy = new ArrayList<UHHWirelessDeviceListener>(mListeners.size());
    	Log.e(TAG, "[UHHWiFiDirectManager]  NotifyUHHDeviceEvent."); 
        if(event == UHHWirelessEvent.CONNECTED){
            mWirelessListener.onUHHWirelessEvent(event, device);
        }
        else if(event == UHHWirelessEvent.DISCONNECTED){
            mWirelessListener.onUHHWirelessEvent(event, device);
        }
        else if(event == UHHWirelessEvent.DISCOVERED){
        	mWirelessListener.onUHHWirelessEvent(event, device);
        }
        synchronized (managerLock) {
        	// Copying under the lock and calling outside it lets a callback add or remove services
        	// without a ConcurrentModificationException.
        	mCopy.addAll(mListeners);
        }
        
        Iterator<UHHWirelessDeviceListener> iter = mCopy.iterator();
        while (iter.hasNext()) {
 	        UHHWirelessDeviceListener l = (UHHWirelessDeviceListener) iter.next();
 	        // Called without managerLock, so a listener may call back into this manager.
 	        l.onWirelessDeviceEvent(event, device);
         }
    }
    
    @Override
    public boolean isAvailable()
    {
      Log.e(TAG, "[UHHWiFiDirectManager]  isAvailable = " + Boolean.toString(wifi.isWifiEnabled()));
      // Reports whether Wi-Fi itself is enabled, not whether P2P is active.
      return wifi.isWifiEnabled();
    }

    @Override
    public boolean isConnected()
    {
      boolean _isConnected = false;
      // mEvent becomes CONNECTED only when the probe-connected broadcast arrives in
      // setupUHHDeviceMonitor.
      if (mEvent == UHHWirelessEvent.CONNECTED)
      {
        Log.e(TAG, "[UHHWiFiDirectManager]  isConnected == TRUE."); 
        _isConnected = true;
      }
      else{
    	  Log.e(TAG, "[UHHWiFiDirectManager]  isConnected == FALSE");
      }
      
      return _isConnected;
    }

    public boolean isWifiP2pConnected()
    {
      Log.e(TAG, "[UHHWiFiDirectManager]  isWifiP2pConnected."); 
      // Requires both the P2P-enabled state from the broadcast and Wi-Fi being on; connect checks
      // this before issuing anything.
      return this.isWifiP2pEnabled && this.isAvailable();
    }

    @Override
    public boolean start() 
    {
    	Log.e(TAG, "[UHHWiFiDirectManager] start ");

    	// Spawns a StartThread only if none is pending, and returns false in every case.
    	if (startThread == null){
        	startThread = new StartThread();
        	startThread.start();
    	}

        return false;
    }
    
    /**
     * When connected it requests a forced reset, which ResetWifiInternal skips if mEvent is still
     * CONNECTED when it runs. Otherwise it clears the in-flight flags and re-issues discovery
     * directly on this thread.
     */
    class resetDataThread extends Thread
    {
    	public resetDataThread(){
    		 
    	}

    	
    	public void run(){
    		
        	Log.e(TAG, "resetDataThread");
        	
        	if (mEvent == UHHWirelessEvent.CONNECTED){
        		ResetWifi(true);
        	}
        	else{
        		bConnecting = false;
        		bDiscovering = false;
            	DiscoveryInternal();
        	}
        	mResetDataThread = null;
    	}
    }

    @Override
    public void resetData()
    {
    	Log.e(TAG, "resetData");
    	
    	// Skipped while a reset is running or a previous resetData thread has not finished.
    	if (!bResetting && mResetDataThread == null){
			mResetDataThread = new resetDataThread();
			mResetDataThread.start();
    	}
    }

    @Override
    public void onChannelDisconnected() {
      Log.e(TAG, "onChannelDisconnected");
      // On the first loss it restarts discovery and re-creates the channel with this object as its
      // ChannelListener. The swap is done under wifiManagerLock, so no command runs on the old
      // channel mid-swap.
      if (manager != null && !retryChannel) {
        Log.e(TAG, "channel lost. Trying again");
        resetData();
        retryChannel = true;
        synchronized (wifiManagerLock) {
	        channel = manager.initialize(mWirelessListener.getContext().getApplicationContext(),mWirelessListener.getContext().getMainLooper(), this);
        }
      } else {
        Log.e(TAG, "Severe! channel is probably lost premanently. Try Disable/Re-Enable P2P.");
      }
    }

    @Override
    public void updateThisDevice(WifiP2pDevice device)
    {
      Log.e(TAG, "[UHHWiFiDirectManager]  updateThisDevice."); 
      // Of these states only FAILED and UNAVAILABLE trigger any action, which is resetData.
      if (device.status == WifiP2pDevice.CONNECTED)
      {
    	  Log.e(TAG, "updateThisDevice connected");

      }
      else if (device.status == WifiP2pDevice.AVAILABLE)
      {
    	  Log.e(TAG, "updateThisDevice available "+device.deviceAddress);
      }
      else if (device.status == WifiP2pDevice.INVITED)
      {
    	  Log.e(TAG, "updateThisDevice invited");
      }
      else if (device.status == WifiP2pDevice.FAILED || device.status == WifiP2pDevice.UNAVAILABLE)
      {
    	  Log.e(TAG, "updateThisDevice failed or unavailable");
          resetData();
      }
    }

    /**
     * Used for both discoverPeers and stopPeerDiscovery. The superclass releases the waiting
     * thread first, then a failure clears bDiscovering and forces a reset.
     */
    private class DiscoverPeersActionListener extends WaitOnActionListener
    {	
        @Override
        public void onSuccess() 
        {	
          Log.e(TAG, "[UHHWiFiDirectManager]  DiscoverPeersActionListener Success"); 
          super.onSuccess();
        }

        @Override
        public void onFailure(int reason) 
        {	
          Log.e(TAG, "[UHHWiFiDirectManager]  DiscoverPeersActionListener Failure"); 
          super.onFailure(reason);
          bDiscovering = false;
          ResetWifi(true);
        }
    }
    
    /**
     * A failed group creation clears bDiscovering and forces a reset, after releasing the waiter.
     */
    private class CreateGroupActionListener extends WaitOnActionListener
    {
    	@Override
        public void onSuccess() 
        {	
          Log.e(TAG, "[UHHWiFiDirectManager]  CreateGroupActionListener Success"); 
          super.onSuccess();
        }

        @Override
        public void onFailure(int reason) 
        {	
          Log.e(TAG, "[UHHWiFiDirectManager]  CreateGroupActionListener Failure"); 
          super.onFailure(reason);
          bDiscovering = false;
          ResetWifi(true);
        }
    }
    
    /**
     * A failed connect forces a reset; bConnecting and connectingList are left for the reset's
     * Initialize and clear to handle.
     */
    private class ConnectActionListener extends WaitOnActionListener
    {
        @Override
        public void onSuccess() 
        {	
          Log.e(TAG, "[UHHWiFiDirectManager]  ConnectActionListener success."); 
          super.onSuccess();
        }

        @Override
        public void onFailure(int reason) 
        {	
          Log.e(TAG, "[UHHWiFiDirectManager]  ConnectActionListener failure."); 
          super.onFailure(reason);
          ResetWifi(true);
        }
    }
    
    /**
     * Issues a P2P connect only when disconnected, P2P is up, the manager is ENABLED and no
     * connect is pending for the same MAC. Returns true only when a new connect was sent. It takes
     * no lock; its callers hold managerLock.
     */
    private boolean connect(UHHDevice mUHH)
    {
    	boolean bConnect = false;
      
      WifiP2pConfig config = new WifiP2pConfig();
      Log.e(TAG, "connect " + mUHH.name);      
      
      // if we are disconnected
      // and the wifi p2p manager is connected
      // and we are enabled
      if (mEvent == UHHWirelessEvent.DISCONNECTED 
          && this.isWifiP2pConnected() 
          && mStatus == UHHWirelessStatus.ENABLED){
    	  // and Make sure this device is not already in the connectingList
    	  boolean bConnectNeeded = true;
    	  // The duplicate check compares MAC addresses case-insensitively, so a retry for a device
    	  // already in progress is skipped.
    	  for (UHHDevice d : connectingList){
    		  if (d.macaddress.equalsIgnoreCase(mUHH.macaddress)){
    			  bConnectNeeded = false;
    			  break;
    		  }
    	  }

    	  if (bConnectNeeded){
    		  connectingList.add(mUHH);
    		  bConnecting = true;
    	  }
    	  else{
    		  Log.e(TAG, "[UHHWiFiDirectManager]  connect " + mUHH.name + " already connecting");
    	  }
    		  
    	  bConnect = bConnectNeeded;
      }
      
      if (bConnect == true){
	      Log.e(TAG, "[UHHWiFiDirectManager]  connecting " + mUHH.name);      
	      config.deviceAddress = mUHH.macaddress;
	      // Push-button WPS, so no PIN exchange is needed with the peer.
	      config.wps.setup = WpsInfo.PBC;
	      // Group owner intent ranges from 0 to 15; 4 leans toward the peer becoming group owner,
	      // which decides whether onConnectionInfoAvailable browses with JmDNS or opens a socket.
	      config.groupOwnerIntent = 4;
	      ConnectActionListener l = new ConnectActionListener();
	      
          WaitOnManagerTimerTask t = new WaitOnManagerTimerTask(WiFiManagerCommands.connect, config, l);
	      Handler h = new Handler(mWirelessListener.getContext().getApplicationContext().getMainLooper());
	      h.post(t);
	      Log.e(TAG, "connect call waiting " + mUHH.name);
	      try {
	  		// A timeout is only logged; the 35 s watchdog below still starts.
	  		if (!t.listener.WaitOn.tryAcquire(3000, TimeUnit.MILLISECONDS)){
		    	  Log.e(TAG, "[UHHWiFiDirectManager] connecting timedout! " + mUHH.name);
	    	  }
	  	  } catch (InterruptedException e) {
	    	  e.printStackTrace();
	  	  }
	      Log.e(TAG, "connect call returned " + mUHH.name);
	      connectionTimeoutWatcher(mUHH);
	      // Putting resetLastTime 30 s in the future makes ResetWifiInternal drop non-forced
	      // resets for about 40 s. For example, with t the connect time, a request at t+20 s gives
	      // now minus resetLastTime = -10000, which is under 10000.
	      resetLastTime = System.currentTimeMillis() + getResetWaitTime();
	      // Also holds off a full Wi-Fi toggle for the next 30 s of resets.
	      resetNetworkTime = System.currentTimeMillis();
	      startLastTime = System.currentTimeMillis();
      }
      else{
    	  Log.e(TAG, "[UHHWiFiDirectManager]  already connecting " + mUHH.name);
      }   
      return bConnect;
    }
    
    /**
     * Acts only while bConnecting is set: it stops each connecting device's probe, empties
     * peersList and cancels the pending P2P connect, waiting up to 3 s. connectingList itself is
     * left for the reset code, which clears it after Initialize.
     */
    private void stopConnecting()
    {
      Log.e(TAG, "[UHHWiFiDirectManager]  stopConnecting."); 
      
      synchronized (managerLock) {
    	  if (this.bConnecting == true){
    		  bConnecting = false;
    	      for (UHHDevice d : connectingList){
    	        disconnectUHHDevice(d);
    	      }
    	      peersList.clear();

    	      WaitOnManagerTimerTask t = new WaitOnManagerTimerTask(WiFiManagerCommands.cancelConnect);
    	      Handler h = new Handler(mWirelessListener.getContext().getMainLooper());
    	      h.post(t);
    	      try {
    	  		t.listener.WaitOn.tryAcquire(3000, TimeUnit.MILLISECONDS);
    	  	  } catch (InterruptedException e) {
    	    	  e.printStackTrace();
    	  	  }
    	  }
    	      
      }
    }
    
    /**
     * Android NSD browser for a service type. run starts DNS-SD discovery, each found service is
     * passed to resolveService, and resolved details are only logged.
     */
    final class FindServicesNSD implements NsdManager.DiscoveryListener, NsdManager.ResolveListener {
        /**
         * Shadows the outer TAG, so log lines from this class carry its own tag.
         */
        private static final String TAG = "FindServicesNSD";

        private NsdManager manager;
        private String serviceType;

        FindServicesNSD(NsdManager manager, String serviceType) {
            this.manager = manager;
            this.serviceType = serviceType;
        }
        
        void run() {
            manager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, this);
        }

        @Override
        public void onDiscoveryStarted(String regType) {
            Log.e(TAG, "onDiscoveryStarted");
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "onStartDiscoveryFailed(" + serviceType + ", " + errorCode);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.e(TAG, "onDiscoveryStopped");
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "onStartDiscoveryFailed(" + serviceType + ", " + errorCode);
        }

        @Override
        public void onServiceFound(NsdServiceInfo info) {
            Log.e(TAG, "onServiceFound(" + info + ")");
            Log.e(TAG, "name == " + info.getServiceName());
            Log.e(TAG, "type == " + info.getServiceType());

            serviceFound(info);
        }

        @Override
        public void onServiceLost(NsdServiceInfo info) {
            Log.e(TAG, "onServiceLost(" + info + ")");
        }

        @Override
        public void onResolveFailed(NsdServiceInfo info, int errorCode) {
            Log.e(TAG, "onResolveFailed(" + info + ", " + errorCode);
        }

        @Override
        public void onServiceResolved(NsdServiceInfo info) {
            Log.e(TAG, "onServiceResolved(" + info + ")");
            Log.e(TAG, "name == " + info.getServiceName());
            Log.e(TAG, "type == " + info.getServiceType());
            Log.e(TAG, "host == " + info.getHost());
            Log.e(TAG, "port == " + info.getPort());
        }

        private void serviceFound(NsdServiceInfo info) {
            manager.resolveService(info, this);
        }
    }
    
    /**
     * JmDNS listener for one browser; jmdns must be assigned before serviceAdded is delivered,
     * since it is used to request details.
     */
    class ServiceListenerExtended implements ServiceListener {
    	public JmDNS jmdns;
      @Override
      public void serviceResolved(ServiceEvent ev) {
        Log.e(TAG,"serviceResolved " +  ev.getName());
        // Uses the first resolved address; an event with an empty address array would throw here.
        startSocketConnection s = new startSocketConnection(ev.getInfo().getName(), ev.getInfo().getPort(), ev.getInfo().getInetAddresses()[0]);
        s.start();
      }

      @Override
      public void serviceAdded(ServiceEvent event){
        // Ask for the service details so serviceResolved gets called
        jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
      }
      
      @Override
      public void serviceRemoved(ServiceEvent event) {
      }
    }
    
    /**
     * Opens the probe session on its own thread, from a JmDNS resolution or a client-side group
     * formation.
     */
    class startSocketConnection extends Thread
    {
    	String mName;
    	int mPort;
    	InetAddress mHost;
    	ServiceEvent ev;
    	
    	startSocketConnection(String Name, int Port, InetAddress host){
    		mName = Name;
    		mPort = Port;
    		mHost = host;
        }
        
        /**
         * The name must match a connectList entry case-insensitively, or nothing happens; an
         * existing service for that device's MAC also stops it. Otherwise, under managerLock, it
         * ends JmDNS browsing and peer discovery, cancels the 35 s watchdog, then creates,
         * registers and starts a ProbeCommunicationService for the host and port.
         */
        public void run() {
        	super.run();
        	
        	Log.e(TAG,"startSocketConnection " +  mName);
    	    int port = mPort;  
    	    InetAddress host = mHost;
    	    
            UHHDevice known = FindUHHDeviceToConnect(mName);
            ProbeCommunicationService listener = (known == null) ? null : FindProbeListener(known.macaddress);
            if (listener == null){
            	synchronized (managerLock){
	            	// Safe to call with managerLock held because each browser sets bExited before
	            	// it waits for this lock in removeJmDNSThread.
	            	stopAllJmDNSThreads();
	            	sendStopPeerDiscovery();
	              // Looked up again under the lock, because the list may have changed since the
	              // first unlocked check.
	              UHHDevice d = FindUHHDeviceToConnect(mName);
	              if (d != null){
	                cancelConnectionTimeout(d);
	                ProbeCommunicationService cl = new ProbeCommunicationService(mName, d.address, d.macaddress, host.getHostAddress(), port);
	                mListeners.add(cl);
	                addUHHDeviceListener(cl);
	                cl.start();
	              }
            	}
            }
        	}

    }

    
    /**
     * Replaces any watchdog on the device with one that fires after 35 s and hands off to
     * ConnectionTimeoutThread. startSocketConnection and the disconnect paths cancel it.
     */
    public void connectionTimeoutWatcher(UHHDevice device)
    {
      Log.e(TAG, "[UHHWiFiDirectManager]  connectionTimeoutWatcher."); 
      ConnectionTimeoutTimerTask r = new ConnectionTimeoutTimerTask(device);
      synchronized (managerLock) {
	      if (device.connectionTimeoutTimer != null)
	      {
	        device.connectionTimeoutTimer.cancel();
	      }
	      device.connectionTimeoutTimer = new Timer();
	      // A cancelled Timer cannot be rescheduled, which is why a new Timer is created above for
	      // each watch.
	      device.connectionTimeoutTimer.schedule(r, 35000);
      }
    }

    /**
     * Cancels the Timer but keeps the reference; Timer.cancel may be called repeatedly with no
     * effect.
     */
    public void cancelConnectionTimeout(UHHDevice d)
    {
    	
    	Log.e(TAG, "cancelConnectionTimeout " + d.name);
    	
    	synchronized (managerLock) {
      		if (d.connectionTimeoutTimer != null)
      		{
      			d.connectionTimeoutTimer.cancel();
      		}
            Log.e(TAG, "cancelConnectionTimeout canceled " + d.name);
    	}
    }
    
    /**
     * Clears both modes, the in-flight flags and the stamps, tears down every connecting device
     * and probe service, and closes all JmDNS browsers. The zeroed stamps let the next start or
     * startDiscovery pass its 60 s check; connectList is kept.
     */
    private void stopInternal()
    {
        Log.e(TAG, "stopInternal");
        synchronized (managerLock) {
        	discoverLastTime = 0;
        	startLastTime = 0;
        	bDiscoveringMode = false;
        	bStartingMode = false;
        	bConnecting=false;
        	bDiscovering=false;
      		disconnectAllUHHDevices();
      		mEvent = UHHWirelessManager.UHHWirelessEvent.DISCONNECTED;
      		mStatus = UHHWirelessManager.UHHWirelessStatus.ENABLED;
      		stopAllJmDNSThreads();
        }
    }
    
    /**
     * Runs stopInternal, then the same reinitialization as the light reset path inline, with no
     * throttle and no Wi-Fi toggle.
     */
    class StopThread extends Thread
    {    	
    	UHHDevice param;

    	public StopThread(){
    	}
    	
    	public void run(){
    		startLastTime = 0;
        	Log.e(TAG, "stopTask");
    		stopInternal();
    		
        	synchronized (managerLock) {
        		resetLastTime = System.currentTimeMillis();
                bResetting = true;
            	Log.e(TAG, "ResetWifi OK");
            	Initialize();
    			mEvent = UHHWirelessEvent.DISCONNECTED;
    			connectingList.clear();
                bResetting = false;
                // Both modes were cleared by stopInternal, so this starts nothing unless another
                // thread set a mode in between.
                restartCurrentState();
    		}    		
    		stopThread = null;
    	}    	
    }
    
    @Override
    public void stop()
    {
    	Log.e(TAG, "stop");
    	
    	// Ignored while a previous StopThread is still running.
    	if (stopThread == null){
        	stopThread = new StopThread();
        	stopThread.start();
    	}
    }

    @Override
    public void pause()
    {
      Log.e(TAG, "pause");
      this.stop();
    }

    @Override
    public int getNumberOfVelletiaDevices()
    {
      Log.e(TAG, "[UHHWiFiDirectManager]  getNumberOfVelletiaDevices."); 
      // Counts the probe services currently registered, read without managerLock.
      return this.mListeners.size();
    }

    /**
     * If this side is group owner, it starts a JmDNS browser on the owner address through setUp.
     * If it is a client, it opens a socket to the owner on port 23, named after the oldest
     * connectingList entry. If no group is formed, nothing happens.
     */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo p2pInfo)
    {
      Log.e(TAG, "onConnectionInfoAvailable");
      
      InetAddress groupOwnerAddress = p2pInfo.groupOwnerAddress;
      InetAddress[] gHosts = new InetAddress[] { groupOwnerAddress };
      
      if (p2pInfo.groupFormed && p2pInfo.isGroupOwner) {
        // if this device is the group owner
    	bGroupFormed = true;
        setUp(p2pInfo.groupOwnerAddress);
      } 
      else if (p2pInfo.groupFormed) {
    		UHHDevice D = null;
    		synchronized (managerLock) {
    			if (this.connectingList.size() > 0){
    				// Only the first entry is used, so with several pending connects the oldest
    				// name is paired with this group.
    				D = connectingList.get(0);
    			}
    		}
        
            // Connect to the group owner on port 23
	        if (D != null){
	            new startSocketConnection(D.name, 23, gHosts[0]).start();
	            bGroupFormed = true;
	        }
      }
    }

    @Override
    public void setIsWifiP2pEnabled(boolean state)
    {
      Log.e(TAG, "setIsWifiP2pEnabled " + Boolean.toString(state)); 
      // Set from the P2P state broadcast and read by isWifiP2pConnected; on false, isConnected is
      // called, which only logs the current state.
      isWifiP2pEnabled = state;
      
      if (state == false){
        this.isConnected();
      }
    }

    /**
     * Runs when the 35 s watchdog fires: it stops the device's probe if any. If the session still
     * is not connected, it also cancels the pending P2P connect, waiting up to 3 s, and forces a
     * reset.
     */
    class ConnectionTimeoutThread extends Thread
    {
    	UHHDevice mDevice;
    	public boolean cancel = false;
    	
    	public ConnectionTimeoutThread(UHHDevice d){
    		mDevice = d;
        }
    	
    	public void cancel(){
    		cancel = true;
    	}
 	    public void run() {
	    	synchronized (managerLock) {
	    		disconnectUHHDevice(mDevice);
	    		
	    		if (mEvent != UHHWirelessEvent.CONNECTED){
		        	Log.e(TAG, "ConnectionTimeoutTimerTask timedout " + mDevice.name);
		
		        	WaitOnManagerTimerTask t = new WaitOnManagerTimerTask(WiFiManagerCommands.cancelConnect);
		            Handler h = new Handler(mWirelessListener.getContext().getApplicationContext().getMainLooper());
		            h.post(t);
		            try {
		        		t.listener.WaitOn.tryAcquire(3000, TimeUnit.MILLISECONDS);
		    	  	} catch (InterruptedException e) {
		    	    	e.printStackTrace();
		    	  	}
		            // Stamping now makes the forced reset take the light path, with no Wi-Fi
		            // toggle, because fewer than 30 s have passed since this stamp.
		            resetNetworkTime = System.currentTimeMillis();
		            ResetWifi(true);
	    		}
	    	}
	    }
    }


    /**
     * Issues one connect for its device under managerLock, unless cancel was set before run began.
     */
    class ConnectionTimerThread extends Thread
    {
    	UHHDevice mDevice;
    	public boolean cancel = false;
    	
    	public ConnectionTimerThread(UHHDevice d)
    	{
    		mDevice = d;
        }
    	
    	public void cancel()
    	{
    		cancel = true;
    	}
 	    public void run(){
	        if (!cancel){
	        	synchronized (managerLock) {
		          Log.e(TAG, "ConnectionTimerTask " + mDevice.name);

		          connect(mDevice);
		        }
	        }
	      }      
    }

    /**
     * Runs on the watchdog's Timer thread; the work moves to a new thread, so the Timer's own
     * thread does not wait on managerLock.
     */
    class ConnectionTimeoutTimerTask extends TimerTask 
    {

      UHHDevice device;
      public ConnectionTimeoutTimerTask(UHHDevice d)
      {
        this.device = d; 
      }
      
      public void run() {
    	  new ConnectionTimeoutThread(device).start();
      }
    };


    /**
     * Lets a worker thread block until an asynchronous P2P action reports back. The constructor
     * takes the only permit, so the creator's tryAcquire waits until onSuccess or onFailure
     * releases it. If that acquire is interrupted, the permit stays free and the later wait
     * returns at once.
     */
    private class WaitOnActionListener implements WifiP2pManager.ActionListener
    {
        public Semaphore WaitOn = new Semaphore(1);
        /**
         * Set by WaitOnManagerTimerTask.run before the manager call; both callbacks log it, so
         * they rely on it being set.
         */
        public WiFiManagerCommands mCommand;

        public WaitOnActionListener(){
            try {
                WaitOn.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSuccess()
        {
            Log.e(TAG, "[UHHWiFiDirectManager]  WaitOnActionListener " + mCommand.toString() + " Success");
            WaitOn.release();
        }

        @Override
        public void onFailure(int reason)
        {
            Log.e(TAG, "[UHHWiFiDirectManager]  WaitOnActionListener " + mCommand.toString() + " failed. reason = " + reason);
            WaitOn.release();
        }
    }

    /**
     * Runnable posted to the main looper; it records the command on the listener, then calls the
     * matching WifiP2pManager method under wifiManagerLock on the current channel. The empty
     * commands and initialize call no listener, so a thread waiting on one of them runs into its 3
     * s timeout.
     */
    class WaitOnManagerTimerTask implements Runnable 
    {
        public WaitOnActionListener listener;
        WiFiManagerCommands mCommand;
        /**
         * Only the connect command reads this; the other constructors leave an empty config.
         */
        WifiP2pConfig mConfig = new WifiP2pConfig();
        
        public WaitOnManagerTimerTask(WiFiManagerCommands command){
            mCommand = command;
            listener = new WaitOnActionListener();
        }
        
        public WaitOnManagerTimerTask(WiFiManagerCommands command, WifiP2pConfig config, WaitOnActionListener wl){
            mCommand = command;
            mConfig = config;
            listener = wl;
        }
        
        public WaitOnManagerTimerTask(WiFiManagerCommands command, WaitOnActionListener wl){
            mCommand = command;
            listener = wl;
        }
        
        public void run() {
            listener.mCommand = mCommand;

            synchronized (wifiManagerLock) {
                switch (mCommand)
                {
                    case initialize:
                    {
                        manager.initialize(mWirelessListener.getContext().getApplicationContext(), mWirelessListener.getContext().getMainLooper(), null);
                    }
                    break;
                    case createGroup:
                    {
                        manager.createGroup(channel, listener);
                    }
                    break;
                    case removeGroup:
                    {
                        manager.removeGroup(channel, listener);
                    }
                    break;
                    case discoverPeers:
                    {
                        manager.discoverPeers(channel, listener);
                    }
                    break;
                    case stopPeerDiscovery:
                    {
                        manager.stopPeerDiscovery(channel, listener);
                    }
                    break;
                    case cancelConnect:
                    {
                        manager.cancelConnect(channel, listener);
                    }
                    break;
                    case connect:
                    {
                        manager.connect(channel, mConfig, this.listener);
                    }
                    break;
                    case requestGroupInfo:
                    {
                    }
                    break;
                    case cancelGroupInfo:
                    {
                    }
                    break;
                    case discoverService:
                    {
                    }
                    break;
                    case resolveService:
                    {
                    }
                    break;
                }
            }
        }
    }
    
    class StartThread extends Thread
    {	
    	public StartThread(){
    		
    	}
    	
    	/**
    	 * Switches to auto-connect mode at most once per 60 s, and only while no connect is
    	 * pending. The stamp is set even when bConnecting blocks the switch, so a start 10 s into
    	 * a connect and another 30 s later both change nothing.
    	 */
    	public void run(){
			Log.e(TAG, "StartTimerTask ");
			
			if (!bInitialized){
            	Log.e(TAG, "StartTimerTask but not initialized so wait a second");
				WaitForInitialize();
			}

	        synchronized (managerLock) {
				// Leaving another mode zeroes the stamps, so the 60 s test below passes at once.
				if (!bStartingMode){
					// Not restarting so reset the timers to get everything restarted.
					resetLastTime = 0;
					startLastTime = 0;				
				}
				
	        	if (System.currentTimeMillis() - startLastTime >= 60000){
	        		//Started for real.
	        		startLastTime = System.currentTimeMillis ();  
	        		
	        		if (!bConnecting){		
		    			discoverLastTime = 0;
		    			stopInternal();
		    			mEvent = UHHWirelessEvent.DISCONNECTED;
		    			mStatus = UHHWirelessStatus.ENABLED;
		    			bDiscoveringMode = false;
		    			bStartingMode = true;
		    			// Non-forced; resetLastTime is 0 only when the mode was just entered,
		    			// otherwise a recent reset can drop it.
		    			ResetWifi(false);
	        		}
				}
			}
			
			// Cleared outside the lock, so a start() that comes during the locked section is still
			// ignored.
			startThread = null;
	    }
    }

    class addDeviceThread extends Thread
    {
    	String addName;
    	String addAddress;
    	String addMacAddress;
    	
    	addDeviceThread(String name, String address, String macaddress){
    		addName = name;
    		addAddress = address;
    		addMacAddress = macaddress;
        }
    	
 	    /**
 	     * Adds a new device only when no entry has the same name case-insensitively; a same-named
 	     * device with a different MAC is ignored.
 	     */
 	    public void run(){
 	    	Log.e(TAG, "addDeviceThread " + addName + " " + addMacAddress + " " + addAddress);
 	    	synchronized (managerLock) {
	 	    	UHHDevice mDevice = null;
	         	mDevice = FindUHHDeviceToConnect(addName);
	          
	         	if (mDevice == null){
	         		Log.e(TAG, "addDeviceThread Device not found in list: " + addName + " " + addMacAddress + " " + addAddress);
	         			connectList.add(makeUHHDevice(addName, addAddress, addMacAddress));        		
	         	}
	        }
	    }      
    }

    class removeDeviceThread extends Thread
    {
    	String addName;
    	String addAddress;
    	String addMacAddress;
    	
    	removeDeviceThread(String name, String address, String macaddress){
    		addName = name;
    		addAddress = address;
    		addMacAddress = macaddress;
        }
    	
 	    /**
 	     * Matches on MAC only; the first match has its probe stopped, is removed from connectList,
 	     * and the first ConnectionTimerThread for that MAC is cancelled and dropped.
 	     */
 	    public void run(){
 	    	Log.e(TAG, "removeDeviceThread " + addName + " " + addMacAddress + " " + addAddress);
 		    Log.e(TAG, "RemoveUHHDeviceThread ");
 		    
 		    synchronized (managerLock) {
	 		    UHHDevice tmpUHH = null;
	            for (UHHDevice UHH : connectList)
	            {
	              if (UHH.macaddress.equalsIgnoreCase(addMacAddress))
	              {
	            	tmpUHH = UHH;
	            	break;
	              }
	            }
	            if (tmpUHH != null){
	                disconnectUHHDevice(tmpUHH);
	                try {
	                	// The removal is wrapped so that any exception from it is swallowed.
	                	connectList.remove(tmpUHH);
	                }
	                catch (Exception ex){
	                	
	                }
	                ConnectionTimerThread ti = null;
	                for (ConnectionTimerThread UHH : peersList){
	  	              if (UHH.mDevice.macaddress.equalsIgnoreCase(addMacAddress))
	  	              {
	  	            	ti = UHH;
	  	            	UHH.cancel();
	  	            	break;
	  	              } 	                	
	                }
	                if (ti != null){
	                	peersList.remove(ti);
	                }
	            }
 		    }
	    }      
		}

    class RemoveUHHDeviceThread extends Thread
    {
    	String mMACAddress;
    	
    	public RemoveUHHDeviceThread(String macaddress){
    		mMACAddress = macaddress;
        }
    	
 	    /**
 	     * Same removal as removeDeviceThread, keyed by a MAC passed in directly.
 	     */
 	    public void run(){
 		    Log.e(TAG, "RemoveUHHDeviceThread ");
 		    
 		    synchronized (managerLock) {
	 		    UHHDevice tmpUHH = null;
	            for (UHHDevice UHH : connectList)
	            {
	              if (UHH.macaddress.equalsIgnoreCase(mMACAddress))
	              {
	            	tmpUHH = UHH;
	            	break;
	              }
	            }
	            if (tmpUHH != null){
	                disconnectUHHDevice(tmpUHH);
	                try {
	                	connectList.remove(tmpUHH);
	                }
	                catch (Exception ex){
	                	
	                }
	                ConnectionTimerThread ti = null;
	                for (ConnectionTimerThread UHH : peersList){
	  	              if (UHH.mDevice.macaddress.equalsIgnoreCase(mMACAddress))
	  	              {
	  	            	ti = UHH;
	  	            	UHH.cancel();
	  	            	break;
	  	              } 	                	
	                }
	                if (ti != null){
	                	peersList.remove(ti);
	                }
	            }
 		    }
	    }      
    }

    class AddUHHDeviceThread extends Thread
    {
    	UHHDevice mDevice;
    	
    	public AddUHHDeviceThread(UHHDevice d){
    		mDevice = d;
        }
    	
 	    /**
 	     * Adds a prebuilt device only when its name is not already listed, compared
 	     * case-insensitively.
 	     */
 	    public void run(){
 	    	Log.e(TAG, "AddUHHDeviceThread ");
 	    	synchronized (managerLock) {
	         	if (FindUHHDeviceToConnect(mDevice.name) == null){
	         		connectList.add(mDevice);
	         	}
	        }
	    }      
    }

    class DiscoverInternalThread extends Thread
    {	
    	public DiscoverInternalThread(){
    		
    	}
    	
    	/**
    	 * Holds managerLock while waiting up to about 1000 ms for bNetworkUp, then requests
    	 * discovery. The 1 s sleep happens outside the lock before the handle is cleared, so
    	 * restart requests during that second are dropped.
    	 */
    	public void run(){
    		synchronized (managerLock) {
	    		int i = 1000;
				Log.e(TAG, "DiscoverInternalTimerTask");
				while (!bNetworkUp && i > 0){
					// Give the network a chance to come up, waiting
					// up to 1 second.
					i--;
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
	        	DiscoveryInternal();
    		}
    		
    		try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		
    		startDiscoveryinternalThread = null;
	    }
    }

    class HandleNewPeersThread extends Thread
    {
    	List<PeerData> mPeers = null;
    	/**
    	 * Copies each peer's name and MAC in the constructor, on the calling thread, so run does
    	 * not read the framework list later.
    	 */
    	public HandleNewPeersThread(WifiP2pDeviceList peers){
    		mPeers = new ArrayList<PeerData>(peers.getDeviceList().size());
    		for (WifiP2pDevice device : peers.getDeviceList()) {
    			PeerData pd = new PeerData();
    			pd.deviceName = device.deviceName;
    			pd.deviceAddress = device.deviceAddress;
    			mPeers.add(pd);
    		}
    	}
    	
    	public void run(){
		      Log.e(TAG, "[UHHWiFiDirectManager]  onPeersAvailableThread."); 

    		List<UHHDevice> peersTmp = new ArrayList<UHHDevice>();

			// Peers reported during a reset are discarded; discovery restarts after the reset
			// anyway.
			if (bResetting){
				return;
			}
    		synchronized (managerLock) {
  		      Log.e(TAG, "[UHHWiFiDirectManager]  onPeersAvailableThread parsing."); 
  		      
	    		// Peers are handled only while enabled and not connected.
	    		if (mStatus == UHHWirelessManager.UHHWirelessStatus.ENABLED && mEvent == UHHWirelessManager.UHHWirelessEvent.DISCONNECTED)
    	        {
    	          for (PeerData device : mPeers) {
  	        	      // Locale.ROOT keeps the upper-casing independent of the device locale, which
  	        	      // matters for letters such as i in Turkish.
  	        	      if (device.deviceName.toUpperCase(Locale.ROOT).contains("WIFIBRIDGE")){
  	        	    	  // Found a VELLETIA Wireless Accessory
  	        	    	  Log.e(TAG, "[UHHWiFiDirectManager]  onPeersAvailableThread found a WIFIBRIDGE. "+ device.deviceName.toUpperCase()); 

    			          // Discovery mode reports the peer; starting mode connects it if its MAC
    			          // is in connectList, and connect itself skips devices already in
    			          // progress.
    			          if (bDiscoveringMode)
    			          {
    			        	  sendDiscoveredDevice(device);
    			          }
    			          else if (bStartingMode)
    			          {
    			            // Make sure we need to be connecting to this accessory
    			            for (UHHDevice UHH : connectList)
    			            {
    			              if (UHH.macaddress.equalsIgnoreCase(device.deviceAddress)){
      		      		          Log.e(TAG, "[UHHWiFiDirectManager]  WIFIBRIDGE in connectList so request connect . "+ device.deviceName.toUpperCase());
        			        	  connect(UHH);
    			              }
    			            }
    			          }
  	        	      }
    	          }
    	    	}
    		}
    	}
	}
    
    /**
     * JmDNS browser for one group owner address, run on its own thread. It holds a multicast lock
     * and makes up to two attempts while connecting. Each attempt creates JmDNS, browses type,
     * keeps it open for about 30 s while polling exit conditions every millisecond, then tears it
     * down. After the loop it releases the lock, sets bExited and removes itself from the list.
     */
    public class MyJmDNSRunThread implements Runnable
	{
		InetAddress m_address = null;
		JmDNS m_jmdns = null;
		private ServiceListenerExtended m_listener = null; 
		/**
		 * Volatile so that close, called on another thread, is seen by the polling loops.
		 */
		volatile boolean bRun = true;
		volatile boolean bExit = false;
		boolean bError = false;
		volatile boolean bExited = false;
		public MyJmDNSRunThread(InetAddress ia){
			m_address = ia;
		}
		
		/**
		 * Requests the loop to stop, then spins until run sets bExited. That can take the current
		 * creation attempt, up to a millisecond of polling, and the 3 s pause after an exit
		 * request, so callers holding managerLock block that long.
		 */
		public void close(){
			bExit = true;
			bRun = false;
			while (!bExited){
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	
		@Override
		public void run() {
		    long tid = android.os.Process.myTid();
		    Log.e(TAG, "[UHHWiFiDirectManager] " + tid +  " JmDNS started " + m_address.toString());
		    int retryCount = 2;

		    boolean bShort = false;
		    
            // Android Wi-Fi drops incoming multicast unless a multicast lock is held, and JmDNS
            // depends on multicast.
            MulticastLock multicastLock = wifi.createMulticastLock("com.alrevel.uhhservice");
            // Reference counted, so this acquire is balanced by exactly one release on each exit
            // branch below.
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
		    
		    // Browsing continues only while a connect is pending, enabled, not closed and not
		    // connected, and at most two counted attempts remain.
		    while (bConnecting && !bExit && bRun 
		            && mEvent != UHHWirelessEvent.CLOSED
		            && mStatus == UHHWirelessStatus.ENABLED
		            && mEvent != UHHWirelessEvent.CONNECTED
		            && retryCount > 0){
		        Log.e(TAG, "[UHHWiFiDirectManager] " + tid +  " JmDNS Setup. " + m_address.toString());
		        bError = false;
		        retryCount--;
		        try {
	              if (m_address == null){
    		        	m_jmdns = JmDNS.create("NULL ADDR");
	              }
	              else{
	                  m_jmdns = JmDNS.create(m_address, m_address.toString());
	              }
	              m_listener = new ServiceListenerExtended();
	              m_jmdns.addServiceListener(type, m_listener);
	              m_listener.jmdns = m_jmdns;
		        }
		        catch (Exception ex){
		            // A missing P2P adapter ends the thread once the short wait after this attempt
		            // is over.
		            if ("No p2p adapter found.".equalsIgnoreCase(ex.getMessage())){
		                bExit = true;
		            }
		            else if (ex.getMessage() != null && ex.getMessage().toLowerCase().startsWith("No address associated with interface:".toLowerCase())){
		                // A missing interface address is treated as transient: the attempt is not
		                // counted and the wait shortens to about 1 s. The loop therefore retries
		                // every second while the conditions hold, and bShort stays set for the
		                // remaining attempts.
		                bShort = true;
		                retryCount++;
		            }
		            ex.printStackTrace();
		            bError = true;
		            Log.e(TAG, "[UHHWiFiDirectManager] " + tid +  " JmDNS search FAILED " + m_address.toString());
		        }
		        
		        if (!bError){
		            Log.e(TAG, "[UHHWiFiDirectManager] " + tid +  " JmDNS search SUCCESS " + m_address.toString());
		        }

             if (bShort){
                 for (int cnt = 0; cnt < 1000; cnt++) {
                     if (!bConnecting
                             || bExit
                             || !bRun
                             || mEvent == UHHWirelessEvent.CLOSED
                             || mStatus != UHHWirelessStatus.ENABLED
                             || mEvent == UHHWirelessEvent.CONNECTED)
                     {
                     	Log.e(TAG, "[UHHWiFiDirectManager] " + tid +  " JmDNS Exit Request: " + m_address.toString());
                         break;
                     }
                     try {
                         Thread.sleep(1);
                     } catch (InterruptedException e) {
                         e.printStackTrace();
                     }
                 }
             }
             else {
         		  // About 30 s of browsing per successful attempt, ended early by any exit
         		  // condition.
         		  for (int cnt = 0; cnt < 30000; cnt++) {
         			  if (!bConnecting
         					  || bExit
         					  || !bRun
         					  || mEvent == UHHWirelessEvent.CLOSED
         		              || mStatus != UHHWirelessStatus.ENABLED
         		              || mEvent == UHHWirelessEvent.CONNECTED)
         			  {
         		    	  Log.e(TAG, "[UHHWiFiDirectManager] " + tid +  " JmDNS Exit Request: " + m_address.toString());
         		    	  break;
         			  }
         				  
         			  try {
         				  Thread.sleep(1);
         			  } catch (InterruptedException e) {
         				  e.printStackTrace();
         			  }
         		  }
             }
             
             // Teardown runs only if creation succeeded; after an error m_jmdns may be null or
             // half built.
             if (!bError)
             {
            	 m_jmdns.removeServiceListener(type, m_listener);
            	 m_jmdns.unregisterAllServices();
            	 try {
            		 m_jmdns.close();
            	 } catch (IOException e) {
            		 e.printStackTrace();
            	 }
             }
             m_jmdns = null;
             m_listener = null;
		    }
		    
		    String release = Build.VERSION.RELEASE;
		    // For this release string, bExited is set before the lock is released and the 3 s
		    // pause is skipped; on other releases an exit request waits 3 s before bExited is set.
		    if (release.equalsIgnoreCase("4.2.2"))
		    {
		    	bExited = true;
		        multicastLock.release();
		    }
		    else
		    {
		        multicastLock.release();
		        if (bExit)
	            {
	    		    try {
	    		    	Thread.sleep(3000);
	    			} catch (InterruptedException e) {
	    				e.printStackTrace();
	    			}
	            }
		    	bExited = true;
		    }
		    // Runs after bExited is set, so a thread in close that holds managerLock has already
		    // returned before this call needs the lock.
		    removeJmDNSThread(this);
		    Log.e(TAG, "[UHHWiFiDirectManager] " + tid +  " JmDNS Exited" + m_address.toString());
		  }	}
	
    /**
     * Removes by identity under managerLock; an entry already removed by a closer is simply not
     * found.
     */
    public void removeJmDNSThread(MyJmDNSRunThread mt)
    {
    	synchronized (managerLock) {
	    	        if (MyJmDNSRunThreadList.size() > 0){
	    	        	if (mt != null){
	    	                try {
	    	                    MyJmDNSRunThreadList.remove(mt);
	    	                }
	    	                catch (Exception ex){
	    	                }
	    	        	}
	    	        }
    	}
    }

	/**
	 * Finds the first browser whose host address text contains the given string, removes it from
	 * the list, then closes it, blocking until it exits.
	 */
	private void removedJmDNSThread(String macaddr){
    	Log.e(TAG, "[UHHWiFiDirectManager]  removedJmDNSThread."); 
    	synchronized (managerLock) {
            MyJmDNSRunThread mt = null;

            for (MyJmDNSRunThread m : MyJmDNSRunThreadList){          		
          	  if (m.m_address.getHostAddress().contains(macaddr)){
          		mt = m;
           			break;
          	  }
            }
            
            if (mt != null){
	        	MyJmDNSRunThreadList.remove(mt);
	        	mt.close();
            }
    	}
	}
	
	private void stopAllJmDNSThreads(){
    	Log.e(TAG, "[UHHWiFiDirectManager]  stopAllJmDNSThreads."); 
    	synchronized (managerLock) {
            MyJmDNSRunThread mt = null;
            // Every listed thread is closed, one at a time.
            while (!MyJmDNSRunThreadList.isEmpty()){
         		  mt = MyJmDNSRunThreadList.get(0);
	        	MyJmDNSRunThreadList.remove(mt);
	        	mt.close();
            }
        }
	}

    class setUpThread extends Thread{
    	InetAddress address;
    	setUpThread(InetAddress gAddress){
    		address = gAddress;
    	}
    	
        /**
         * Under managerLock it stamps resetLastTime, which drops non-forced resets for the next 10
         * s. It then starts a browser unless an existing one's host address text contains this
         * address, and marks the network up.
         */
        public void run() {
            Log.e(TAG, "[UHHWiFiDirectManager]  setUp. "+ address.getHostAddress());
          synchronized (managerLock) {
        	resetLastTime = System.currentTimeMillis();
        	boolean alreadyThere = false;
            if (MyJmDNSRunThreadList != null){
                for (MyJmDNSRunThread m : MyJmDNSRunThreadList){
              	  if (m.m_address.getHostAddress().contains(address.getHostAddress())){
              		alreadyThere = true;
              		break;
              	  }
                }
            }	                        
            if (alreadyThere == false){
	            MyJmDNSRunThread thr = new MyJmDNSRunThread(address);
	            // The runnable is kept in the list, but the Thread that runs it is not stored.
	            new Thread(thr).start();
	            MyJmDNSRunThreadList.add(thr);
            }
        	bNetworkUp = true;

          }
        }    	
    }

    /**
     * Set up the accessory connection.
     * 
     * @param groupOwnerAddress
     *            group owner info
     */
    private void setUp(InetAddress groupOwnerAddress) {
    	new setUpThread(groupOwnerAddress).start();
    }
    
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers){
    	  Log.e(TAG, "[UHHWiFiDirectManager]  onPeersAvailable."); 
    	  // Peer lists arriving while connected are ignored; otherwise they are parsed on a
    	  // separate thread.
    	  if (mEvent != UHHWirelessEvent.CONNECTED){
            new HandleNewPeersThread(peers).start();
    	  }
    }
    
    @Override
    public void discoveryStateChanged(boolean discoveryInProgress)
    {
        Log.e(TAG, "[UHHWiFiDirectManager]  discoveryStateChanged " + Boolean.toString(discoveryInProgress));
        // When discovery stops, the flag is cleared, and rediscovery is scheduled only in a mode,
        // not disabled and not connected.
        if (!discoveryInProgress){
        	bDiscovering = false;
        	if (bDiscoveringMode || bStartingMode){
        		if (this.mStatus != UHHWirelessStatus.DISABLED
		            && this.mEvent != UHHWirelessEvent.CONNECTED){
        			onInitiateDiscoveryThreadSafe();
        		}
        	}
        }
    }
    
    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group)
    {
    }
    
    /**
     * Builds the receiver for the internal probe broadcasts; the DEVICE extra is the key
     * FindProbeListener matches against a service's MAC. The receiver acts only when not DISABLED,
     * and an intent without extras would throw before that check. Connected stops JmDNS browsing,
     * sets CONNECTED and notifies the matching service. Disconnected clears bConnecting, and if
     * connected before, tears down and requests a reset.
     */
    private void setupUHHDeviceMonitor() {
      Log.e(TAG, "[UHHWiFiDirectManager]  setupUHHDeviceMonitor.");
      uhhDeviceMonitor = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String wifiProbe = intent.getExtras().getString("com.alrevel.uhmlib.uhmlibservice.internal.intent.DEVICE");
          synchronized (managerLock) {
            if(mStatus != UHHWirelessStatus.DISABLED){
              UHHWirelessEvent wirelessEvent = null;
              
              // Dispatch based on the action on the intent
              Log.e(TAG,"WiFi-Direct Device: " + wifiProbe);
              String action = intent.getAction();
              if (action != null){
				  Log.e(TAG,"Received Action: " + action.toString());
				  
		//WiFi Probe connected
	                if (action.equals("com.alrevel.uhmlib.uhmlibservice.internal.intent.WIFIPROBEONNECTED")){
	                	// Browsing ends before mEvent changes, so no JmDNS loop is still polling
	                	// when the session reports connected.
	                	stopAllJmDNSThreads();
	                	wirelessEvent  = UHHWirelessEvent.CONNECTED;
	                    mEvent = wirelessEvent;
		                Log.e(TAG,"WiFi-Direct Listeners: " + mListeners.toString());

	                    ProbeCommunicationService listener = FindProbeListener(wifiProbe);
	                    if (listener != null){
	                        NotifyUHHDeviceEvent(wirelessEvent, listener);
	                    }
	                }
		//WiFi Probe disconnected
        	    	else if (action.equals("com.alrevel.uhmlib.uhmlibservice.internal.intent.WIFIPROBEDISCONNECTED"))
          	    	{
          	    		// Velletia Instruments WiFi Probe Disconnected.
                    	Log.e(TAG, "[UHHWiFiDirectManager] [setupUHHDeviceMonitor] diconnecting probe = " + wifiProbe);
                    	bConnecting = false;
                    	
                    	if (mEvent == UHHWirelessEvent.CONNECTED)
              	    	{
                        	// We were connected so now we are disconnecting.
                		    wirelessEvent = UHHWirelessEvent.DISCONNECTED;
                		    mEvent = wirelessEvent;
                		    disconnectProbe(wifiProbe);
                		    disconnectAllUHHDevices();
                            // We are in disconnected mode now.
                            resetNetworkTime = System.currentTimeMillis();
                            // Non-forced, so it can be dropped: with a connect at t and a
                            // disconnect at t+20 s, resetLastTime is t+30 s and the throttle test
                            // fails.
                            ResetWifi(false);		
              		    }
          	    	} 
              }
            }
          }
        }
      };

      // Action strings are compared exactly, so they must match the sender's text character for
      // character.
      intentFilterUHHDevice.addAction("com.alrevel.uhmlib.uhmlibservice.internal.intent.WIFIPROBEONNECTED");
      intentFilterUHHDevice.addAction("com.alrevel.uhmlib.uhmlibservice.internal.intent.WIFIPROBEDISCONNECTED");
    }
    
    /**
     * Stops every probe service and empties the set, without deregistering them from
     * mWirelessListener.
     */
    void disconnectAllProbeListeners()
    {
    	synchronized (managerLock){
	        for (ProbeCommunicationService pcs : mListeners)
	        {
	          pcs.stop();
	        }
	        mListeners.clear();
    	}
    }

    /**
     * Stops the service, deregisters it from mWirelessListener, then removes it from the set.
     */
    void disconnectProbeListener(ProbeCommunicationService pcs)
    {
    	Log.e(TAG, "[UHHWiFiDirectManager]  disconnectProbeListener."); 
        pcs.stop();
        this.removeUHHDeviceListener(pcs);
   	    synchronized (managerLock){
	        mListeners.remove(pcs);
   	    }
    }

    /**
     * Removes the service from the set without stopping it.
     */
    void removeProbeListener(String macaddress){
    	Log.e(TAG, "[UHHWiFiDirectManager]  removeProbeListener."); 
        ProbeCommunicationService p = FindProbeListener(macaddress);
        if (p != null) {
     	   synchronized (managerLock){
               mListeners.remove(p);
     	   }
        }
      
    }
    
    /**
     * Returns the first service whose MAC matches case-insensitively, or null.
     */
    ProbeCommunicationService FindProbeListener(String macaddr)
    {
    	Log.e(TAG, "[UHHWiFiDirectManager]  FindProbeListener."); 
     synchronized (managerLock){
        for (ProbeCommunicationService pcs : mListeners)
        {
          if (pcs.macaddress.equalsIgnoreCase(macaddr))
          {
            return pcs;
          }
        }
        return null;
     }
    }

    /**
     * For each connecting device it cancels the watchdog and stops that device's probe. It then
     * empties connectingList, cancels and clears the timer threads, and stops any remaining
     * services. connectList is kept, so the wanted devices survive a stop.
     */
    private void disconnectAllUHHDevices() 
    {
      Log.e(TAG, "[UHHWiFiDirectManager]  disconnectAllUHHDevices."); 
      synchronized (managerLock){
        for (UHHDevice device : connectingList)
        {
          cancelConnectionTimeout(device);
          ProbeCommunicationService listener = FindProbeListener(device.macaddress);
          if (listener != null)
          {
            disconnectProbeListener(listener);
          }
        }
        connectingList.clear();
        for (ConnectionTimerThread t : peersList){
        	t.cancel();
        }
        peersList.clear();
        disconnectAllProbeListeners();
      }
    }

    /**
     * Cancels the watchdog and stops the probe only when a service exists for the MAC; a device
     * with no service keeps its watchdog running.
     */
    private void disconnectUHHDevice(UHHDevice device)
    {
      Log.e(TAG, "[UHHWiFiDirectManager]  disconnectUHHDevice."); 
      
      ProbeCommunicationService listener = FindProbeListener(device.macaddress);
      if (listener != null)
      {
    	  synchronized (managerLock){
	          cancelConnectionTimeout(device);
	          disconnectProbeListener(listener);
    	  }
      }
    }

    /**
     * Commands WaitOnManagerTimerTask dispatches; only createGroup, removeGroup, discoverPeers,
     * stopPeerDiscovery, cancelConnect and connect call back through the listener.
     */
    public enum WiFiManagerCommands {
        initialize,
        createGroup,
        removeGroup,
        discoverPeers,
        stopPeerDiscovery,
        connect,
        cancelConnect,
        requestGroupInfo,
        cancelGroupInfo,
        discoverService,
        resolveService
    }

}
