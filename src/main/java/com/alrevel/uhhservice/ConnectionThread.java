/*
 * Keeps one Bluetooth RFCOMM link to a device open and hands each byte it receives to putByte. A
 * control thread, started by start, runs run: while status is ENABLED and the link is down it
 * opens a socket and connects, and once connected it opens the streams and starts the mReader
 * thread, which reads until btEvent leaves CONNECTED. Callers set status (ENABLED, PAUSED,
 * DISABLED) through setBluetoothState or the listener callbacks, while run, disconnect and
 * setBluetoothEvent set btEvent, so these volatile fields are shared by both threads and by
 * callers. disconnect closes streams and socket and broadcasts the drop, and kill also ends the
 * control loop; run sets ERROR after a fatal connect failure.
 */
package com.alrevel.uhhservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.ParcelUuid;

import com.alrevel.uhhdebugglog.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ConnectionThread extends UHHDevice implements UHHWirelessDeviceListener, Runnable {

    private BluetoothDevice mDevice;
    private static final String TAG = "ConnectionThread";
    /**
     * Link state: run sets CONNECTED after a successful connect, and disconnect and
     * setBluetoothEvent set it back; the reader thread stops as soon as it leaves CONNECTED.
     */
    private volatile UHHWirelessManager.UHHWirelessEvent btEvent = UHHWirelessManager.UHHWirelessEvent.DISCONNECTED;
    /**
     * Control state: PAUSED only blocks new connection attempts, since run keeps serving an open
     * link in PAUSED as in ENABLED. setBluetoothState, pauseThread and resumeThread leave ERROR
     * unchanged.
     */
    public volatile UHHWirelessManager.UHHWirelessStatus status = UHHWirelessManager.UHHWirelessStatus.PAUSED;
    private BluetoothSocket mSocket;
    private volatile boolean mRunning = false;
    /**
     * Both streams are null whenever there is no link, and run relies on that to decide when to
     * set up streams and start a reader.
     */
    private volatile InputStream mInputStream = null;
    private volatile OutputStream mOutputStream = null;
    private Thread myThread = null;
    private volatile boolean mPaused = false;
    /**
     * Set by setupStreams once it has fetched the streams; the reader and write do nothing while
     * it is false, and disconnect clears it before closing the streams.
     */
    private volatile boolean mConfigured = false;

    private Runnable mReader = new Runnable() {
        @Override
        public void run() {

            int bytesRead;
            byte[] buffer = new byte[1];

            // While the streams are not yet configured this loop runs again at once without
            // sleeping, and a read that returns 0 bytes also just loops.
            while (btEvent == UHHWirelessManager.UHHWirelessEvent.CONNECTED) {
                // Local copy, because disconnect on another thread can set mInputStream to null
                // between the null check and the read.
                InputStream in = mInputStream;
                if (in != null && mConfigured) {
                    bytesRead = -1;

                    try {
                        bytesRead = in.read(buffer, 0, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // This abort message marks the link as down at once. Any other read error
                        // leaves bytesRead at -1 and is handled below after a 1 ms pause.
                        if ("Software caused connection abort".equalsIgnoreCase(e.getMessage())) {
                            setBluetoothEvent(UHHWirelessManager.UHHWirelessEvent.DISCONNECTED);
                        }
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }

                    // read returns -1 at end of stream, and bytesRead stays -1 after an exception,
                    // so only a positive count hands a byte on and a negative count marks the link down.
                    if (bytesRead > 0) {
                        putByte(buffer[0]);
                    }
                    else if (bytesRead < 0) {
                        setBluetoothEvent(UHHWirelessManager.UHHWirelessEvent.DISCONNECTED);
                    }
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Log.e("ConnectionThread", "Exiting Reader " + mDevice.getName());
                e.printStackTrace();
            }
        }
    };

    /**
     * Connection thread
     */
    public ConnectionThread(BluetoothDevice device) {

        // Fills the UHHDevice fields from the device name; the control thread that runs run is
        // only created in start.
        mDevice = device;
        name = device.getName();
        address = UHHParser.ParseDeviceNameToHandle(name);
        isBridge = UHHParser.IsDeviceABridge(name);
        interfaceType = UHHWirelessManager.UHHWirelessInterfaces.BLUETOOTH;

        this.startThread();
    }

    /**
     * Get the Bluetooth Event
     * @return btEvent
     */
    public UHHWirelessManager.UHHWirelessEvent getBluetoothEvent() {
        return btEvent;
    }

    /**
     * Set the Bluetooth Event
     * @param event
     */
    public void setBluetoothEvent(UHHWirelessManager.UHHWirelessEvent event) {
        // The previous event is kept so that only a CONNECTED to DISCONNECTED change calls
        // disconnect; setting DISCONNECTED when already DISCONNECTED just stores it. In ERROR the
        // event is still stored, but nothing follows.
        UHHWirelessManager.UHHWirelessEvent currentEvent;
        Log.i("ConnectionThread", "In CT BT event change. Setting btEvent to " + event + " in state " + status);
        currentEvent = btEvent;
        btEvent = event;
        if (status != UHHWirelessManager.UHHWirelessStatus.ERROR) {
            if (currentEvent == UHHWirelessManager.UHHWirelessEvent.CONNECTED && btEvent == UHHWirelessManager.UHHWirelessEvent.DISCONNECTED) {
                this.disconnect();
            }
            if (mPaused && btEvent == UHHWirelessManager.UHHWirelessEvent.CONNECTED) {
                this.pauseThread();
            }
        }
        Log.i("ConnectionThread", "In CT BT event change. return");
    }

    /**
     * Get the Bluetooth status
     * @return status
     */
    public UHHWirelessManager.UHHWirelessStatus getBluetoothStatus() {
        return status;
    }

    /**
     * Set the Bluetooth state
     * @param state
     */
    public void setBluetoothState(UHHWirelessManager.UHHWirelessStatus state) {
        // An ERROR status cannot be replaced here. DISABLED ends the control loop and closes the
        // link through kill, and PAUSED keeps an open link but stops reconnecting once it drops.
        if (status != UHHWirelessManager.UHHWirelessStatus.ERROR) {
            status = state;
            Log.i("ConnectionThread", "Connection thread for device " + getDeviceName() + " got a state change, " + status);
            if (status == UHHWirelessManager.UHHWirelessStatus.DISABLED) {
                this.kill();
            }

            else if (status == UHHWirelessManager.UHHWirelessStatus.PAUSED) {
                this.pauseThread();
            }

            else if (status == UHHWirelessManager.UHHWirelessStatus.ENABLED) {
                this.resumeThread();
            }
        }
    }

    /**
     * Write data to the device
     * @param buffer
     * @param bytes
     */
    @Override
    public synchronized void write(byte[] buffer, int bytes) {

        // Holds the same lock as disconnect, setupStreams and kill, so the streams cannot be
        // closed in the middle of a write. Bytes are dropped silently when not connected or not
        // configured. An IOException tears the link down, and a null output stream (setupStreams
        // still marks the link configured) ends in the caught NullPointerException.
        try {
            if (btEvent == UHHWirelessManager.UHHWirelessEvent.CONNECTED && mConfigured) {
                mOutputStream.write(buffer, 0, bytes);
            }
        }
        catch (IOException e) {
            this.disconnect();
        }
        catch (NullPointerException e) {

        }
    }

    /**
     * Get the device name
     * @return device name
     */
    public synchronized String getDeviceName() {
        // Never returns null, so the listener callbacks can call equals on the result.
        if (mDevice.getName() == null) {
            return "";
        }
        return mDevice.getName();
    }

    /**
     * Start the Connection thread
     */
    public void start() {
        Log.i("ConnectionThread", "Device " + mDevice + " was told to start ");
        // The same Thread object is reused, and Thread.start throws IllegalThreadStateException on
        // a thread already started, so start must be called only once per instance.
        if (myThread == null) {
            myThread = new Thread(this);
        }
        myThread.start();
    }

    /**
     * Pause the Connection thread
     */
    public void pauseThread() {
        Log.i("ConnectionThread", "Device " + mDevice + " was told to pause, status " + status + " event " + btEvent);
        // Only changes status; run reads it on its next pass, so an open link keeps being read.
        if (status != UHHWirelessManager.UHHWirelessStatus.ERROR) {
            status = UHHWirelessManager.UHHWirelessStatus.PAUSED;
        }
    }

    /**
     * Resume the Connection thread
     */
    public void resumeThread() {
        Log.i("ConnectionThread", "Device " + mDevice + " was told to resume, status " + status + " event " + btEvent);
        if (status != UHHWirelessManager.UHHWirelessStatus.ERROR) {
            status = UHHWirelessManager.UHHWirelessStatus.ENABLED;
        }
    }

    /**
     * Main run loop for the Connection thread
     */
    @Override
    public void run() {

        // Each pass ends with a 2000 ms sleep, so a status set by callers is acted on at the next
        // pass, up to about 2 s later (longer while connect blocks).
        mRunning = true;

        while (mRunning) {

            //Actively trying to connect
            if (status == UHHWirelessManager.UHHWirelessStatus.ENABLED && btEvent == UHHWirelessManager.UHHWirelessEvent.DISCONNECTED) {
                //Use the first UUID the device reports, otherwise fall back to the serial port profile UUID.
                try {
                    ParcelUuid[] uuidList = mDevice.getUuids();
                    if (uuidList != null && uuidList.length > 0) {
                        mSocket = mDevice.createRfcommSocketToServiceRecord(uuidList[0].getUuid());
                    }
                    else {
                        mSocket = mDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    }

                } catch (IOException e) {
                    Log.e("ConnectionThread", "Error creating socket for device " + mDevice.getName());
                    e.printStackTrace();
                }

                try {
                    // Also covers a failed createRfcommSocketToServiceRecord, which leaves mSocket
                    // as it was. The message of this exception lacks "service discovery", so a
                    // null socket ends in kill and ERROR below.
                    if (mSocket == null) {
                        throw new IOException("Socket returned NULL");
                    }

                    // Attempts to connect to the device. This is a blocking call and may take some time.
                    if (!mSocket.isConnected()) {
                        mSocket.connect();
                    }

                    //Successfully connected. Broadcast the bluetooth event change.
                    btEvent = UHHWirelessManager.UHHWirelessEvent.CONNECTED;
                    broadcastState();


                } catch (IOException connectException) {

                    // We failed. Close the socket so it doesn't continue to consume resources.
                    Log.e("ConnectionThread", "Error connecting to socket for device " + mDevice.getName() + " ERROR " + connectException.getMessage());
                    connectException.printStackTrace();
                    if (mSocket != null) {
                        try {
                            mSocket.close();
                            mSocket = null;
                        } catch (Exception ignored) {
                        }
                    }

                    //Service discovery errors are retried. Any other error destroys the connection thread.
                    String msg = connectException.getMessage();
                    // Case-insensitive match: a message such as "Service discovery failed" leaves
                    // status ENABLED, so the next pass retries after the 50 ms and 2000 ms sleeps.
                    // A null message or any other text ends the thread.
                    if (msg == null || !msg.toLowerCase().contains("service discovery")) {
                        Log.e("ConnectionThread", "Critical Error connecting to socket.  Destroying connection thread for device " + mDevice.getName() + " ERROR " + connectException.getMessage());
                        int t = mDevice.getBondState();
                        Log.i("ConnectionThread", "Device bond state " + t);
                        // kill clears mRunning before ERROR is set, so the ERROR wait loop below
                        // exits at once and run returns after the final 2 s sleep; kill's
                        // disconnect also broadcasts DISCONNECTED.
                        this.kill();
                        status = UHHWirelessManager.UHHWirelessStatus.ERROR;
                    }
                }

                //Thread delay
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Log.e("ConnectionThread", "Error while sleeping, device " + mDevice.getName());
                    e.printStackTrace();
                }
            }

            //We are connected. Activate Read/Write loop.
            else if ((status == UHHWirelessManager.UHHWirelessStatus.ENABLED || status == UHHWirelessManager.UHHWirelessStatus.PAUSED) && btEvent == UHHWirelessManager.UHHWirelessEvent.CONNECTED) {

                // Both null means no streams since the last disconnect, so setup and a new reader
                // happen once per connection, and later connected passes only sleep. If
                // setupStreams fails, it calls disconnect, btEvent is no longer CONNECTED, and the
                // new reader exits at once.
                if (mInputStream == null && mOutputStream == null) {
                    this.setupStreams();
                    Thread th = new Thread(mReader);
                    th.start();
                }
            }

            else if (status == UHHWirelessManager.UHHWirelessStatus.DISABLED) {
                // Ends the loop after this pass and closes any open link.
                this.kill();
            }

            //The connection thread has encountered a critical error. Wait here until the thread is killed.
            if (status == UHHWirelessManager.UHHWirelessStatus.ERROR) {
                Log.e("ConnectionThread", "Error status for device " + mDevice.getName());
                while (mRunning) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            //Final thread delay
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Establish the Input and Output streams to the device
     */
    private synchronized void setupStreams() {
        // With a null mSocket nothing changes: both streams stay null and mConfigured stays false.
        // The link is marked configured even if a getter returned null; only the reader checks its
        // own copy for null.
        try {
            if (mSocket != null) {

                Log.i("ConnectionThread", "Setting input stream.");
                mInputStream = mSocket.getInputStream();

                Log.i("ConnectionThread", "Setting output stream.");
                mOutputStream = mSocket.getOutputStream();

                if (mInputStream == null) {
                    Log.i("ConnectionThread", "inputStream is null");
                }
                if (mOutputStream == null) {
                    Log.i("ConnectionThread", "outputStream is null");
                }
                mConfigured = true;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.e("ConnectionThread", "Error while setting up streams for device ");
            // On failure the streams are cleared and the link is torn down, which also sets
            // btEvent to DISCONNECTED so run will connect again while ENABLED.
            mConfigured = false;
            mInputStream = null;
            mOutputStream = null;
            this.disconnect();
        }
    }

    /**
     * Kill the Connection thread
     */
    public synchronized void kill() {
        // run stops only after its current pass, including its 2 s sleep. Closing the socket
        // through disconnect is what ends the reader.
        mRunning = false;
        this.disconnect();
    }

    /**
     * Broadcast the current state of the connection thread
     */
    private void broadcastState() {

        // A CLOSED event sends nothing. Receivers get the BluetoothDevice under
        // BluetoothDevice.EXTRA_DEVICE.
        if (btEvent != UHHWirelessManager.UHHWirelessEvent.CLOSED) {
            Intent intent = new Intent();
            if (btEvent == UHHWirelessManager.UHHWirelessEvent.CONNECTED) {
                intent.setAction("com.alrevel.uhmlib.uhmlibservice.internal.intent.BRIDGECONNECTED");
            }
            else if (btEvent == UHHWirelessManager.UHHWirelessEvent.DISCONNECTED) {
                intent.setAction("com.alrevel.uhmlib.uhmlibservice.internal.intent.BRIDGEDISCONNECTED");
            }
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
            UHHService.sendThreadBroadcast(intent);
        }
    }

    /**
     * Attempt to disconnect
     */
    public synchronized void disconnect() {

        Log.i("ConnectionThread", "In disconnected");
        // DISCONNECTED is set first, so the reader loop and write stop before the streams close,
        // and the broadcast goes out on every call. A reader blocked in read gets an IOException
        // when the socket closes. Its setBluetoothEvent(DISCONNECTED) then finds DISCONNECTED
        // already and does not call disconnect again.
        btEvent = UHHWirelessManager.UHHWirelessEvent.DISCONNECTED;
        broadcastState();

        // Streams are closed only if setupStreams completed, but the socket is closed in every
        // case.
        if (mConfigured) {
            mConfigured = false;
            try {
                if (mInputStream != null) mInputStream.close();
            } catch (IOException e) {
                Log.e("ConnectionThread", "Error closing device socket ");
                e.printStackTrace();
            }

            try {
                if (mOutputStream != null) mOutputStream.close();
            } catch (IOException e) {
                Log.e("ConnectionThread", "Error closing device socket ");
                e.printStackTrace();
            }
        }

        try {
            if (mSocket != null) mSocket.close();
        } catch (IOException e) {
            Log.e("ConnectionThread", "Error closing device socket ");
            e.printStackTrace();
        }

        // Clearing both streams lets run set up new streams and a new reader after the next
        // successful connect.
        mOutputStream = null;
        mInputStream = null;
        mSocket = null;
    }

    /**
     * Implementation of the UHHWirelessDeviceListener interface
     */
    @Override
    public void onWirelessDeviceStatusChange(UHHWirelessManager.UHHWirelessStatus wStatus, UHHDevice device) {
        // Assigns status directly, so unlike setBluetoothState it also overwrites ERROR and
        // triggers no kill, pause or resume; run acts on the new value on its next pass. The
        // device's parentObject must be a BluetoothDevice, or the cast throws ClassCastException.
        // A null name on it simply fails the equals check.
        Log.i("ConnectionThread", "Connection thread control for device " + getDeviceName() + " got a state change, " + wStatus);
        //If the incoming device name is equal to this connection's device name, then set the control
        UHHDevice ud = (UHHDevice) device;
        BluetoothDevice btd = (BluetoothDevice)ud.parentObject;
        if (getDeviceName().equals(btd.getName())) {
            status = wStatus;
            Log.i("ConnectionThread", "In CT BT state change. Setting control " + status);
        }
        Log.i("ConnectionThread", "Connection thread control for device . return");
    }

    /**
     * Implementation of the UHHWirelessDeviceListener interface
     */
    @Override
    public void onWirelessDeviceEvent(UHHWirelessManager.UHHWirelessEvent wEvent, UHHDevice device) {
        Log.i("ConnectionThread", "Connection thread for device event " + getDeviceName() + " got a event change, " + wEvent);
        //If the incoming device name is equal to this connection's device name, then set the event
        UHHDevice ud = (UHHDevice) device;
        BluetoothDevice btd = (BluetoothDevice)ud.parentObject;
        // Events for other devices are ignored. A match goes through setBluetoothEvent, so a
        // CONNECTED to DISCONNECTED change here closes this link.
        if (getDeviceName().equals(btd.getName())) {
            this.setBluetoothEvent(wEvent);
        }
        Log.i("ConnectionThread", "Connection thread for device event . return");
    }
}
