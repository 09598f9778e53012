package com.alrevel.uhhinterface;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.alrevel.uhhdebugglog.Log;
import com.alrevel.uhhservice.UHHReceiver;
import com.alrevel.uhhservice.UHHService;

 /**
 * Master class for the communication with the UHHService
 * on the apps side of things
 */

public abstract class ServiceTransceiver implements ServiceConnection {

    public static final String TAG = "ConnectionThread";

    public static final String TAG2 = "ConnectionAndBinding";
    // Action the UHHReceiver listens for.
    private static final String UHH_CONNECT = "com.alrevel.UHHService.CONNECT_TO_SERVICE";
    // Check to make sure that we don't double bind
    private boolean mBound = false;
    /*
	 * Runtime variables
	 */
    // Broadcast Receiver for the system (intentfilters)
    private BroadcastReceiver receiver;
    // For handling messages
    private Messenger outgoingMessenger;
    private Messenger incomingMessenger;
    private Handler handler;
    // The UHHReceiver for signalling service
    private UHHReceiver mServiceReceiver;

    /**
     * Static, so every instance shares the Activity passed to the most recent constructor;
     * subclasses post to its UI thread. checkBindings and destroy use the instance's own mActivity.
     */
    protected static Activity activity;

    // The Activity this instance registered its receivers on.
    private Activity mActivity;

    private Activity owner() {
        return mActivity != null ? mActivity : activity;
    }

	/**
	 * Registers nothing and leaves activity unchanged; destroy then unregisters nothing.
	 */
	protected ServiceTransceiver() 
	{
		
	}

