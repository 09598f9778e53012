/*
 * Models one remote probe, identified by its device handle, together with the sensors it reports.
 * handleProbeInfoUpdate fills in the identity fields from adapter bundles and builds the sensor
 * list once from parallel type, unit and range arrays. handleDataUpdate pushes each value to every
 * sensor and stamps the time of the last message. Listeners receive info, event and timeout
 * callbacks, and a per-type subscription map keyed by sensor type (with "All" as a wildcard)
 * routes data changes. mListeners, mSubscribers and the ConnectionMonitor thread exist only after
 * restoreState, so a probe built with pOwned false needs restoreState before listener, data or
 * querying calls. The monitor compares the time since the last message with 5000 ms and posts
 * timeout or recovery callbacks on the UI thread.
 */
package com.alrevel.uhhinterface;

import android.os.Bundle;

import com.alrevel.UHHUnits;
import com.alrevel.uhhdebugglog.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Probe implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final boolean isAFHAvailable = true;

	public static final String PROBE_HANDLE_KEY = "Probe";

	public interface ProbeListener{
		public void onDataChange(Sensor sensor);
		public void onUnsolicitedEvent(Probe probe, String event, String eventID);
		public void onInfoChange(Probe p);
		public void onTimeout(Probe probe);
	}

	private final static String TAG = "Setup";
	private final static String TAG2= "IncomingValue";
	private final static String sensor_type_all = "All";


	private String mCalibrationDate="null";
	private String mDeviceHandle="null";
	private String mVersionNumber="";
	private String mChannel="BLUETOOTHBRIDGE";
	private transient boolean mOverrideConnectionState = false;
	private boolean mOwned=false;
	private String mProbeName="";
	private boolean mQuerying=false;
	private String mSerialNumber="null";
	private boolean mSupportsDensity=false;
	private String mType="null";
	private boolean isUpdateAvailable=false;
	/**
	 * Written by the handle* methods and read by the monitor thread, hence volatile; the value is
	 * in currentTimeMillis units.
	 */
	private volatile long mLastMessageTime;

	private transient ConnectionMonitor mConnectionMonitor;

	private String mLastEvent;
	private ArrayList<Sensor> mSensors;
	/**
	 * Transient, so after deserialization it is null until restoreState rebuilds it; its lock also
	 * guards sensor dispatch and the monitor's flags.
	 */
	private transient ArrayList<ProbeListener> mListeners;
	/**
	 * Maps a sensor type, or the "All" key, to the listeners subscribed to it; lists are created
	 * lazily by getSubcribersForType.
	 */
	private transient HashMap<String, ArrayList<ProbeListener> > mSubscribers;

	private transient boolean mInitialized;
	private transient boolean mPresent;
	private transient boolean mBatteryLow;

	public enum ConnectionState {
		CONNECTED,DISCONNECTED,TIMEDOUT
	}

	//constructs a probe
	public Probe(String derivedName,boolean pOwned){
		mDeviceHandle = derivedName;
		mSubscribers= new HashMap<String, ArrayList<ProbeListener> >();
		if(pOwned){
			restoreState();
		}
		else{
			mSensors = new ArrayList<Sensor>();
		}
	}

	//when you add a listener
	public boolean addListener(ProbeListener l){
		// Removing before adding keeps each listener in the list at most once; the returned value
		// comes from ArrayList.add.
		synchronized (mListeners) {
			mListeners.remove(l);
			return mListeners.add(l);
		}
	}

	/**
	 * DISCONNECTED unless both initialized and present; otherwise a message 4000 ms ago gives
	 * CONNECTED and one 6000 ms ago gives TIMEDOUT, unless overrideConnectedState forced the
	 * connection.
	 */
	public ConnectionState connectionState() {
		if(! (isInitialized() && isPresent()))
			return ConnectionState.DISCONNECTED;
		else{
			long timeDiff = currentTimeMillis() - mLastMessageTime;
			if(mOverrideConnectionState || timeDiff <= 5000)
				return ConnectionState.CONNECTED;
			else
				return ConnectionState.TIMEDOUT;
		}
	}

	/**
	 * Derived from System.nanoTime, so it is monotonic but not wall-clock time; only differences
	 * between two calls are meaningful (for example, 5,000,000,000 ns maps to 5000 ms).
	 */
	public static long currentTimeMillis() {
		return (long)((double)System.nanoTime() / (double)1000000.0);	
	}

	/**
	 * Maps an exact, case-sensitive type name to a sensor class; an unknown name returns null, as
	 * does an IllegalArgumentException from a constructor after it is logged.
	 */
	public static Sensor createSensor(Probe probe, String t) {
		Sensor sensor = null;
		try {
			if(t.equals("Temperature"))
				sensor = new Thermometer(probe, "Temperature");
			else if(t.equals("Anemometer"))
				sensor = new Anemometer(probe, "Anemometer");
			else if(t.equals("Humidity"))
				sensor = new Hygrometer(probe, "Humidity");
			else if(t.equals("Pressure")) 
				sensor= new Pressure(probe, "Pressure");
			else if(t.equals("Barometer")) 
				sensor= new Barometer( probe, "Barometer");
			else if(t.equals("VolumeAirFlow")) 
				sensor= new VolumeFlowSensor( probe, "VolumeAirFlow");
			else if(t.equals("Switch")) 
				sensor= new Switch( probe, "Switch");
			else if(t.equals("Battery"))
				sensor= new Battery (probe , "Battery");
		} catch(IllegalArgumentException e) {
		  Log.e(TAG, "Unable to instantiate sensor of type " + t);
		  e.printStackTrace();
		}
		return sensor;
	}

	/**
	 * Equality and hashCode use only mDeviceHandle, which handleProbeInfoUpdate can reassign, so a
	 * probe's hash changes if its handle is updated while it sits in a hashed collection.
	 */
	@Override
	public boolean equals(Object o){
		return o instanceof Probe && mDeviceHandle.equals(((Probe)o).mDeviceHandle);
	}

	/**
	 * Sends adapter message 10 carrying this probe's handle under ProbeDeviceHandle.
	 */
	public void exit() {
		Bundle b = new Bundle();
		b.putString("ProbeDeviceHandle", getHandle());		
		UHHAdapter.getInstance().sendMessage(10, b);
	}

	public String getCalibrationDate(){
		return mCalibrationDate;
	}

	/**
	 * Anemometer, VolumeAirFlow or Temperature ends the scan, Humidity is taken only if nothing
	 * has been chosen yet, and any other type overwrites the choice. For [Battery, Humidity,
	 * Temperature] the result goes Battery, stays Battery, then becomes Temperature; an empty list
	 * gives "".
	 */
	public String getDefaultPriority(){
		String s="";
			for(Sensor sensor:mSensors){
				if (sensor.getType().equals("Anemometer") || sensor.getType().equals("VolumeAirFlow")){
					s= sensor.getType();
					break;
				}
				else if (sensor.getType().equals("Temperature")){
					s= sensor.getType();
					break;
				}
				else if (sensor.getType().equals("Humidity")){
						if (s.equals("")){
							s= sensor.getType();
						}
				}
				else {
					s= sensor.getType();
				}
			}
		return s;
	}

	/**
	 * Decided from the probe type alone by a case-insensitive comparison, without reading
	 * mSupportsDensity.
	 */
	public boolean isSupportsDensity(){
		if(getType().equalsIgnoreCase("SAH")){
			return true;
		}
		else{
			return false;
		}
	}

	public String getHandle(){
		return mDeviceHandle;
	}

	public String getVersionNumber(){
		return mVersionNumber;
	}

	public String getProbeName(){
		return mProbeName;
	}

	/**
	 * Counts only sensors that are not Battery or Switch, matching getSensors.
	 */
	public int getSensorCount(){
		return getSensorsForReading().size();
	}

	public List<Sensor> getSensors(){
		return getSensorsForReading();
	}

	/**
	 * Matching is exact and case-sensitive here, unlike getSensorsForReading, which ignores case.
	 */
	public List<Sensor> getSensorsForType(String t){
		ArrayList<Sensor> sensors = new ArrayList<Sensor>();
		for(Sensor s:mSensors){
			if(t.equals(s.getType()))	
			sensors.add(s);
		}
		return sensors;
	}

	public List<Sensor> getSensorsNotOfType(String t){
		ArrayList<Sensor> sensors = new ArrayList<Sensor>();
		for(Sensor s:mSensors){
			if(!t.equals(s.getType()))	
			sensors.add(s);
		}
		return sensors;
	}

	public List<Sensor> getSensorsForReading(){
		ArrayList<Sensor> sensors = new ArrayList<Sensor>();
		for(Sensor s:mSensors){
			if(!s.getType().equalsIgnoreCase("Battery") && !s.getType().equalsIgnoreCase("Switch"))
				sensors.add(s);
		}
		return sensors;
	}

	public Collection<String> getSensorTypes(){
		HashSet<String> sensorTypes = new HashSet<String>();
		for(Sensor s:mSensors){
			sensorTypes.add(s.getType());
		}
		return sensorTypes;
	}

	public String getSerialNumber(){
		return mSerialNumber;
	}

	/**
	 * Also inserts an empty list for an unknown type, so calling it grows mSubscribers.
	 */
	private ArrayList<ProbeListener> getSubcribersForType(String type) {
		ArrayList<ProbeListener> list;	
		if(!mSubscribers.containsKey(type)){
			list =new ArrayList<ProbeListener>();
			mSubscribers.put(type,  list);
		}
		else
			list = mSubscribers.get(type);
		return list;
	}

	public String getType(){
		return mType;
	}

	/**
	 * An "ERROR" value is dropped and does not refresh mLastMessageTime, so repeated errors let
	 * the monitor report a timeout. Every sensor receives every value along with sType, and
	 * filtering is left to the sensors.
	 */
	public void handleDataUpdate(Bundle b) {
		String sensorUnit=b.getString("SensorUnit");
		String sVal=b.getString("SensorValue");
		String sType=b.getString("SensorType");
		Log.i(TAG2,"[Probe] [handleDataUpdate] Value: "+ sVal);
		UHHUnits unit= UHHUnits.convertEngUnits(sensorUnit);
		if (!sVal.equals("ERROR")){
			
			mLastMessageTime = currentTimeMillis();
			synchronized (mListeners) {
				for(Sensor s:mSensors)
					s.onDataChange(this, sVal, unit,  sType);
			}
		}
	}

	/**
	 * Saves the previous presence and initialization state before overwriting them, so the
	 * transition check further down can compare old and new.
	 */
	public void handleProbeInfoUpdate(Bundle b){
		boolean wasPresent = mPresent;
		boolean wasInitialized = mInitialized;

		mDeviceHandle= b.getString("ProbeDeviceHandle");
		mChannel= b.getString("ProbeChannel");
		
		mInitialized=Boolean.valueOf(b.getString("ProbeInitialized"));
		mPresent=Boolean.valueOf(b.getString("ProbePresent"));
		mVersionNumber=b.getString("ProbeDeviceVersion");

		// Restarts the message clock when the probe becomes present and initialized, so a stale
		// time from before the connection does not produce an immediate TIMEDOUT.
		if(!(wasPresent && wasInitialized) && mPresent && mInitialized){
			mLastMessageTime = currentTimeMillis();
		}

		if(mInitialized){
			mSerialNumber=b.getString("ProbeSerialNumber");
			mType= b.getString("ProbeType");
			
			// The default name is set only while no name exists; toString uses it.
			if(mProbeName.equals("")){
				mProbeName =mType+" "+mSerialNumber;
			}

			mCalibrationDate= b.getString("ProbeCalibrationDate");
			mBatteryLow= Boolean.valueOf(b.getString("ProbeLowBattery"));

			ArrayList<String> sTypes= b.getStringArrayList("SensorType");
			ArrayList<String> sUnits= b.getStringArrayList("SensorUnits");
			ArrayList<String> sMinVal= b.getStringArrayList("SensorMinValue");
			ArrayList<String> sMaxVal= b.getStringArrayList("SensorMaxValue");
			Log.d(TAG, sUnits.toString()+" "+sMinVal.toString()+" "+sMaxVal.toString() );
			
			// The sensors are built only while the list is empty, so repeated info updates do not
			// duplicate them. The four arrays are read by the same index, and a non-numeric min or
			// max makes Float.valueOf throw.
			if(!sTypes.isEmpty() && mSensors.isEmpty())
			for(int  i=0;i<sTypes.size();i++){
				String sType =sTypes.get(i);
				String units =sUnits.get(i);
				Sensor s=createSensor(this, sType);
				if(s == null)
					continue;
				float max=Float.valueOf(sMaxVal.get(i));
				float min=Float.valueOf(sMinVal.get(i));
				
				s.setMaxValue(max, UHHUnits.convertEngUnits(units));
				s.setMinValue(min, UHHUnits.convertEngUnits(units));
				//adds all of the sensors to the array of sensors for this probe
				mSensors.add(s);
			}
		}

		Log.i(TAG,"Notifying the listeners about the update to probe "+this);
		// Iterates a copy, so a listener may add or remove listeners during its callback.
		for(ProbeListener l : getListenerList()){
			l.onInfoChange(this);
		}

		// Re-sends the querying mode to the adapter after each info update while the probe is
		// usable and querying is on.
		if(isPresent() && isInitialized() && isQuerying()){
			setQueryingMode(true);
		}
	}
	
	/**
	 * Checks if the listener is subscribed to all notifications.
	 * 
	 * @param l the listener
	 * @return the subscription status
	 */
	private boolean isListenerSubcribedToAll(ProbeListener l) {
		ArrayList<ProbeListener> list = mSubscribers.get(sensor_type_all);
		return list != null ? list.contains(l) : false;
	}

	private ArrayList<ProbeListener> getListenerList() {
		//returns a shallow copy of the listener list			
		synchronized (mListeners) {
			return new ArrayList<ProbeListener>(mListeners);
		}
	}

	public void addSensor(Sensor sensor){
		mSensors.add(sensor);
	}

	public String getProbeChannel (){
		return mChannel;
	}

	/**
	 * Any unsolicited event counts as activity for the connection monitor; the event is kept for
	 * isButtonPushed.
	 */
	public void handleUnsolicitedEvent(Bundle b) {
		String event= b.getString("SensorEvent");
		String eventID= b.getString("SensorEventID");
		mLastEvent=event;
		mLastMessageTime = currentTimeMillis();
		for(ProbeListener l : getListenerList()){
			l.onUnsolicitedEvent(this, event,eventID);
		}

	}

	@Override
	public int hashCode(){
		return mDeviceHandle.hashCode();
	}

	public boolean isBatteryLow (){
		return mBatteryLow;
	}

	public boolean isButtonPushed (){
		return  "ACTION_PushButtonEvent".equals(mLastEvent) ?
				true : false;
	}
	public boolean isInitialized(){
		return mInitialized;
	}
	
	/**
	 * Forces connectionState to return CONNECTED regardless of message age; the flag is transient
	 * and is never cleared here.
	 */
	public void overrideConnectedState() {
		mOverrideConnectionState = true;
		mInitialized = true;
		mPresent = true;
	}

	public boolean isOwned(){
		return mOwned;
	}

	public boolean isPresent(){
		return mPresent;
	}

	public void setPresentState(boolean present){
		mPresent=present;
	}

	public boolean isQuerying(){
		return mQuerying;
	}

	public boolean getUpdateAvailable(){
		return isUpdateAvailable;
	}

	/**
	 * Kept true only for the exact type "SAH"; every other type forces false.
	 */
	public void setUpdateAvailable(boolean value){
		if(mType.equals("SAH")){
			isUpdateAvailable=value;
		}else{
			isUpdateAvailable=false;
		}
	}

	public void logProbe(){
		Log.i(TAG, mDeviceHandle);
		Log.i(TAG, mSerialNumber);
		Log.i(TAG, mType);
		Log.i(TAG, mCalibrationDate);
		Log.i(TAG, String.valueOf(mInitialized));
		Log.i(TAG, String.valueOf(mPresent)); 
		Log.i(TAG, String.valueOf(mBatteryLow));
		Log.i(TAG,String.valueOf(mOwned));
		Log.i(TAG, String.valueOf(mQuerying));
		for(Sensor s: mSensors){
			s.logSensor();
		}
	}

	//calls data change on all listeners interested in this stuff in here
	public void notifyTypeSubscribers(Sensor s, String type) {
		ArrayList<ProbeListener> listeners = new ArrayList<ProbeListener>();

		if(!type.equals(sensor_type_all))
			listeners.addAll(getSubcribersForType(sensor_type_all));
		
		listeners.addAll(getSubcribersForType(type));

		Log.i(TAG,"Updating subscribers for type "+type+", Probe "+toString()+" has subscribers:\n"+mSubscribers);

		for(ProbeListener l : listeners)
			l.onDataChange(s);

	}

	public void own(){
		mOwned=true;
		String[] handle = {this.mDeviceHandle};
		UHHAdapter.getInstance().ownProbes(handle);
	}

	//release
	public void release(){
		mOwned=false;
		String[] handle = {this.mDeviceHandle};
		UHHAdapter.getInstance().releaseProbes(handle);
	}

	public boolean removeListener(ProbeListener l){
		synchronized (mListeners) {
			//also drop the listener from every subscription list
			unsubcribeFromAll(l);
			
			return mListeners.remove(l);
		}

	}

	/**
	 * The null check on mListeners ensures that only one monitor thread is started per probe, even
	 * if this is called again; own() runs on every call. The monitor starts without monitoring
	 * until setQueryingFlag(true).
	 */
	public void restoreState() {
		if(mListeners==null){
			mConnectionMonitor = new ConnectionMonitor(this,5000);
			mConnectionMonitor.start();
			mListeners= new ArrayList<ProbeListener>();
			mSubscribers= new HashMap<String, ArrayList<ProbeListener> >();
			if(mSensors == null){
				mSensors= new ArrayList<Sensor>();
			}
		}
		own();
	}

	public void sendEventHandled(String event, String eventID){
		UHHAdapter.getInstance().sendProbeEventHandled(mDeviceHandle, event, eventID);

	}

	public void setProbeName(String name){
		mProbeName=name;
	}

	/**
	* Sets the querying flag and resumes or pauses connection monitoring to match.
	*
	* @param b Boolean value indicating probe reading request.
	*/
	public void setQueryingFlag(boolean b){
		mQuerying=b;

		if(isQuerying() && !mConnectionMonitor.isMonitoring())
			mConnectionMonitor.resumeMonitoring();
		else  if(!isQuerying() && mConnectionMonitor.isMonitoring())
			mConnectionMonitor.pauseMonitoring();

	}

	public void setQueryingMode(boolean querying){
		UHHAdapter.getInstance().setProbeQueryingMode(mDeviceHandle, querying);
	}

	public void subscribeToAll(ProbeListener l){
		subscribeToType(l, sensor_type_all);
	}

	/**
	 * Skips adding when the listener is already in this list or already covered by "All";
	 * subscribing to "All" leaves any existing per-type entries in place.
	 */
	public void subscribeToType(ProbeListener l, String type){
		ArrayList<ProbeListener> list = getSubcribersForType(type);
		if(!list.contains(l)&& !isListenerSubcribedToAll(l))
			list.add(l);
	}

	@Override
	public String toString(){
		return mProbeName;
	}

	public void unsubcribeFromAll(ProbeListener l){
		unsubscribeToType(l, sensor_type_all);
	}

	/**
	 * Unsubscribing from "All" removes the listener from every list. A listener on "All" that
	 * leaves one type is converted into subscriptions to every other existing key and then removed
	 * from "All". For keys All, Temperature and Humidity, leaving Humidity puts it in Temperature
	 * only. Types without a key yet are not covered.
	 */
	public void unsubscribeToType(ProbeListener l, String type) {
		Log.i(TAG, "Unsubscribing "+ l + " from notifications of type "+type +", probe "+this);			
		if(type.equals(sensor_type_all)){
			for(String t:mSubscribers.keySet()){
				ArrayList<ProbeListener> list = getSubcribersForType(t);
				list.remove(l);
			}
		}
		else if(isListenerSubcribedToAll(l)){
			//add to every list but this one, then take it out of the All list
			for(String t:mSubscribers.keySet()){
				if(t.equals(sensor_type_all)){
					ArrayList<ProbeListener>	list = getSubcribersForType(sensor_type_all);
					list.remove(l);
				}
				else if(!t.equals(type)){
					ArrayList<ProbeListener> list = getSubcribersForType(t);
					list.add(l);
				}
			}	

		}
		else{
			ArrayList<ProbeListener> list = getSubcribersForType(type);
			list.remove(l);
		}

	}

	//then you can get your updated information
	public void updateInfo(){
		UHHAdapter.getInstance().updateProbeInfo(mDeviceHandle);
	}


	public static boolean getAFHAvailability(){
		return isAFHAvailable;
	}

	/**
	 * Polls every 1 ms while paused. While monitoring it sleeps half the timeout (2500 ms for
	 * 5000) between checks, so a timeout is noticed up to 2500 ms late.
	 */
	private class ConnectionMonitor extends Thread {
		private final int mTimeout;
		private final Probe mParentProbe;
		private volatile boolean mMonitoring=false;
		/**
		 * Starts true and is reset to true on pause and resume, so the first fresh check after
		 * resuming sends onInfoChange to every listener.
		 */
		private boolean mTimedout = true;

		public ConnectionMonitor(Probe probe, int timeout) {
			mTimeout = timeout;
			mParentProbe = probe;
		}

		public boolean isMonitoring() { return mMonitoring; }

		public void pauseMonitoring() {
			synchronized (mListeners) {
				mMonitoring = false;
				mTimedout = true;
				Log.i("Setup",mParentProbe+" has paused monitoring");
			}

		}

		public void resumeMonitoring() {
			synchronized (mListeners) {
				mTimedout = true;
				mMonitoring = true;
				Log.i("Setup",mParentProbe+" has resumed monitoring");
			}

		}

		@Override
		public synchronized void run() {
			while(true) {
				try {
					sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				while(mMonitoring) {
					try {
						sleep(mTimeout/2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// While messages stay stale, this branch fires on every check, repeating
					// onTimeout, re-owning the probe if owned, and requesting an info update each
					// time.
					if((currentTimeMillis()-mLastMessageTime) > mTimeout) {
						synchronized(mListeners) {
							for(final ProbeListener listener : mListeners) {
								UHHAdapter.getInstance().getActivity().runOnUiThread(
										new Runnable() {
											@Override
											public void run() {
												Log.i("Setup","Telling "+String.valueOf(listener)+" that probe "+String.valueOf(mParentProbe)+" has timed out");
												listener.onTimeout(mParentProbe);
												if (mParentProbe.mOwned)
													own();
												mParentProbe.updateInfo();
											}
										}
										);
							}
							mTimedout = true;
						}
					}
					else if(mTimedout) {
						synchronized(mListeners) {
							for(final ProbeListener listener: mListeners) {
								UHHAdapter.getInstance().getActivity().runOnUiThread(
										new Runnable() {
											@Override
											public void run() {
												Log.i("Setup","Telling "+String.valueOf(listener)+" that probe "+String.valueOf(mParentProbe)+" is no longer timed out");
												listener.onInfoChange(mParentProbe);
											}
										}
										);
							}
							// Cleared only after recovery callbacks are queued, so recovery is
							// announced once until the next timeout, pause or resume.
							mTimedout = false;
						}
					}
				}
			}
		}
	}
}
