package com.alrevel.uhhinterface;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Interface to a specific WiFiDirect Device
 */
public class WiFiDirectDevice
implements Serializable, Probe.ProbeListener, UHHAdapter.APIListener
{
	//constants---------------------------------------------------------------------------------------------------------
	private static final long serialVersionUID = 1L;

	//member vars-------------------------------------------------------------------------------------------------------
	private transient ArrayList<WiFiDirectDeviceListener>	mWiFiDirectDeviceListeners;
	private     boolean                                     mPreferred = false;  // is this a preferred device?
    /**
     * mSelected and mConnected are transient, so both come back false after deserialization;
     * mPreferred, the name, the MAC address and the handle are kept.
     */
    private     transient boolean                           mSelected,           // is this device selected by the user?
                                                            mConnected;          // is this device connected?
    private     String                                      mDeviceName,         // the name of the WiFiDirect device
                                                            mDeviceMACAddress,
                                                            mDeviceHandle;


	// construction----------------------------------------------------------------------------------------------------
	public WiFiDirectDevice( String wiFiName, String handle, String MACAddress)
	{
		mSelected = false;
		mConnected = false;

	    mWiFiDirectDeviceListeners = new ArrayList<WiFiDirectDeviceListener>();

	    mDeviceName = wiFiName;
	    mDeviceMACAddress = MACAddress;
	    mDeviceHandle = handle;
	}

	// register for API events
	public void registerListener()
	{
		// first add ourselves as a API Listener
		UHHAdapter.getInstance().addListener( this );

		// add ourselves as a listener for changes in the Probe associated with this device
        Probe wiFiProbe = getWiFiDeviceProbe();
		if ( wiFiProbe != null )
		{
			wiFiProbe.addListener( this );
		}
	}

	public void unregisterListener()
	{
		// first remove ourselves as a API Listener
		UHHAdapter.getInstance().removeListener( this );

		// remove ourselves as a listener for changes in the Probe associated with this device
        Probe wiFiProbe = getWiFiDeviceProbe();
		if ( wiFiProbe != null )
		{
			wiFiProbe.removeListener( this );
		}
	}

	/**
	 * Add a WiFiDevice event listener
	 * @param listener
	 */
	public void addWiFiDirectDeviceListener( WiFiDirectDeviceListener listener)
	{
        // There is no null check here. After deserialization the list is null until restoreState()
        // runs, so that call must come first.
        synchronized( mWiFiDirectDeviceListeners )
		{
        	// don't add duplicates
        	mWiFiDirectDeviceListeners.remove( listener );

            // Removing before adding keeps at most one entry per listener (by equals). A listener
            // that is added again moves to the end and is notified last.
            mWiFiDirectDeviceListeners.add( listener);
		}
	}

	/**
	 * Remove a WiFiDevice event listener
	 * @param listener
	 */
	public void removeWiFiDirectDeviceListener( WiFiDirectDeviceListener listener)
	{
		// if the listener list is not initialized, create it; there's nothing to remove...
		if ( mWiFiDirectDeviceListeners == null)
        {
            mWiFiDirectDeviceListeners = new ArrayList<WiFiDirectDeviceListener>();
        }

        synchronized( mWiFiDirectDeviceListeners )
        {
            mWiFiDirectDeviceListeners.remove( listener );
        }
	}

	/**
	 * Restore the state of this object
	 */
	public void restoreState()
	{
		// listeners are transient and will be null after deserialization...
		mWiFiDirectDeviceListeners = new ArrayList<WiFiDirectDeviceListener>();
	}

	//accessors---------------------------------------------------------------------------------------------------------
    public String getWiFiDeviceName() { return mDeviceName; }
    public void   setWiFiDeviceName( String wiFiName ) { mDeviceName = wiFiName; }

    public String getWiFiDeviceHandle() { return mDeviceHandle; }

	public String getWiFiDeviceMACAddress(){ return mDeviceMACAddress; }
	public void   setWiFiDeviceMACAddress( String address ) { mDeviceMACAddress = address; }

	/**
	 * The probe is looked up by handle on every call and never cached. The result is null while
	 * the adapter holds no probe for this handle.
	 */
	public Probe  getWiFiDeviceProbe() { return UHHAdapter.getInstance().getProbe( mDeviceHandle ); }

	public boolean getPreferred(){ return mPreferred; }
	public void setPreferred( boolean preferred ) {  mPreferred = preferred; }

    public boolean getSelected(){ return mSelected; }
    public void setSelected( boolean selected ) { mSelected = selected; }

	/**
	 * The device counts as connected if the WiFi-Direct flag is set or the probe is both
	 * initialized and present. So clearing the flag alone does not make this false while the probe
	 * is present.
	 */
	public boolean getConnected(){
		Probe probe = UHHAdapter.getInstance().getProbe( mDeviceHandle );
		return( mConnected || 
					(probe != null && probe.isInitialized() && probe.isPresent() ) );
	}
    public void setWifiDirectDeviceOnlyConnected( boolean connected ) { mConnected = connected; }

	// prepare this WiFiDirectDevice for service and register for WiFiDirectDevice events
	public void own(){
		// ownProbes takes an array; it gets a single entry holding only this device's handle.
		String ownedHandles[] = new String[]{mDeviceHandle};

		UHHAdapter.getInstance().ownProbes( ownedHandles );
		UHHAdapter.getInstance().addWiFiDevice( mDeviceName, mDeviceHandle, mDeviceMACAddress );
		// Listeners are attached only after the probe is owned and the device is added.
		registerListener();
	}

	// release the Probe associated with this WiFiDirectDevice, remove the WiFi device
	// and unregister for WiFiDirectDevice events
	public void release(){
		String releasedHandles[] = new String[]{mDeviceHandle};

		// With the flag cleared, getConnected() depends only on the probe's own state.
		mConnected = false;

		UHHAdapter.getInstance().releaseProbes( releasedHandles );
      UHHAdapter.getInstance().removeWiFiDevice( mDeviceName, mDeviceHandle, mDeviceMACAddress );

		unregisterListener();
		// This object is no longer a probe listener at this point, so it gets no probe callbacks
		// from the present-state change below.
		Probe probe = UHHAdapter.getInstance().getProbe( mDeviceHandle );
		if ( probe != null )
		{
			probe.setPresentState( false );
		}
	}

   @Override
   public void onDataChange( Sensor sensor )
   {
   }

   @Override
   public void onProbeFound( Probe probe )
   {
   }

	@Override
	public void onWiFiStateEvent(boolean wiFiStateEnabled) {

		// Only the disabled case acts here. Becoming connected comes through
		// onWiFiDirectDeviceConnectivityChange or onInfoChange instead.
		if ( !wiFiStateEnabled )
		{
			Probe probe = UHHAdapter.getInstance().getProbe( mDeviceHandle );
			if ( probe != null )
			{
				probe.setPresentState( false );
			}
			mConnected = false;
		}
	}

	/**
	 * The list is copied under the lock so listeners run outside it. A listener can then add or
	 * remove itself during notification without a ConcurrentModificationException.
	 */
	private ArrayList<WiFiDirectDeviceListener> getWiFiDirectDeviceListeners()
	{
		ArrayList<WiFiDirectDeviceListener> listenerList = new ArrayList<WiFiDirectDeviceListener>();

		synchronized( mWiFiDirectDeviceListeners )
		{
			for ( WiFiDirectDeviceListener listener : mWiFiDirectDeviceListeners )
			{
				listenerList.add( listener);
			}
		}

		return listenerList;
	}

	@Override
	public void onWiFiDirectDeviceFound( String wiFiName, String wiFiUID, String wiFiMACAddress )
	{
		// NO-OP
	}

	@Override
	public void onWiFiDirectDeviceConnectivityChange( boolean wiFiStateEnabled, String wiFiName ) {

		// Events for other devices are ignored. Matching is by name only, not by handle or MAC
		// address.
		if ( mDeviceName.equals( wiFiName ) )
		{
			if ( mConnected != wiFiStateEnabled )
			{
				mConnected = wiFiStateEnabled;
			}

			// notify any interested business logic
			for (WiFiDirectDeviceListener listener : getWiFiDirectDeviceListeners())
			{
				// Listeners are told on every matching event, even when mConnected did not change.
				listener.onStatusChange( this );
			}

			// if we know we lost this wifi device, do this
			if (  !mConnected )
			{
				Probe probe = UHHAdapter.getInstance().getProbe( mDeviceHandle );
				if ( probe != null )
				{
					probe.setPresentState( false );
				}
			}
		}
	}

	@Override
	public void onBluetoothDeviceConnectivityChange( boolean btStateEnabled, String btName )
	{
		// NO-OP
	}

	@Override
	public void onBluetoothStateEvent( boolean btStateEnabled )
	{
		// NO-OP
	}

	@Override
	public void onImageLoadingStatus(Probe probe, String simpleInfo, int progress, String trak, int imgSize) {

	}

   @Override
	public void onTimeout( Probe probe )
	{
		// NO-OP
	}

	@Override
	public void onZeroResponse( Probe probe, boolean lastValue)
	{
		// NO-OP
	}

   @Override
	public void onUnsolicitedEvent( Probe probe, String unevent, String errString )
	{
		// NO-OP
	}

	@Override
	public void onBindingStatusChange( boolean bound )
	{
		// NO-OP
	}

   @Override
	public void onServerStateEvent(UHHAdapter.ServerState serverState )
	{
		// NO-OP
	}

   @Override
	public void onServiceExit()
	{
		// NO-OP
	}

	@Override
	public void onRegister() {
		// NO-OP
	}

	@Override
	public void onInfoChange( Probe probe)
	{
		// Probe state is passed on using this device's own name, so the name check in the handler
		// always matches.
		if ( probe.isInitialized() && probe.isPresent() ) {
			onWiFiDirectDeviceConnectivityChange( true, mDeviceName);
		}
		else {
			onWiFiDirectDeviceConnectivityChange( false, mDeviceName);
		}
	}

   @Override
	public void onInternalError()
	{
		// NO-OP
	}

	//interfaces and callbacks--------------------------------------------------------------------------------------------

	/**
	 * WiFiDirectDeviceListener receives status changes of a WiFiDirectDevice. Implement this interface
	 * and register via the WiFiDirectDevice member functions to receive those events
	 */
	public interface WiFiDirectDeviceListener
	{
		/**
		 * Called when the connection status of the device changes
		 * @param deviceStatus
		 */
		public void onStatusChange( WiFiDirectDevice deviceStatus );
	}

}