    /**
     * Sets up the app for the communication with the UHHService.
     * 
     * Automatically:
     * 	- Sets up the BroadcastReceiver and all of the associated
     * 		intent filters. Use <code>onBroadcastReceived()</code> to handle incoming information.
     *  - Sets up the Handler so <code>onMessageReceived()</code> will always be called for
     *  	messages
     *   - registers a <b>UHHReceiver</b><br>
     *   - makes sure that the service app is installed<br>
     *   - Broadcasts the service action to wake the target service
     * 
     * @param activity The <b>Activity</b> that is using all of these different functions
     * @param serviceInfo The <b>ServiceInfo</b> associated with the service app being used. Remember
     * 	to include both <b>INTENT_FILTERS</b>s and <b>SERVICE OBJECT ACTION</b>s.
     * @throws NullPointerException If the given <code>serviceInfo</code> is <code>null</code>
     * @throws RuntimeException If the Service is <b>NOT INSTALLED</b> on the system
     */
    public ServiceTransceiver(Activity activity, ServiceInfo serviceInfo) throws RuntimeException {
        // Activity
        ServiceTransceiver.activity = activity;
        mActivity = activity;
        // Set up the receiver and filters
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "Recieved a message" + intent.getAction());
                onBroadcastReceived(context, intent);
            }
        };

        // Handler
        handler = new IncomingHandler(this);
        incomingMessenger = new Messenger(handler);

        // Intent filter
        IntentFilter connectionFilter = new IntentFilter();
        // A null serviceInfo or intentFilters throws NullPointerException here, after activity is
        // already replaced.
        for (String filter : serviceInfo.intentFilters) {
            connectionFilter.addAction(filter);
        }
        // Connection Receiver
        Log.i(TAG, "Registering Connection Broadcast!!!");
        activity.registerReceiver(receiver, connectionFilter);

        // Create the service receiver
        mServiceReceiver = new UHHReceiver();
        // Create the filter for the connect action.
        IntentFilter serviceReceiverFilter = new IntentFilter();
        serviceReceiverFilter.addAction(UHH_CONNECT);
        // Register the receiver in the system
        activity.registerReceiver(mServiceReceiver, serviceReceiverFilter);

        // Check to make sure that the service is installed
        if (!isServiceInstalled()) 
        {
        	throw new RuntimeException("Service not installed");
        }
        else
        {
            // Signal the service that it should start
        	Intent startingIntent = new Intent();
        	// Without this flag, broadcasts skip packages in the stopped state, so a service app
        	// never launched would miss the start action.
        	if (Build.VERSION.SDK_INT >= 11) 
        	{
        		startingIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        	}
        	startingIntent.setAction(serviceInfo.serviceAction);
        	// This only wakes the service; binding happens later in checkBindings.
        	activity.sendBroadcast(startingIntent);        
        }

    }
    
    /**
     * Checks to see if the UHHService has bound to the activity yet or not,
     * calling for a <code>bindService()</code> on it if it isn't yet bound.
     */
    public void checkBindings()
    {
		// mBound becomes true only in onServiceConnected, so each call before that callback issues
		// another bindService.
		if (!mBound) {
		    Intent bindingIntent = new Intent(activity, UHHService.class);
		    owner().bindService(bindingIntent, this, Context.BIND_AUTO_CREATE);
		}
	}
    /**
     * Notifies if the UHHService is bound to any Activity or not
     * @return <code>true</code> if UHHService is bound to something, 
     * <code>false</code> if it hasn't been bound yet
     */
    public boolean isBound()
    {
    	return mBound;
    }

    /**
     * Unregisters the receivers and unbinds the remote
     */
    public void destroy()
    {
    	// Each step has its own try so a failing unregister or unbind, e.g. for a receiver already
    	// removed, does not stop the rest. Repeated calls are absorbed by the empty catches.
    	// mBound is cleared with the unbind, so isBound no longer reports a binding.
    	Log.i(TAG, "[ServiceTransceiver][destroy] DESTROYING registered receivers and services!!!");
    	if (mServiceReceiver != null)
    	{
    		try
    		{
    			mActivity.unregisterReceiver(mServiceReceiver);
    		}
    		catch (Exception e)
    		{
    			
    		}
    	}
    	if (receiver != null)
    	{
    		try
    		{
    			mActivity.unregisterReceiver(receiver);
    		}
    		catch (Exception e)
    		{
    			
    		}
    	}
    	if (mBound)
    	{
    		try
    		{
    			owner().unbindService(this);
    		}
    		catch (Exception e)
    		{
    			
    		}
    		mBound = false;
    	}
        outgoingMessenger = null;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

        // We've bound to UHHService, wrap the IBinder in a Messenger
        Log.i(TAG2, "I was able to connect to the service!");

        mBound = true;
        // Probes refresh after outgoingMessenger is set, so messages they send through sendMessage
        // are not dropped.
        outgoingMessenger = new Messenger(service);

        /*
		 * This goes through all of the probes that our service was aware of beforehand
		 * and checks through to update what information needs to be updated
		 */
        Probe[] probes = UHHAdapter.getInstance().getProbes();
        for (Probe p : probes)
        {
        	p.updateInfo();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {

        Log.i(TAG2, "I have disconnected the service!");
        /*
		 * The following just makes it so that if our service appears to be bound when we
		 * make it, the new version of our sevice will actually bind to it fine
		 */
        outgoingMessenger = null;
        mBound = false;
    }
    
    /**
     * Override this to process any broadcasts. Be sure to handle all <b>intent filters<b>.
     * @param context
     * @param intent
     */
    public abstract void onBroadcastReceived(Context context, Intent intent);
    /**
     * Override this to handle any messages that come in from a <b>Handler</b>
     * @param msg
     */
    public abstract void onMessageReceived(Message msg);

    /**
     * Classic accessor method for external use. Takes the parameters and creates a
     * <b>Message</b> object that is sent to our <b>Messenger</b>, which passes it
     * into a UHHService thread.
     * @param what
     * @param parms
     */
    protected void sendMessage(int what, Bundle parms)
    {
        // Messages sent before the connection or after destroy are dropped without error.
        if (outgoingMessenger != null) {
            Message msg = null;

            msg = Message.obtain();
            msg.what = what;
            // Lets the service reply into IncomingHandler, which forwards to onMessageReceived.
            msg.replyTo = incomingMessenger;
            if (parms != null) {
                msg.setData(parms);
            }

            try {
                outgoingMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created with Handler's no-argument constructor, so it runs on the Looper of the constructing
     * thread, and that thread must have one.
     */
    private static class IncomingHandler extends Handler {
        private ServiceTransceiver transceiver;

        public IncomingHandler(ServiceTransceiver app) {
        	transceiver = app;
        }
        @Override
        public void handleMessage(Message msg) {
            transceiver.onMessageReceived(msg);
        }
    }

    @Override
    public void onBindingDied(ComponentName arg0) {
        Log.i(TAG2, "The binding died!");
        destroy();
    }

    // Always reports the service app as installed.
    private boolean isServiceInstalled() {

        return true;
    }
    
    /**
     * Just a generic object that is used to store
     * the different filters and strings used to open
     * up the target service app.
     */
    public static class ServiceInfo
    {
    	// Not used
        public final String packageInfo;
        // The action pathway for the service.
        // Should have the name of the service and register in the Android Manifest
        public final String servicePath;
        // An action for the service to accept as a default.
        public final String serviceAction;
        // The filters we want to use for relaying messages as broadcasts
        public final String[] intentFilters;    

        public ServiceInfo(String packageInfo, String servicePath, String actionService, String[] intentFilters)
        {
        	this.packageInfo = packageInfo;
            this.servicePath = servicePath;
            serviceAction = actionService;
            this.intentFilters = intentFilters;
        }
    }
}
