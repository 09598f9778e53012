/*
 * Started service that only logs, except that it tears down the UHHAdapter singleton when the
 * app's task is removed. START_NOT_STICKY means the system does not recreate it after killing it,
 * and binding yields no interface.
 */
package com.alrevel.mobilemeter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.alrevel.uhhinterface.UHHAdapter;

public class ApplicationRunningService extends Service
{
    private final static String TAG = "[ApplicationRunningService]";

    /**
     * The service is starting, due to a call to startService()
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(TAG, "[onStartCommand] starting application running service.");
        return START_NOT_STICKY;
    }

    /**
     * The service is no longer used and is being destroyed
     */
    @Override
    public void onDestroy()
    {
        Log.i(TAG, "[onDestroy] application running service destroyed.");
        super.onDestroy();
    }

    /**
     * Service TASK removed
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Log.i(TAG, "[onTaskRemoved] application running service task removed.");
        // getInstance may return null, so destroy is called only on an existing adapter.
        UHHAdapter uhhAdapter = UHHAdapter.getInstance();
        if (null != uhhAdapter)
        {
            uhhAdapter.destroy();
        }
    }

    //----------------------------------------------------------------------------------------------
    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind to this service.
        return null;
    }
}
