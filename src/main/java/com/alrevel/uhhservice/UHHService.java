/*
 * Runs a bound Android service that sits between Messenger clients, a probe library held in the
 * static uhhInstance, and a UHHWirelessManager. Clients bind, send MSG_CLIENT_REGISTER first, and
 * are then the only senders whose requests onIncomingMessage acts on. Registering creates the
 * library and the wireless manager. Library callbacks arrive through the Observer fields; they
 * update the mProbes map, keyed by device handle, and push Bundles to every client through
 * messageClients. A background thread announces that the service is running every two seconds
 * until kill() stops it. Teardown runs on the last unregister, in onTaskRemoved and in onDestroy.
 */
package com.alrevel.uhhservice;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.velletia.uhhlib.UHHLib;
import com.velletia.uhhlib.UHHLib.Observer;
import com.alrevel.UHHStrings;
import com.alrevel.uhhdebugglog.Log;
import com.alrevel.uhhinterface.UHHMessages;
import com.alrevel.uhhservice.UHHWirelessManager.UHHWirelessEvent;
import com.alrevel.uhhservice.UHHWirelessManager.UHHWirelessInterfaces;
import com.alrevel.uhhservice.UHHWirelessManager.UHHWirelessManagerListener;
import com.alrevel.uhhservice.UHHWirelessManager.UHHWirelessStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UHHService extends Service implements UHHWirelessManagerListener {
	/**
	 * Set from the "OEMStringIndex" extra of each register request; it is null if the extra is
	 * missing. getProbeForInfo passes it to UHHStrings.resolveOEMProbeType. It is static, so the
	 * last registering client's value holds for the whole process.
	 */
	public static String oemString = "";
	/**
	 * A Handler built without a Looper argument binds to the looper of the thread that constructs
	 * the service, so every client request is handled on that thread, one at a time.
	 */
	private Handler mHandler = new IncomingHandler(this);
	/**
	 * Reply Messengers of registered clients. onIncomingMessage uses membership in this list to
	 * let a message through, and the list becoming empty triggers release of owned probes in
	 * removeClient.
	 */
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	/**
	 * Probe records keyed by device handle. Lookups and changes are done while holding a lock on
	 * the map itself, because library observers and client requests both touch it.
	 */
	private HashMap<String, Probe> mProbes = new HashMap<String, Probe>();
	/**
	 * This initializer reads mHandler, so it must stay below that field, since instance fields are
	 * initialized in declaration order. The same Messenger is returned from onBind and set as
	 * replyTo on every outgoing message.
	 */
	private Messenger mMessenger = new Messenger(mHandler);

	private static int BROADCAST_PERIOD = 2000;	// milliseconds between broadcasts
	private BroadcasterThread mBroadcaster = new BroadcasterThread();
	/**
	 * The thread sleeps first and then broadcasts, so the first RUNNING broadcast goes out about
	 * two seconds after start and one goes out after each later period.
	 */
	private class BroadcasterThread extends Thread {
		/**
		 * volatile so that the flag, cleared from another thread by kill or onTaskRemoved, is seen
		 * by the running loop without extra locking.
		 */
		private volatile boolean mRunning = true;
		
		/**
		 * Only clears the flag and does not interrupt the thread. A loop that is mid-sleep wakes
		 * up, sends one more RUNNING broadcast, and only then sees the flag and exits, so one
		 * broadcast can follow a kill by up to two seconds.
		 */
		public synchronized void kill() {
			mRunning = false;
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
		public void run() {
			while(mRunning) {
				Log.i("UHHService", "Broadcaster Thread Running");
				try {
					// An interrupt is only logged. The loop continues and still broadcasts, so
					// interrupting the thread alone does not stop it.
					Thread.sleep(BROADCAST_PERIOD);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Goes through the service's private sendBroadcast(String), which wraps the action
				// in an otherwise empty Intent.
				sendBroadcast("com.alrevel.uhmlib.uhmlibservice.internal.intent.server.RUNNING");
			}
		}
	}
	
	
	/**
	 * Stays null until the first MSG_CLIENT_REGISTER. Every handler that calls it directly
	 * (Bluetooth or WiFi Direct control, status, enumerate, add or remove device) needs a prior
	 * registration.
	 */
	private UHHWirelessManager mUHHWirelessManager = null;
	private static final String UHH_CONNECT = "com.alrevel.UHHService.CONNECT_TO_SERVICE";
	private static final String TAG = "UHHService";	
	private static UHHReceiver mServiceReceiver;
	
	/**
	 * Static handle to the most recently constructed instance. It is used by sendThreadBroadcast
	 * and, in onCreate, to register the connect receiver.
	 */
	private static UHHService myContext = null;
		
	/**
	 * Lets code without a Context send a broadcast through the service. It does nothing if no
	 * instance has been constructed yet.
	 */
	public static void sendThreadBroadcast(Intent i) {
		if(myContext != null) {
			myContext.sendBroadcast(i);
		}
	}
	public UHHService() {
		Log.i(TAG, "Creating Service.");
		myContext = this;
	}
	
	/**
	 * Starts only the broadcaster thread and the connect receiver. The library and wireless
	 * manager are deferred until a client registers.
	 */
	@Override
	public void onCreate() {
		Log.i(TAG, "Starting UHHService.");
		
		super.onCreate();
		// The flag is static, so it may still be true from an earlier instance whose task was
		// removed. Resetting it here lets this instance accept messages again.
		mServiceIsClosed = false;
		
		// Start the broadcaster thread (sends a message every 2 seconds alerting clients
		// of the server's existence
		mBroadcaster.start();
		createSerialProbeInterface();
		// Register a receiver for the UHH connect intent
		mServiceReceiver = new UHHReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(UHH_CONNECT);
		// myContext was set to this instance in the constructor, so the receiver is registered on
		// this service and unregistered in onDestroy.
		myContext.registerReceiver(mServiceReceiver, filter);
		
	}
	// Static instance of the library
	public static UHHLib uhhInstance = null;

	/**
	 * Does nothing once uhhInstance is set, so repeated registrations share one library. All
	 * observers are installed before start() is called, so callbacks the library makes once
	 * running find their handlers in place.
	 */
	public void createUHHLib() {
		Log.i(TAG, "createUHHLib");
		if(uhhInstance == null){
			Log.i(TAG, "createUHHLib getInstance");
			uhhInstance = UHHLib.getInstance();
			Log.i(TAG, "createUHHLib set observers");
			UHHLib.setValObserver(valHandler);
			UHHLib.setProbeStateChangedObserver(probeStateChangedHandler);
			UHHLib.setProbeImageStateChangedObserver(probeImageLoaderStateChangedHandler);
			UHHLib.setProbeDiscoveredObserver(probeDiscoveredHandler);
			UHHLib.setUnsolicitedEventObserver(unsolicitedEventHandler);
			UHHLib.setCoorStateChangedObserver(coorStateChangedHandler);
			UHHLib.setZeroObserver(probeZeroHandler);				
			Log.i(TAG, "createUHHLib call start");
			// A failed start is only logged. uhhInstance stays non-null, so later calls to
			// createUHHLib will not retry until destoryUHHLib clears it.
			if(uhhInstance.start()){
				Log.i(TAG, "Started the UHHLib");
			}
			else{
				Log.i(TAG, "Was unable to start the UHHLib");
			};
		}
	}
	/**
	 * Asks the coordinator to "exit", then blocks the calling thread for one second before
	 * destroying the library. It nulls uhhInstance, so a second call is a no-op and a later
	 * createUHHLib builds a fresh instance.
	 */
	public void destoryUHHLib() {
		if(uhhInstance != null){
			uhhInstance.coorStatusReq("exit");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			UHHLib.destory();
			uhhInstance = null;
		}
	}
	/**
	 * Builds the manager only when the field is null. It broadcasts NOBLUETOOTH or NOWIFI for each
	 * interface the device lacks. It registers this service as listener, which routes events to
	 * onUHHWirelessManagerEvent.
	 */
	public void createUHHWirelessInterface() {
		// Connect to known devices
		if(mUHHWirelessManager == null) {
			mUHHWirelessManager = new UHHWirelessManager(getApplicationContext());
			if(!mUHHWirelessManager.IsInterfaceAvailable(UHHWirelessInterfaces.BLUETOOTH)) {
				sendBroadcast("com.alrevel.uhmlib.uhmlibservice.internal.intent.NOBLUETOOTH");
			}
			if(!mUHHWirelessManager.IsInterfaceAvailable(UHHWirelessInterfaces.WIFIDIRECT)) {
				sendBroadcast("com.alrevel.uhmlib.uhmlibservice.internal.intent.NOWIFI");
			}
			mUHHWirelessManager.addListener(this);
				
		}
	}
	/**
	 * Stops all interfaces but keeps the reference. A following createUHHWirelessInterface
	 * therefore does nothing unless the field is nulled first, as MSG_CLIENT_RESETWIRELESS does.
	 */
	public void destoryUHHWirelessInterface() {		
		if(mUHHWirelessManager != null) {
			// Disconnect from known devices and stop searching for devices
			mUHHWirelessManager.StopAllInterfaces();
		}
	}
	/**
	 * Notifies clients first while they are still in the list, then unregisters the receiver
	 * registered in onCreate, tears down the library before the wireless manager, and finally
	 * stops the broadcaster.
	 */
	@Override
	public void onDestroy() {
		// Service is killed -- clean up
		super.onDestroy();
		// Sends code 112 with no data to every registered client.
		messageKillReceiver();
		unregisterReceiver(mServiceReceiver);
		destorySerialProbeInterface();
		destoryUHHLib();
		destoryUHHWirelessInterface();
		mBroadcaster.kill();
	}
	/**
	 * The static closed flag is set before any teardown, so client messages still queued on the
	 * handler are dropped instead of reaching a library that is being destroyed. stopSelf later
	 * leads to onDestroy, where destoryUHHLib is a no-op because uhhInstance is already null.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// If client application is terminated entirely, onTaskRemoved will be called
		// so it's possible perform any appropriate clean up here
		mServiceIsClosed = true;
		sendBroadcast("com.alrevel.uhmlib.uhmlibservice.internal.intent.server.EXIT");
		
		// Shut down resources associated with this service and stop self
		destorySerialProbeInterface();
		destoryUHHLib();
		destoryUHHWirelessInterface();
		Log.i(TAG, "Killing the Broadcast!!!");
		mBroadcaster.mRunning = false;
		mBroadcaster.kill();
		super.onTaskRemoved(rootIntent);
		stopSelf();
	}
	
	/** Observer definitions for the library, these control several functions of
	 *  the library. Mostly used for when probe values are received for incoming probes
	 *  but can be used for several other things. 
	 *  Last coordinator State message received. 
	 */
	private String mLastCoorState = "0";
	
	/** probeDiscoverHandler
	 *  Bluetooth Discovered The Request Probe 
	 */
	private UHHLib.Observer probeDiscoveredHandler = new Observer() {
		@Override
		public void onSettingsChanged(String[] settings) {
			Log.i(TAG, "I found a probe but I'm not going to do anything with it: " + settings[0]);			
		}
		
    };

	/** valHandler
	 *  receivedValue notification from library.
	 *  Notifies plugin of incoming updated probe data
	 */
	private UHHLib.Observer valHandler = new Observer() {
		@Override
		public void onSettingsChanged(String[] settings) {
			Probe pr = safelyGetProbe(settings[0]);
			pr.updateData(settings);
		}
		
    };

    /** probeStateChangedHandler
	 *  Probe State Changed Callback Notification     
	 */
	private UHHLib.Observer probeStateChangedHandler = new Observer() {
		@Override
		public void onSettingsChanged(String[] settings) {
			
			String probeDeviceHandle = settings[0];
			Log.i(TAG, "[INFO] got probe state changed response:\n" + Arrays.toString(settings));
			// Boolean.valueOf yields true only for "true" in any letter case. Any other value,
			// including null, is treated as not initialized and the callback is only logged.
			if(!Boolean.valueOf(settings[5])) {
				// Probe is still initializing, just log this and ignore it for now.
				Log.i(TAG, "Got a callback for an uninitialized probe, just ignoring it for now...");
			} else {
				Log.i(TAG, "I got my first (initialized) callback for probe " + probeDeviceHandle + ", attempting to create probe now!");
				// Probe has previously initialized.
				// Handling logic below
				Probe pr = getProbeForInfo(uhhInstance.getProbeInfo(probeDeviceHandle));
				if(pr != null) {
					pr.updateProbeInfo(settings);
					// A rebuilt probe is stored only if it is initialized and has at least one
					// sensor. Otherwise the new object is dropped and the map keeps whatever entry
					// it had.
					if(pr.isInitialized.equalsIgnoreCase("true") && pr.sensorsTypes.size() > 0) {
						// add it to the list of valid probes
						synchronized(mProbes) {
							// The rebuilt Probe starts with owned and querying false. Copying the
							// old flags keeps takeOwnershipOfProbes and dismissOwnedProbes acting
							// on this probe after the replacement.
							Probe old = mProbes.get(probeDeviceHandle);
							if(old != null) {
								pr.setOwned(old.isOwned());
								pr.setQuerying(old.isQuerying());
							}
							mProbes.put(probeDeviceHandle, pr);
						}
						if(pr.serialNumber.length() == 0){
							Log.i(TAG, "I sent the message :D");
						}
						// Every client gets the full probe bundle under MSG_SERVER_PROBESFOUND, in
						// addition to the MSG_SERVER_PROBEINFO that updateProbeInfo already sent
						// just above.
						messageClients(MSG_SERVER_PROBESFOUND, bundleProbeInfo(pr));
						Log.i(TAG, "I sent the message :D");
					}
				} else {
					// No probe info was returned, update the stored probe directly
					pr = safelyGetProbe(settings[0]);
					pr.updateProbeInfo(settings);
				}
				
			}			
		}
    };
    /** probeImageLoaderStateChangedHandler
	 *  Probe Image Loader State Changed Callback Notification     
	 */
	private UHHLib.Observer probeImageLoaderStateChangedHandler = new Observer() {
		@Override
		public void onSettingsChanged(String[] settings) {

			// settings[1] is the loader status. On "COMPLETE" the probe's fields are refreshed
			// from the library's current probe info.
			if(settings[1].equals("COMPLETE")){
					Probe pr = safelyGetProbe(settings[0]);
					pr.updateProbeInfo(uhhInstance.getProbeInfo(pr.deviceHandle));

			}
			
			// Every status update, complete or not, is forwarded to clients as
			// MSG_SERVER_IMAGELOADSTATUS.
			messageProbeImageLoaderStatusInfo(settings);

		}
    };    
    
    /** coorStateChangedHandler
	 *  COORDINATOR STATUS CHANGED, RESPONSE
	 **/
	private UHHLib.Observer coorStateChangedHandler = new Observer() {
		@Override
		public void onSettingsChanged(String[] settings) {
			
			Log.i(TAG, "Coordinator State Changed, new state " + settings[0].toString() + ".");
			// The stored state is what setDiscoveryMode compares against, so a later request for
			// the same state is answered locally instead of being sent to the library.
			mLastCoorState = settings[0];

			// On state "4", ownership is asked again for every probe still flagged owned.
			// dismissOwnedProbes leaves those flags set, so this restores the owned set.
			if(mLastCoorState.equalsIgnoreCase("4")) {
				// Coordinator is back running, take back ownership of probes
				takeOwnershipOfProbes();
			}
			
			messageCoorState();
		}
    };
    
    /**
     * unsolicitedEventHandler
     * This is the handler for notification of unsolicited events that are fired from probes
     * like button presses
     */
	private UHHLib.Observer unsolicitedEventHandler = new Observer() {
		@Override
		public void onSettingsChanged(String[] settings) {
			// The keys ProbeDeviceHandle, SensorEvent and SensorEventID are the ones
			// notifyEventHandled reads back when a client acknowledges the event.
			Bundle b = new Bundle();
			b.putString("ProbeDeviceHandle", settings[0]);
			b.putString("ProbeSerialNumber", settings[1]);
			b.putString("SensorType", settings[2]);
			b.putString("SensorEvent", settings[3]);
			b.putString("SensorEventID", settings[4]);
			messageClients(MSG_SERVER_UNSOLICITEDEVENT, b);
		}
    };
    private UHHLib.Observer probeZeroHandler = new Observer() {

		@Override
		public void onSettingsChanged(String[] settings) {
			Log.i(TAG, "Received zero callback message: " + String.valueOf(Arrays.asList(settings)));
			Bundle b = new Bundle();
			// Only settings[0] is forwarded, under "StateChange".
			b.putString("StateChange", settings[0]);
			messageClients(MSG_SERVER_SENSORZEROED, b);			
		}
    	
    };
	/**
	 * While true, onIncomingMessage drops every message. It is set in onTaskRemoved and cleared in
	 * onCreate.
	 */
	private static boolean mServiceIsClosed = false;

    /**
     * Clients address the service only by these numbers, so a value change must be made on both
     * sides. Requests and notifications share one int space. List and enumerate replies reuse the
     * request's own code.
     */
    private final static int MSG_CLIENT_REGISTER = 1;
    private final static int MSG_CLIENT_UNREGISTER = 2;
    private final static int MSG_CLIENT_ADDPROBEDEVICE = 3;
    private final static int MSG_CLIENT_DELETEPROBEDEVICE = 4;
    private final static int MSG_CLIENT_LISTPROBEDEVICE = 5;
    private final static int MSG_CLIENT_PROBEDEVICEINFO = 6;
    private final static int MSG_CLIENT_LOGPROBEDATAON = 7;
    
    private final static int MSG_SERVER_SENSORREADING = 8;
    private final static int MSG_CLIENT_LOGPROBEDATAOFF = 9;
    private final static int MSG_CLIENT_DEREGISTER = 10;
    private final static int MSG_CLIENT_BLUETOOTHENUMERATE = 11;

    private final static int MSG_CLIENT_NOTIFYUNSOLICITEDEVENTHANDLED = 12;
    
    // Bluetooth service state command
    private final static int MSG_CLIENT_BLUETOOTHCONTROL = 13;
    private final static int MSG_CLIENT_NOTIFYSERIALEVENTHANDLED = 14;
    private final static int MSG_CLIENT_PROBEDISCOVERCONTROL = 15;
    private final static int MSG_CLIENT_ZEROSENSOR = 16;
    private final static int MSG_CLIENT_BLUETOOTHSTATUS = 17;
    
    // Bluetooth bridge command for adjusting analog probe sensitivity
    private final static int MSG_CLIENT_ADJUSTAPRANGE = 18;
    private final static int MSG_CLIENT_RESETWIRELESS = 19;
    
    private final static int MSG_SERVER_PROBECOORSTATECHANGED = 100;
    private final static int MSG_SERVER_PROBESFOUND = 101;
    private final static int MSG_SERVER_UNSOLICITEDEVENT = 103;
    private final static int MSG_SERVER_BLUETOOTHSTATUS = 105;
    private final static int MSG_SERVER_BLUETOOTHCONNECTED = 106;
    private final static int MSG_SERVER_BLUETOOTHDISCONNECTED = 107;
    private final static int MSG_SERVER_PROBEINFO = 108;	// Replied with a bundle containing probe info

    // WiFi Direct commands
    private final static int MSG_SERVER_WIFIDIRECCONNECTED = 109;
    private final static int MSG_SERVER_WIFIDIRECTDISCONNECTED = 110;
    private final static int MSG_SERVER_WIFIDIRECTSTATUS = 111;
    private final static int MSG_CLIENT_WIFIDIRECTCONTROL = 112;
    private final static int MSG_CLIENT_WIFIDIRECTDISCOVERCONTROL = 113;
    private final static int MSG_CLIENT_WIFIDIRECTADDDEVICE = 114;
    private final static int MSG_CLIENT_WIFIDIRECTREMOVEDEVICE = 115;
    private final static int MSG_CLIENT_WIFIDIRECTENUMERATE = 116;
    private final static int MSG_SERVER_WIFIDIRECTDISCOVERED = 117;
	
    /**
     * Same value as MSG_CLIENT_ZEROSENSOR, so a zero request and the zero notification carry one
     * code.
     */
    private final static int MSG_SERVER_SENSORZEROED = 16;

    // Image loading
    private final static int MSG_CLIENT_STARTIMAGELOAD = 20;
    private final static int MSG_CLIENT_STOPIMAGELOAD = 21;
    private final static int MSG_CLIENT_IMAGELOADSTATUSREQ = 22;
    private final static int MSG_CLIENT_WIFIREESTABLISHED = 23;
    
    private final static int MSG_SERVER_IMAGELOADSTATUS = 118;
    
    
    
    /**
     * Holds the service explicitly instead of being an inner class, and forwards each message
     * unchanged to onIncomingMessage on the handler's thread.
     */
    private static class IncomingHandler extends Handler { // Handler of incoming messages from clients.

        private UHHService mService;

        public IncomingHandler(UHHService s) {
			mService = s;
		}
		@Override
		public void handleMessage(Message msg) {
			mService.onIncomingMessage(msg);
		}
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding client gets the same binder, so all clients talk to the single mHandler
        // queue.
        return mMessenger.getBinder();
    }
    
    /**
     * Handles all of the message types defined in this class, main part where they are called...
     */
    public void onIncomingMessage(Message msg) {
    	
    	 // Dissect bundle immedately
    	Bundle bundle = msg.getData();
    	 // Message.getData creates an empty Bundle when none was attached, so bundle is never
    	 // null. probeHandle is null when the extra is missing.
    	 String probeHandle = bundle.getString("ProbeDeviceHandle");    	
    	
    	if(mServiceIsClosed) {
    		return;
    	}
    	
    	// Only registered clients may send anything other than a register request
    	boolean ignoreMsg = (msg.what != MSG_CLIENT_REGISTER && !mClients.contains(msg.replyTo));
    	// Messenger.equals compares the underlying binders, so a client is recognised by the
    	// Messenger it registered with. Registering the same Messenger twice adds it twice, which
    	// doubles its notifications; a single unregister removes only one copy.
    	if(ignoreMsg) {
    		return;
    	}

        switch(msg.what) {
    	// createUHHLib and createUHHWirelessInterface do nothing if already built, so later
    	// clients just join the list and overwrite oemString.
    	case MSG_CLIENT_REGISTER:
    		// Register with service to receive notifications
    		sendBroadcast("com.alrevel.uhmlib.uhmlibservice.internal.intent.REGISTERED");
    		mClients.add(msg.replyTo);
    		oemString =  bundle.getString("OEMStringIndex");
    		// Start up the library
    		createUHHLib();
    		// Create BT interface
    		createUHHWirelessInterface();
    		Log.i(TAG, "Registered a client!");
    		break;
        case MSG_CLIENT_UNREGISTER:
        	// Remove the client from receiving notifications
            removeClient(msg.replyTo);
            if(mClients.isEmpty()) {
                destoryUHHLib();
                destoryUHHWirelessInterface();
            }
            Log.i(TAG, "Unregistered a client!");
            break;
        // A missing "ProbeList" extra gives a null array and the loop throws. Each handle is owned
        // in the library and flagged owned locally, with a Probe record created if needed.
        case MSG_CLIENT_ADDPROBEDEVICE:
        	// Take ownership of each listed probe
            String[] probes = bundle.getStringArray("ProbeList");
            for(String tempProbe : probes) {
            	uhhInstance.ownProbe(tempProbe);
            	Probe p = safelyGetProbe(tempProbe);
            	p.setOwned(true);
            }
            break;
        case MSG_CLIENT_DELETEPROBEDEVICE:
        	// Deleting a list of probes
        	String[] deleteList = bundle.getStringArray("ProbeList");
        	// The library release happens here and again inside exitProbe, which also removes the
        	// record and stops querying.
        	for(String probeToExit : deleteList) {
        		uhhInstance.releaseProbe(probeToExit);
        		exitProbe(probeToExit);
        	}

            break;
        case MSG_CLIENT_LISTPROBEDEVICE:
        	// Reply with the handles of all known probes
        	Bundle b = new Bundle();
        	// The keys are copied under the lock. The reply goes to every registered client, not
        	// only the requester, under the request's own code.
        	synchronized(mProbes) {
        		String[] list = mProbes.keySet().toArray(new String[mProbes.size()]);
        		b.putStringArray("ProbeList", list);
        	}

        	messageClients(MSG_CLIENT_LISTPROBEDEVICE, b);
            break;
        case MSG_CLIENT_PROBEDEVICEINFO:
        	// An unknown handle creates a placeholder Probe, so the reply carries its defaults,
        	// "null" for text fields and "false" for flags, instead of failing.
        	messageProbeInfo(safelyGetProbe(probeHandle));
            break;
        case MSG_CLIENT_LOGPROBEDATAON:
        	Log.i(TAG, "[Service] [Message Handeling] Sending START querying request to library.");
        	uhhInstance.startQueryingProbe(probeHandle);
        	Probe pr = safelyGetProbe(probeHandle);
        	pr.setQuerying(true);
            break;
        case MSG_CLIENT_LOGPROBEDATAOFF:
        	Log.i(TAG, "[Service] [Message Handeling] Sending STOP querying request to library.");
            uhhInstance.stopQueryingProbe(probeHandle);
            Log.i(TAG, "Stopped querying probe.");
        
        	pr = safelyGetProbe(probeHandle);
        	pr.setQuerying(false);
            break;
        case MSG_CLIENT_DEREGISTER:
            exitProbe(probeHandle);
            break;
        case MSG_CLIENT_BLUETOOTHENUMERATE:
        	enumerateBluetoothDevices();
        	break;    
        case MSG_CLIENT_NOTIFYUNSOLICITEDEVENTHANDLED:
        case MSG_CLIENT_NOTIFYSERIALEVENTHANDLED:
        	notifyEventHandled(bundle);
        	break;
        case MSG_CLIENT_BLUETOOTHCONTROL:
        	// A missing or non-"true" extra is read as false and pauses Bluetooth. Either way the
        	// current connection state is sent back.
        	boolean enableBT = Boolean.valueOf(bundle.getString("BluetoothControl"));
        	Log.i(TAG, "MSG_CLIENT_BLUETOOTHCONTROL: enable = " + String.valueOf(enableBT));
        	if(enableBT) {
        		mUHHWirelessManager.StartInterface(UHHWirelessInterfaces.BLUETOOTH);
        	} else {
        		mUHHWirelessManager.PauseInterface(UHHWirelessInterfaces.BLUETOOTH);
        	}
        	messageBluetoothStatus();
        	break;
        case MSG_CLIENT_PROBEDISCOVERCONTROL:
        	boolean enableDiscovery = Boolean.valueOf(bundle.getString("ProbeDiscoverControl"));
        	if(enableDiscovery) {
        		mUHHWirelessManager.StartDiscovery(UHHWirelessInterfaces.BLUETOOTH);
        	} else {
        		mUHHWirelessManager.StopDiscovery(UHHWirelessInterfaces.BLUETOOTH);
        	}
        	// Discovery on Bluetooth is mirrored in the coordinator state through
        	// setDiscoveryMode.
        	setDiscoveryMode(enableDiscovery);
        	break;
       	case MSG_CLIENT_ZEROSENSOR:
       		Log.i(TAG, "Received a zero message");
       		zeroCalSensor(probeHandle);	
       		break;
        case MSG_CLIENT_BLUETOOTHSTATUS:
        	messageBluetoothStatus();
        	break;
       	case MSG_CLIENT_ADJUSTAPRANGE:
       		// Bundle.getInt returns 0 when "APRangeValue" is absent, so a request without the
       		// extra sets range 0.
       		int val = bundle.getInt("APRangeValue");
       		setAPRange(probeHandle, val);
       		break;
       	case MSG_CLIENT_RESETWIRELESS:
       		// Tear down and rebuild the wireless manager
       		destoryUHHWirelessInterface();
       		// Nulling the field after stopping is what makes createUHHWirelessInterface build a
       		// new manager instead of returning early.
       		mUHHWirelessManager = null;
       		createUHHWirelessInterface();
       		break;
       	case MSG_CLIENT_STARTIMAGELOAD:
			Log.i(TAG, "[Service] [Message Handeling] Sending START image loading request to library.");
			String localFile = bundle.getString("ProbeImagePath");
			// Only the local querying flag is cleared here. No stop-querying request is sent to
			// the library before the loader starts.
			pr = safelyGetProbe(probeHandle);
        	pr.setQuerying(false);
			uhhInstance.startImageLoader(localFile, probeHandle);
			break;
       	case MSG_CLIENT_STOPIMAGELOAD:
			Log.i(TAG, "[Service] [Message Handeling] Sending START image loading request to library.");
			uhhInstance.stopImageLoader(probeHandle);
			break;
       	case MSG_CLIENT_IMAGELOADSTATUSREQ:
			Log.i(TAG, "[Service] [Message Handeling] Sending START image loading request to library.");
			// The library's status array is passed through the same bundling as loader callbacks,
			// so it must use the same index layout.
			messageProbeImageLoaderStatusInfo(uhhInstance.getImageLoaderStatus(probeHandle));
			break;
       	case MSG_CLIENT_WIFIREESTABLISHED:
       		Log.i(TAG, "[Service] [Message Handeling] Responding that connection was established after image load.");
       		uhhInstance.rebootedImageLoader(probeHandle);
       		break;
       	case MSG_CLIENT_WIFIDIRECTCONTROL:
       		boolean connect = Boolean.valueOf(bundle.getString("WiFiDirectControl"));
        	Log.i(TAG, "MSG_CLIENT_WIFIDIRECTCONTROL: enable = " + String.valueOf(connect));
        	if(connect) {
        		mUHHWirelessManager.StartInterface(UHHWirelessInterfaces.WIFIDIRECT);
        	} else {
        		mUHHWirelessManager.PauseInterface(UHHWirelessInterfaces.WIFIDIRECT);
        	}
        	messageWiFiDirectStatus();
       		break;
       	case MSG_CLIENT_WIFIDIRECTDISCOVERCONTROL:
       		// WiFi Direct discovery is also read from the "WiFiDirectControl" extra. It changes
       		// the coordinator state the same way as Bluetooth discovery.
       		boolean discovery = Boolean.valueOf(bundle.getString("WiFiDirectControl"));
        	Log.i(TAG, "MSG_CLIENT_WIFIDIRECTDISCOVERCONTROL: enable = " + String.valueOf(discovery));
        	if(discovery) {
        		mUHHWirelessManager.StartDiscovery(UHHWirelessInterfaces.WIFIDIRECT);
        	} else {
        		mUHHWirelessManager.StopDiscovery(UHHWirelessInterfaces.WIFIDIRECT);
        	}
        	setDiscoveryMode(discovery);
        	messageWiFiDirectStatus();
       		break;
       	case MSG_CLIENT_WIFIDIRECTADDDEVICE:
       		Log.i(TAG, "MSG_CLIENT_WIFIDIRECTADDDEVICE: " + probeHandle);
       			       	
       		String deviceName = bundle.getString("DeviceName");
       		String macAddress = bundle.getString("ProbeDeviceMacAddress");
       		
       		// probeHandle doubles as the device address, next to the "DeviceName" and
       		// "ProbeDeviceMacAddress" extras.
       		mUHHWirelessManager.addDevice(UHHWirelessInterfaces.WIFIDIRECT, deviceName, probeHandle, macAddress);
        	messageWiFiDirectStatus();
       		break;
       	case MSG_CLIENT_WIFIDIRECTREMOVEDEVICE:
       		Log.i(TAG, "MSG_CLIENT_WIFIDIRECTADDDEVICE: " + probeHandle);
       		
       		deviceName = bundle.getString("DeviceName");
       		macAddress = bundle.getString("ProbeDeviceMacAddress");
       		mUHHWirelessManager.removeDevice(UHHWirelessInterfaces.WIFIDIRECT, deviceName, probeHandle, macAddress);
        	messageWiFiDirectStatus();
       		break;
       	case MSG_CLIENT_WIFIDIRECTENUMERATE:
       		enumerateWiFiDirectDevices();
       		break;
        default:
        	break;

        }
    }
    /**
     * Function to notify Coordinator of a handled event
     * i.e. when a user hits a button or otherwise
     */
    private void notifyEventHandled(Bundle bundle) {
        String deviceHandle = bundle.getString("ProbeDeviceHandle");
        String event = bundle.getString("SensorEvent");
        String eventID = bundle.getString("SensorEventID"); 

        // Packs the handle, event and event ID in that order into the array the library's
        // eventRespond receives.
        String[] notify = new String[3];
        notify[0] = deviceHandle;
        notify[1] = event;
        notify[2] = eventID;
        
        uhhInstance.eventRespond(notify);
    }
    public void messageKillReceiver() {
    	messageClients(MSG_CLIENT_WIFIDIRECTCONTROL, null);
    }
    /**
     * Stops querying and releases all owned probes
     */
    private void dismissOwnedProbes() {
    	// Works on a snapshot from getProbes, so the map may change meanwhile. Owned flags are
    	// left set, which lets takeOwnershipOfProbes re-own the same probes after the coordinator
    	// returns.
    	for(Probe pr : getProbes()) {
    		if(pr.isOwned()) {
    			if(pr.isQuerying()) {
        			uhhInstance.stopQueryingProbe(pr.deviceHandle);
        		}
        		uhhInstance.releaseProbe(pr.deviceHandle);
    		}
    	}
    	try {
			// The calling thread is blocked for 200 ms after the release requests.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

    }
    private void takeOwnershipOfProbes() {
    	for(Probe pr : getProbes()) {
    		if(pr.isOwned()) {
    			uhhInstance.ownProbe(pr.deviceHandle);
    		}
    	}
    }
    
    public void messageWiFiDirectStatus() {
    	Bundle b = new Bundle();
		// IsInterfaceConnected is sent as the text "true" or "false" under "WiFiDirectControl".
		// This needs the manager to exist, so it needs a prior registration.
		b.putString("WiFiDirectControl", String.valueOf(mUHHWirelessManager.IsInterfaceConnected(UHHWirelessInterfaces.WIFIDIRECT)));
		messageClients(MSG_SERVER_WIFIDIRECTSTATUS, b);
    }
    private void enumerateWiFiDirectDevices() {
    	Bundle b = new Bundle();
    	int devices = mUHHWirelessManager.GetNumberOfDevices(UHHWirelessInterfaces.WIFIDIRECT);
    	// Reports only whether the device count is positive, as "OK" or a fixed text. The count
    	// itself is not sent.
    	if(devices > 0) {
    		b.putString("ResponseText", "OK");
    	} else {
    		b.putString("ResponseText", "NO WIFIDIRECT DEVICES PAIRED");
    	}
    	messageClients(MSG_CLIENT_WIFIDIRECTENUMERATE, b);
    }
    public void messageBluetoothStatus() {
    	Bundle b = new Bundle();
		b.putString("UHHWirelessStatus", String.valueOf(mUHHWirelessManager.IsInterfaceConnected(UHHWirelessInterfaces.BLUETOOTH)));
		messageClients(MSG_SERVER_BLUETOOTHSTATUS, b);
    }
    /**
     * Tells clients whether any Bluetooth devices are paired
     */
    private void enumerateBluetoothDevices() {
    	Bundle b = new Bundle();
    	int btdevices = mUHHWirelessManager.GetNumberOfDevices(UHHWirelessInterfaces.BLUETOOTH);
    	if(btdevices > 0) {
    		b.putString("ResponseText", "OK");
    	} else {
    		b.putString("ResponseText", "NO BLUETOOTH DEVICES PAIRED");
    	}
    	messageClients(MSG_CLIENT_BLUETOOTHENUMERATE, b);
    }
    private void sendBroadcast(String action) {
    	Intent i = new Intent();
      	i.setAction(action);
      	// super.sendBroadcast is needed because this class declares its own one-argument
      	// sendBroadcast. A plain call with an Intent would still resolve to Context's, but super
      	// makes the target explicit.
      	super.sendBroadcast(i);
    }
    // Creates an explicit intent from an implicit intent
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
    	// Retrieve all services that can match the given intent
    	PackageManager pm = context.getPackageManager();
    	// Flag 0 asks for every matching service. Zero matches or more than one, for example two
    	// installed services handling the same action, return null.
    	List<ResolveInfo> resInfo = pm.queryIntentServices(implicitIntent, 0);

    	// Make sure only one match was found
    	if (resInfo == null || resInfo.size() != 1) {
    		return null;
    	}

    	// Get component info and create ComponentName
    	ResolveInfo serviceInfo = resInfo.get(0);
    	String packageName = serviceInfo.serviceInfo.packageName;
    	String className = serviceInfo.serviceInfo.name;
    	ComponentName component = new ComponentName(packageName, className);

    	// Create a new intent. Use the old one for extras and such reuse
    	Intent explicitIntent = new Intent(implicitIntent);

    	// Set the component to be explicit
    	explicitIntent.setComponent(component);

    	return explicitIntent;
    }
    private void messageProbeInfo(Probe pr) {
    	messageClients(MSG_SERVER_PROBEINFO, bundleProbeInfo(pr));
    }
    private void messageProbeImageLoaderStatusInfo(String[] settings) {
    	messageClients(MSG_SERVER_IMAGELOADSTATUS, bundleProbeImageLoaderStatusInfo(settings));
    }
    private void messageCoorState() {
    		Bundle b = new Bundle();
    		// Sends the stored last state, not a new request, so clients hear what the library
    		// last reported.
    		b.putString("StateChange", mLastCoorState);
    		messageClients(MSG_SERVER_PROBECOORSTATECHANGED, b);
    }
    
    private void messageClients(int msgType, Bundle data){
    	// Set up message to send, set reply to for client to send a message back
    	// Then set the message id
    	Message msg = new Message();
    	// One Message object is built and sent to each client in turn. data may be null, for
    	// example from messageKillReceiver or from bundleProbeInfo given a null probe.
    	msg.replyTo = mMessenger;
    	msg.what = msgType;
    	msg.setData(data);
    	// Iterate over a copy since failed clients are removed from the list
    	for(Messenger msgr : new ArrayList<Messenger>(mClients)) {
    		// if fails (throws exception) remove from list.
    		try {
				msgr.send(msg);
			} catch (Exception e) {
				Log.i(TAG, "In messageClietns exception!!!");
				sendBroadcast("com.alrevel.uhmlib.uhmlibservice.internal.intent.INTERNALERROR");
				removeClient(msgr);
				e.printStackTrace();
			}
    	}
    }
    private void removeClient(Messenger msg) {
    	mClients.remove(msg);
    	// Runs only when the list has just become empty. Both steps call into uhhInstance, so the
    	// library must still exist at this point.
    	if(mClients.isEmpty()) {
    		// I stop dismiss when all clients have unregistered
    		dismissOwnedProbes();
    		// Stop discovery as well
    		setDiscoveryMode(false);
    	}
    }
    /**
     * Get-or-create under the map lock, so concurrent callers for the same handle receive the same
     * Probe object and never null. A null handle is a valid HashMap key and gets its own record.
     */
    public Probe safelyGetProbe(String deviceHandle) {
    	synchronized(mProbes) {
	    	if(!mProbes.containsKey(deviceHandle)) {
	    		mProbes.put(deviceHandle, new Probe(deviceHandle));
	    	}
	    	return mProbes.get(deviceHandle);
    	}
    }
    public ArrayList<Probe> getProbes() { // via values() doesn't create a snapshot of values
    	synchronized(mProbes) {
    		// The copy is taken under the lock, so callers can iterate it while observers keep
    		// changing the map.
    		return new ArrayList<Probe>(mProbes.values());
    	}
    }
    private void setDiscoveryMode(boolean newMode) {
    	String newState = "";
    	// Builds "discoverrun" when true and "run" when false. If last state is "run" and newMode
    	// is false, the strings match and the current state is only re-sent to clients. Otherwise
    	// the library is asked to change state, and clients hear the result through
    	// coorStateChangedHandler.
    	if(newMode) {
    		newState += "discover";
    	}
    	newState += "run";
    	if(!mLastCoorState.equals(newState)) {
    		uhhInstance.coorStatusReq(newState);
    	} else {
        	// State is unchanged, just report it to clients
    		messageCoorState();
    	}
    	Log.i(TAG, "Setting Coordinator state to: " + newState);
    }
    private void zeroCalSensor(String deviceHandle) {
    	uhhInstance.zeroPressureSensor(deviceHandle);
    }
    private void setAPRange(String deviceHandle, int newRange) {
    	uhhInstance.setAPRange(deviceHandle, newRange);
    }
    
    /**
	 * Converts a hex string into it's string representation.
	 * @return		The ascii representation.
	 */
    public static String stringHexToString(String hex) {
    	// The bytes are decoded with the platform default charset.
    	byte[] b = stringHexToByteArray(hex);
    	return new String(b);
    }
    
    /**
     * Converts a hex string into a byte array.
     * @param hex The hex string.
     * @return The byte array representation of the hex string.
     */
	public static byte[] stringHexToByteArray(String hex) {
		
		//Make sure the hex string is byte aligned
		while (hex.length() % 2 > 0) {
			
			// Odd-length input is padded with a trailing zero nibble, so "abc" becomes "abc0" and
			// yields two bytes, 0xAB and 0xC0.
			hex += "0";
		}
		
		int len = hex.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        // Each pair of hex digits becomes one byte, with the first digit as the high four
	        // bits.
	        data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
	                             + Character.digit(hex.charAt(i+1), 16));
	    }
	    
	    return data;
	}
	// Builds a probe from the library's probe info, returns null
	// if no probe info was received
	public Probe getProbeForInfo(String[] settings) {
		Probe probe = null;
		// Expects the probe info layout: 0 handle, 1 serial in hex, 2 type, 3 calibration date, 4
		// version in hex, 5 initialized, 6 present, 7 low battery, 8 sensor count. Sensor fields
		// follow at positions given by UHHMessages.
		if (settings != null && settings.length != 0) {
			//Get the probe info
			Log.i(TAG, "[INFO] Got Probe Info Successfully!");
			Log.d(TAG, Arrays.toString(settings));
			String deviceID = settings[0]; //Gets the Device Handle number/ID
			// Integer.valueOf throws on a non-numeric count. This line is outside the try below,
			// so that exception reaches the caller.
			int numSensors = Integer.valueOf(settings[8]); //Gets the number of sensors on the probe
			String serial = stringHexToString(settings[1]); //Gets HEX number of serial numb of probe and converts it to string

			// Create a probe and set it's info.
			probe = new Probe(deviceID);
			
			probe.serialNumber = serial;
			probe.type = settings[2]; // set the probe type
			probe.calibrationDate =  settings[3]; // set the calibration date
			probe.versionNumber = stringHexToString(settings[4]); // set the firmware version number
			probe.isInitialized = settings[5]; // set boolean of whether or not it is initialized
			
			// this value will only be "true" if it has been initialized as an initialized probe is always present
			probe.isPresent = settings[6]; // set boolean of whether or not its present
			probe.isBatteryLow = settings[7]; // set boolean of whether or not its battery is low

			// Reads the channel from the wireless manager, so this needs the manager to have been
			// created by a registration.
			probe.channel = mUHHWirelessManager.GetDeviceChannel(probe.deviceHandle);
			
			// The raw type is checked before OEM resolution. "AP2" forces exactly two sensors
			// whatever settings[8] says.
			if(probe.type.equals("AP2")){
				numSensors = 2;
			}
			probe.type = UHHStrings.resolveOEMProbeType(oemString, probe.type);
			boolean anemometerSet = false;
			// Add each sensor (as described by the numOfSensors variable) to the lists
			
			try{
				// Any exception while reading sensor entries, such as an index past the array end,
				// discards the whole probe and returns null.
				for (int i = 0; i < numSensors; i++) {
					probe.sensorsTypes.add(i, settings[UHHMessages.getSensorTypeIndex(i)]);
					probe.sensorsUnits.add(i, settings[UHHMessages.getSensorUnitsIndex(i)]);
					probe.sensorsMinValues.add(i, settings[UHHMessages.getSensorMinValueIndex(i)]);
					// This compares the type after OEM resolution. The fixed maximum applies only
					// when resolution leaves the type as "AP2".
					if(probe.type.equals("AP2") && probe.sensorsTypes.get(i).equalsIgnoreCase("Anemometer")) {
						// Only the first anemometer gets a fixed max value
						if(!anemometerSet) {
							// Only the first anemometer sensor gets the fixed maximum "6000".
							// Later ones take the library's value.
							probe.sensorsMaxValues.add(i, "6000");
							anemometerSet = true;
						} else {
							probe.sensorsMaxValues.add(i, settings[UHHMessages.getSensorMaxValueIndex(i)]);
						}
					} else {
						probe.sensorsMaxValues.add(i, settings[UHHMessages.getSensorMaxValueIndex(i)]);
					}
					// adds 0 for placeholder so probe reading values isn't empty
					probe.sensorsReadingValues.add(i, "0.0");
				}
			}catch(Exception e){
				probe = null;
				Log.e(TAG, "Sensor list error. {"+Arrays.toString(settings)+"}");	
			}
		}else{
			Log.e(TAG, "[FATAL] Received null probe information!");	
		}
		
		return probe;
	}
	/**
	 * Removing from the map happens first. stopQueryingProbe is sent even if the probe was not
	 * querying, and the library release follows.
	 */
	public void exitProbe(String probeHandle) {
		Log.i(TAG, "In exitProbe");
		Log.i(TAG, "Removing " + probeHandle + " from service probe list.");
		Log.i(TAG, "Probe list before removal: " + mProbes.toString());
		synchronized(mProbes) {
			mProbes.remove(probeHandle);
		}
		Log.i(TAG, "Stopping the probe's querying.");
		uhhInstance.stopQueryingProbe(probeHandle);
		Log.i(TAG, "Probe list after removal: " + mProbes.toString());
		Log.i(TAG, "Releasing probe" + probeHandle + " from the library.");
		uhhInstance.releaseProbe(probeHandle);
	}
	// Packs the probe info into a bundle for clients
	public Bundle bundleProbeInfo(Probe probe) {
		// A null probe gives a null Bundle, which messageClients then sends as a message with no
		// data.
		if (probe == null){
			Log.e(TAG, "[FATAL] Bundler received a null probe!");
			return null;
		}
		
		Bundle b = new Bundle();
		
		b.putString("ProbeDeviceHandle", probe.deviceHandle);
		b.putString("ProbeSerialNumber", probe.serialNumber);
		b.putString("ProbeDeviceVersion", probe.versionNumber);
		b.putString("ProbeChannel", probe.channel);
		b.putString("ProbeType", probe.type);
		b.putString("ProbeCalibrationDate", probe.calibrationDate);
		b.putString("ProbeInitialized", probe.isInitialized);
		b.putString("ProbePresent", probe.isPresent);
		b.putString("ProbeLowBattery", probe.isBatteryLow);
		
		// putStringArrayList stores the probe's own lists, so changes to the Probe before the
		// bundle is parcelled show up in what is sent.
		b.putStringArrayList("SensorType", probe.sensorsTypes);
		b.putStringArrayList("SensorUnits", probe.sensorsUnits);
		b.putStringArrayList("SensorMinValue", probe.sensorsMinValues);
		b.putStringArrayList("SensorMaxValue", probe.sensorsMaxValues);
		
		return b;
	}
	/**
	 * Maps loader status positions: 0 handle, 1 status, 2 progress, 3 error type, 4 error.
	 */
	public Bundle bundleProbeImageLoaderStatusInfo(String[] settings) {
		Bundle b = new Bundle();
		b.putString("ProbeDeviceHandle", settings[0]);
		b.putString("ProbeImageError", settings[4]);
		b.putString("ProbeImageErrorType", settings[3]);
		b.putString("ProbeImageProgress", settings[2]);
		b.putString("ProbeImageStatus", settings[1]);
		return b;
	}
	/**
	 * An inner class so it can call messageClients and uhhInstance directly. Text fields default
	 * to the literal strings "null" or "false". The five sensor lists run in parallel, and one
	 * index names one sensor across all of them.
	 */
	public class Probe {
		public String deviceHandle = "null";
		public String serialNumber = "null";
		public String channel = "BLUETOOTHBRIDGE";
		public String type = "null";
		public String calibrationDate = "null";
		public String versionNumber = "null";
		public String isInitialized = "false";
		public String isPresent = "false";
		public String isBatteryLow = "false";

		private boolean mOwned = false;
		public boolean isQuerying() {
			return mQuerying;
		}
		
		public void setQuerying(boolean mQuerying) {
			this.mQuerying = mQuerying;
		}
		public boolean isOwned() {
			return mOwned;
		}
		public void setOwned(boolean owned) {
			mOwned = owned;
		}
		private boolean mQuerying = false;
		public ArrayList<String> sensorsTypes = new ArrayList<String>();
		public ArrayList<String> sensorsUnits = new ArrayList<String>();
		public ArrayList<String> sensorsMinValues = new ArrayList<String>();
		public ArrayList<String> sensorsMaxValues = new ArrayList<String>();
		public ArrayList<String> sensorsReadingValues = new ArrayList<String>();

		public Probe(String deviceHandle) {
			this.deviceHandle = deviceHandle;
		}
		/**
		 * Uses the same positions 1 to 7 as getProbeForInfo. It leaves the sensor lists and
		 * channel untouched. Clients always get the updated info first. A probe not reported
		 * present then has querying stopped in the library, though its local querying flag stays
		 * as it was.
		 */
		public void updateProbeInfo(String[] settings) {
			serialNumber = stringHexToString(settings[1]);
			type = settings[2];
			calibrationDate = settings[3];
			versionNumber = stringHexToString(settings[4]);
			isInitialized = settings[5];
			isPresent = settings[6];
			isBatteryLow = settings[7];
			
			messageProbeInfo(this);
			boolean probePresent = Boolean.valueOf(isPresent);
			if(!probePresent) {
				Log.i(TAG, "[Service] [Update Probe Info] Requesting to STOP querying.");
				uhhInstance.stopQueryingProbe(deviceHandle);
			}
		}
		public String toString() {
			return deviceHandle;
		}
		/**
		 * settings[2] is the sensor type, [3] the unit and [4] the reading. Sensors are matched by
		 * unit, not type. A reading with an empty or null unit is dropped without any message. An
		 * unseen unit, for example reading "12.5", is appended with minimum "-12.5" and maximum
		 * "12.5" before the reading is stored.
		 */
		public void updateData(String[] settings) {
			String sensorUnit = settings[3];
			if(sensorUnit == null || sensorUnit.isEmpty()) {
				return;
			}
			String sensorType = settings[2];
			String sensorReading = settings[4];
			int idx = sensorsUnits.indexOf(sensorUnit);
			if(idx < 0) {
				// If I can't find
				sensorsUnits.add(sensorUnit);
				sensorsTypes.add(sensorType);
				sensorsMinValues.add("-" + sensorReading);
				sensorsMaxValues.add(sensorReading);
				sensorsReadingValues.add(sensorReading);
				idx = sensorsUnits.size()-1;
			}
			sensorsReadingValues.set(idx, sensorReading);
			Bundle b = new Bundle();
			b.putString("ProbeDeviceHandle", settings[0]);
			b.putString("SensorType", sensorType);
			b.putString("SensorUnit", sensorUnit);
			b.putString("SensorValue", sensorReading);
			messageClients(MSG_SERVER_SENSORREADING, b);
			
		}	
	}
	
    void createSerialProbeInterface() {
		
	}
	void destorySerialProbeInterface() {
		
	}
	@Override
	public void onUHHWirelessManagerEvent(UHHWirelessEvent eventType, UHHDevice device) {
		Log.i(TAG, "[UHHService][onUHHWirelessManagerEvent] - Information on device the event happened on. Device NAME: " + device.name + " Device ADDRESS: " +  device.address + " Device CHANNEL: " + device.channel);
		if(eventType == UHHWirelessEvent.CONNECTED) {
			// WiFi Direct and serial devices both use the WiFi Direct message codes and send name,
			// address and MAC. A serial connection also pauses the WiFi Direct interface.
			if(device.interfaceType == UHHWirelessInterfaces.WIFIDIRECT || device.interfaceType == UHHWirelessInterfaces.SERIAL) {
				Bundle b = new Bundle();
				b.putString("DeviceName", device.name);
				b.putString("ProbeDeviceHandle", device.address);
				b.putString("ProbeDeviceMacAddress", device.macaddress);
				messageClients(MSG_SERVER_WIFIDIRECCONNECTED, b);
				if(device.interfaceType == UHHWirelessInterfaces.SERIAL) {
					mUHHWirelessManager.PauseInterface(UHHWirelessInterfaces.WIFIDIRECT);
				}
			} else if (device.interfaceType == UHHWirelessInterfaces.BLUETOOTH) {
				Bundle b = new Bundle();
				// For Bluetooth the device name, not the address, is sent under
				// "ProbeDeviceHandle".
				b.putString("ProbeDeviceHandle", device.name);
				messageClients(MSG_SERVER_BLUETOOTHCONNECTED, b);
			}
		} else if(eventType == UHHWirelessEvent.DISCONNECTED) {
			if(device.interfaceType == UHHWirelessInterfaces.WIFIDIRECT || device.interfaceType == UHHWirelessInterfaces.SERIAL) {
				Bundle b = new Bundle();
				b.putString("DeviceName", device.name);
				b.putString("ProbeDeviceHandle", device.address);
				b.putString("ProbeDeviceMacAddress", device.macaddress);
				messageClients(MSG_SERVER_WIFIDIRECTDISCONNECTED, b);
			} else if (device.interfaceType == UHHWirelessInterfaces.BLUETOOTH) {
				Bundle b = new Bundle();
				b.putString("ProbeDeviceHandle", device.name);
				messageClients(MSG_SERVER_BLUETOOTHDISCONNECTED, b);
			}
		} else if(eventType == UHHWirelessEvent.DISCOVERED) {
			// Only WiFi Direct and serial discoveries are forwarded. Bluetooth discoveries produce
			// no client message.
			if(device.interfaceType == UHHWirelessInterfaces.WIFIDIRECT || device.interfaceType == UHHWirelessInterfaces.SERIAL) {
				Bundle b = new Bundle();
				b.putString("DeviceName", device.name);
				b.putString("ProbeDeviceHandle", device.address);
				b.putString("ProbeDeviceMacAddress", device.macaddress);
				messageClients(MSG_SERVER_WIFIDIRECTDISCOVERED, b);
			}
		}
	}
	/**
	 * Status changes from the wireless manager are accepted but not acted on.
	 */
	@Override
	public void onUHHWirlessManagerStatusChange(UHHWirelessStatus statusType, UHHDevice device) {
	}
}
