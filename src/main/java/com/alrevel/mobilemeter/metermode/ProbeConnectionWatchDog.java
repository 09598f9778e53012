package com.alrevel.mobilemeter.metermode;

import android.os.AsyncTask;

/**
 * This class is a watch dog timer used to set up a notification to
 * check if a given probe has properly connected to the device.
 */
public class ProbeConnectionWatchDog extends AsyncTask<Integer, Void, Void> {

    /**
     * This nifty little listener handles the responding to the case whenever the thread completes.
     */
    public interface WatchDogListener{
        /**
         * This method is called when the watch dog timer is finished running. This can be used to
         * notify the listener that the connect timer has run out and we should cancel the
         * connection attempt.
         */
        public void onWatchDogEvent();
    }

    private WatchDogListener _listener;


    /**
     * Creates the watch dog.
     * @param listener The listener of the event of the timer.
     */
    public ProbeConnectionWatchDog(WatchDogListener listener) {
        _listener = listener;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        Object o = new Object();

        // params[0] is in seconds, so 10 gives 10000 ms. At least one argument is required. A
        // negative result makes wait throw IllegalArgumentException.
        final int milliSeconds = params[0] * 1000;

        //We will just do a dummy in order to wake up after the set time
        synchronized (o){
            try {
                // Nothing notifies o, so this returns only after the timeout or an interrupt. If
                // the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, and
                // the listener is not notified.
                o.wait(milliSeconds);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the UI thread. The listener given to the constructor must be non-null.
        _listener.onWatchDogEvent();
    }


}
