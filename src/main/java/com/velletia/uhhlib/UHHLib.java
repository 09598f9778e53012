package com.velletia.uhhlib;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bridges native events to Java observers. Each native callback puts its payload on its own queue,
 * and one dispatch thread per queue hands the items to the matching observer in arrival order.
 */
public class UHHLib {
	
	static {
		
		// The library must load before initIDs, a native method, can link. If loading fails, class
		// initialization fails.
		System.loadLibrary("UHHLib1.1"); //Load native library at runtime
		// get id's
		initIDs();
	}

	/*  MARK: Callback Interfaces
	 * 
	 */
	public interface Observer {
		
		void onSettingsChanged(String[] newvalue);
		
	}

	public static interface dataObserver {
		
		void onPacketAvailable(byte[] data);
		
	}

	/* MARK: Send Data to Registered Observer
	 * 
	 */
	
	private static BlockingQueue<String[]> probeStateChangedrequest = new LinkedBlockingQueue<String[]>(1024); // highest buffer size
	/**
	 * Each queue holds at most 1024 items. When a queue is full, put blocks the thread calling the
	 * callback until the dispatch thread takes an item.
	 */
	private static BlockingQueue<String[]> probeImageLoaderStateChangerequest = new LinkedBlockingQueue<String[]>(1024); // highest buffer size
	private static BlockingQueue<String[]> probeDiscoveredrequest = new LinkedBlockingQueue<String[]>(1024); // highest buffer size
	private static BlockingQueue<String[]> unsolicitedEventrequest = new LinkedBlockingQueue<String[]>(1024); // highest buffer size
	private static BlockingQueue<String[]> coorStateChangedrequest = new LinkedBlockingQueue<String[]>(1024); // highest buffer size
	private static BlockingQueue<String[]> valrequest = new LinkedBlockingQueue<String[]>(1024); // highest buffer size
	private static BlockingQueue<String[]> zerorequest = new LinkedBlockingQueue<String[]>(1024); // highest buffer size
	private static BlockingQueue<byte[]> datarequest = new LinkedBlockingQueue<byte[]>(1024); // highest buffer size

	/**
	 * A dispatch thread takes nothing while its observer is null. Events wait in the queue, up to
	 * the 1024 limit, and are delivered once a setter supplies an observer.
	 */
	private static volatile Observer valObserver;

	private static volatile Observer zeroObserver;

	private static volatile dataObserver dObserver;

	private static valThread vt = null;

	private static zeroThread zt = null;

	private static ProbeStateChangedThread psc = null;
	private static ProbeImageLoaderStateChangedThread pilsc = null;

	private static ProbeDiscoveredThread pdt = null;

	private static UnsolicitedEventThread uet = null;
	
	private static CoorStateChangedThread cst = null;

	private static packetThread dt = null;
	
	private static volatile Observer probeStateChangedObserver;
	
	private static void nativeCallback(){
	}

	private static volatile Observer probeImageLoaderStateChangedObserver;

	private static volatile Observer probeDiscoveredObserver;

	private static volatile Observer unsolicitedEventObserver;

