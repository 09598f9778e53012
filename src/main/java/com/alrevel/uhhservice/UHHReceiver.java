package com.alrevel.uhhservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alrevel.uhhdebugglog.Log;

/**
 * Starts UHHService when a client broadcasts the connect action. A second start of a running
 * service does nothing more.
 */
public class UHHReceiver extends BroadcastReceiver {
    private static final String UHH_CONNECT = "com.alrevel.UHHService.CONNECT_TO_SERVICE";
    private static final String TAG = "UHHReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (UHH_CONNECT.equals(intent.getAction())) {
            Log.i(TAG, "Starting UHHService.");
            context.getApplicationContext().startService(new Intent(context, UHHService.class));
        }
    }
}