	private static volatile Observer coorStateChangedObserver;
	
	
	// Callbacks
	static void probeUnsolicitedEventCallback(String[] newdata) {
		// This runs on the caller's thread; the observer is invoked later on the dispatch thread.
		Log.d(TAG, "In Java probeUnsolicitedEventCallback - called from native code: " + Arrays.toString(newdata));
		try {
			unsolicitedEventrequest.put(newdata);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	static void probeStateChangeCallback(String[] newdata) {
		Log.d(TAG, "In Java probeStateChangeCallback - called from native code: " + Arrays.toString(newdata));
		try {
			probeStateChangedrequest.put(newdata);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	// Callbacks
	static void probeImageLoaderStateChangeCallback(String[] newdata) {
		Log.d(TAG, "In Java probeStateChangeCallback - called from native code: " + Arrays.toString(newdata));
		try {
			// This posts to the image loader queue, not probeStateChangedrequest, even though the
			// log text names probeStateChangeCallback.
			probeImageLoaderStateChangerequest.put(newdata);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * All eight dispatch threads share this loop. take blocks until an item arrives, and then the
	 * observer runs on this thread. An interrupt is only printed, so the loop never ends.
	 */
	private static class packetThread extends Thread {

		@Override
		public void run() {
			while (true) {
				dataObserver obs = dObserver;
				if (obs != null) {
					try {
						obs.onPacketAvailable(UHHLib.datarequest.take());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					// While the observer is null, this 1 ms sleep turns the loop into one wakeup
					// per millisecond rather than a busy spin.
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	private static class CoorStateChangedThread extends Thread {

		@Override
		public void run() {
			while (true) {
				if (coorStateChangedObserver != null) {
					try {
						coorStateChangedObserver.onSettingsChanged(UHHLib.coorStateChangedrequest.take());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	private static class ProbeDiscoveredThread extends Thread {

		@Override
		public void run() {
			while (true) {
				if (probeDiscoveredObserver != null) {
					try {
						probeDiscoveredObserver.onSettingsChanged(UHHLib.probeDiscoveredrequest.take());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	private static class UnsolicitedEventThread extends Thread {

		@Override
		public void run() {
			while (true) {
				if (unsolicitedEventObserver != null) {
					try {
						unsolicitedEventObserver.onSettingsChanged(UHHLib.unsolicitedEventrequest.take());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	private static class ProbeImageLoaderStateChangedThread extends Thread {

		@Override
		public void run() {
			while (true) {
				if (probeImageLoaderStateChangedObserver != null) {
					try {
						probeImageLoaderStateChangedObserver.onSettingsChanged(UHHLib.probeImageLoaderStateChangerequest.take());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	private static class ProbeStateChangedThread extends Thread {

		@Override
		public void run() {
			while (true) {
				// With LOG false this does nothing. Otherwise it logs on every pass, about once
				// per millisecond while the observer is null.
				Log.i(TAG, "[UHHLib][ProbeStateChangedThread] in while loop");
				if (probeStateChangedObserver != null) {
					try {
						String[] request = UHHLib.probeStateChangedrequest.take();
						Log.i(TAG, "[UHHLib][ProbeStateChangedThread] calling onSettingsChanged with: " + Arrays.toString(request));
						probeStateChangedObserver.onSettingsChanged(request);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	private static class zeroThread extends Thread {

		@Override
		public void run() {
			while (true) {
				if (zeroObserver != null) {
					try {
						zeroObserver.onSettingsChanged(UHHLib.zerorequest.take());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	private static class valThread extends Thread {

		@Override
		public void run() {
			while (true) {
				if (valObserver != null) {
					try {
						valObserver.onSettingsChanged(UHHLib.valrequest.take());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	static void probeZeroCallback(String[] newdata) {
		Log.d(TAG, "In Java probeZeroCallback - called from native code: " + Arrays.toString(newdata));
		// Null is dropped here because LinkedBlockingQueue.put throws NullPointerException on a
		// null element. The other callbacks pass newdata straight to put.
		if (newdata != null){
			try {
				zerorequest.put(newdata);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	static void valueResponseCallback(String[] newdata) {
		Log.d(TAG, "In Java valueResponseCallback - called from native code: " + Arrays.toString(newdata));
		try {
			valrequest.put(newdata);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	static void probeDiscoveredCallback(String[] newdata) {
		Log.d(TAG, "In Java probeDiscoveredCallback - called from native code: " + Arrays.toString(newdata));
		try {
			probeDiscoveredrequest.put(newdata);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	static void packetAvailableCallback(byte[] newData) {
		Log.d(TAG, "In Java packetAvailableCallback - called from native code: " + Arrays.toString(newData));
		try {
			datarequest.put(newData);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	static void CoorStateChangeCallback(int state) {
		String[] newdata = new String[1];
		// The int state is sent as a one-element string array so it can share the Observer
		// interface. For example, state 3 becomes {"3"}.
		newdata[0] = Integer.toString(state);
		Log.d(TAG, "In Java CoorStateChangeCallbac - called from native code State change = ");
		try {
			coorStateChangedrequest.put(newdata);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * TAG is not final, so it is still null while the static block runs initIDs. It is assigned
	 * only after that.
	 */
	private static String TAG = "UHHLibJNI";
	
	private native static void initIDs();

	// Control Callbacks Through Callback Interfaces
	public static void setDataObserver(dataObserver obs) {
		UHHLib.dObserver = obs;
	}

	public static void setZeroObserver(Observer zeroObserver) {
		UHHLib.zeroObserver = zeroObserver;
	}

	public static void setValObserver(Observer valObserver) {
		UHHLib.valObserver = valObserver;
	}

	public static void setProbeDiscoveredObserver(Observer probeDiscoveredObserver) {
		UHHLib.probeDiscoveredObserver = probeDiscoveredObserver;
	}

	public static void setProbeStateChangedObserver(Observer probeStateChangedObserver) {
		UHHLib.probeStateChangedObserver = probeStateChangedObserver;
	}
	
	public static void setProbeImageStateChangedObserver(Observer probeStateChangedObserver) {
		UHHLib.probeImageLoaderStateChangedObserver = probeStateChangedObserver;
	}

	public static void setUnsolicitedEventObserver(Observer unsolicitedEventObserver) {
		UHHLib.unsolicitedEventObserver = unsolicitedEventObserver;
	}
	
	public static void setCoorStateChangedObserver(Observer coorStateChangedObserver) {
		UHHLib.coorStateChangedObserver = coorStateChangedObserver;
	}
	
	/*
	 * Singleton instance
	 */
	private static UHHLib instance = null;

	/*
	 * Methods
	 */
	// Constructor
	protected UHHLib() {
		
	}


	/**
	 * Singleton Pattern- starts the dispatch threads and creates the instance on first call
	 * @return UHHLib instance 
	 */
	public static synchronized UHHLib getInstance(){
		// The eight dispatch threads start only once, on the first call that finds instance null. The instance is created
		// after them, so they are already running before the first caller receives it.
		if(instance == null) {
			if (vt == null) {
			vt = new valThread();
			vt.start();
			zt = new zeroThread();
			zt.start();
			psc = new ProbeStateChangedThread();
			psc.start();
			pdt = new ProbeDiscoveredThread();
			pdt.start();
			uet = new UnsolicitedEventThread();
			uet.start();
			cst = new CoorStateChangedThread();
			cst.start();
			dt = new packetThread();
			dt.start();
         	pilsc = new ProbeImageLoaderStateChangedThread();
         	pilsc.start();
			}
			instance = new UHHLib();
		}
	      
	    return instance;
	}
	
	/**
	 * If instance is already null, the NullPointerException from finalize is caught and printed,
	 * so repeated calls just leave instance null. After this, the next getInstance creates a new
	 * instance and reuses the eight threads already running, because their loops never end.
	 */
	public static void destory() {
		try {
			instance.finalize();
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		instance = null;
	}

	private List<String> getProbeAsList(String probeId) {
		// The list is fixed-size and backed by the array from getProbeInfo. A null result throws
		// NullPointerException here.
		return Arrays.asList(getProbeInfo(probeId));
	}
	
	// Native methods
	
	/**
	 * Starts the UHHLib.
	 * @return A boolean representing if the method failed or succeeded
	 */
	public native boolean start();

	/**
	 * Enables or disables probes from automatically be queried for status
	 * @param probeId probe identifier
	 * @param shouldAutoEnable
	 */
	public native void setAutoEnable(String probeId, boolean shouldAutoEnable);

	/**
	 * Enables the status updates from a probe 
	 * @param probeId probe identifier
	 */
	public native void startQueryingProbe(String probeId);

	/**
	 * Stops requesting status updates from a probe
	 * @param probeId probe identifier
	 */
	public native void stopQueryingProbe(String probeId);

	/**
	 * Tells the Probe to zero its pressure reading
	 * @param probeId probe identifier
	 */
	public native void zeroPressureSensor(String probeId);
	
	/**
     * Sets a range to average the incomming pressure samples together.
	 * @param probeId probe identifier
	 * @param windowRange integer
	 */
	public native void setAPRange(String probeId, int windowRange);

	/**
	 * Takes ownership of a probe
	 * @param probeId probe identifier
	 */
	public native void ownProbe(String probeId);

	/**
	 * Releases ownership of the specified Probe.
	 * @param probeId probe identifier
	 */
	public native void releaseProbe(String probeId);

	/*
	 * imageloader methods
	 */

	// Methods to run the loader
	/**
	 * Launches an image loading process on a Probe 
	 * @param imageFilePath file path of the image to be loaded
	 * @param probeId probe identifier
	 */
	public native boolean startImageLoader(String imageFilePath, String probeId);

	/**
	 * Stops the currently executing image loading process
	 * @param probeId probe identifier
	 */
	public native void  stopImageLoader(String probeId);

	/**
	 * Returns the current image loader status
	 * @param probeId probe identifier
	 * @return strings representing the current image loader status
	 */
	public native String[] getImageLoaderStatus(String probeId);

	/**
	 * Responds to an event
	 * @param eventInfo event Information
	 */
	public native void eventRespond(String[] eventInfo);
	
	/**
	 * @param probeId probe identifier
	 */
	public native void rebootedImageLoader(String probeId);
	
	/**
	 * Requests the coordinator status
	 * @param probeId probe identifier
	 */
	public native void coorStatusReq(String probeId);

	/**
	 * Returns an information array about probes
	 * @param probeId probe identifier
	 * @return String array with information on the discovered probes
	 */
	public native String[] getProbeInfo(String probeId);

	/**
	 * Sends raw binary data
	 * @param data bytes to be sent for processing. 
	 * @param length
	 */
	public native void putMessage(byte[] data, int length);
}
