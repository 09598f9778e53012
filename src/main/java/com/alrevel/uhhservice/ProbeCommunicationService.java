/*
 * Runs a TCP client connection to a Wi-Fi Direct probe at networkaddress and port, and hands each
 * received byte to putByte. start launches run on its own thread. run connects with a 15 s
 * timeout, broadcasts CONNECTED and starts a reader thread, then polls every 100 ms until mRunning
 * is cleared or the socket closes, and finally closes the socket and broadcasts DISCONNECTED. A 15
 * s connection watcher calls stop unless it is restarted, and the reader restarts it after every
 * 96 received bytes, so a probe that sends fewer than that in 15 s is dropped. write suppresses a
 * packet identical to the previous one if sent within about 1 ms.
 */
package com.alrevel.uhhservice;

import android.content.Intent;

import com.alrevel.uhhdebugglog.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Connection thread for a Wi-Fi Direct probe.
 * Manages the socket connection to the probe until a disconnect occurs.
 */

public class ProbeCommunicationService extends UHHDevice implements UHHWirelessDeviceListener, Runnable {


    private static final String TAG = "ProbeCommunicationService";

    /**
     * Starts as CLOSED from the constructor, so nothing is broadcast until run connects.
     */
    private volatile UHHWirelessManager.UHHWirelessEvent wEvent = UHHWirelessManager.UHHWirelessEvent.DISCONNECTED;
    public volatile UHHWirelessManager.UHHWirelessStatus status = UHHWirelessManager.UHHWirelessStatus.PAUSED;
    private volatile boolean mRunning = false;
    /**
     * In milliseconds; used as the connect timeout, the socket read timeout and the connection
     * watcher delay.
     */
    private static final int SOCKET_TIMEOUT = 15000;

    public String networkaddress = "";
    public int port = 0;
    public Socket socket = null;

    OutputStream mOutputStream = null;
    InputStream mInputStream = null;
    BufferedReader mReader = null;
    BufferedWriter mWriter = null;

    Timer timer = null;
    /**
     * Last packet written and whether an identical one may go out again; see write and
     * startResendWatcher.
     */
    byte[] lastBuffer = new byte[0];
    boolean canResend = false;
    Timer timerResend = null;
    Timer timerStartSend = null;

    public static final String EXTRA_DEVICE = "com.alrevel.uhmlib.uhmlibservice.internal.intent.DEVICE";

    /**
     * Connection thread
     */
    public ProbeCommunicationService(String name, String address, String macaddress,  String networkaddress, int port) {
        this.networkaddress = networkaddress;
        this.port = port;

        wEvent = UHHWirelessManager.UHHWirelessEvent.CLOSED;

        this.name = name;
        this.address = address;
        this.macaddress = macaddress;
        this.channel = "WIFIDIRECT";
        this.isBridge = false;
        this.interfaceType = UHHWirelessManager.UHHWirelessInterfaces.WIFIDIRECT;

    }

    private Thread myThread;

    public void start() {
        startThread();
        Log.e(TAG, "ProbeCommunicationService " + networkaddress + " was told to start ");
        // mRunning must be true before the thread starts, or run would skip its loop and go
        // straight to CLOSED and stop. The same Thread object is reused, so start may be called
        // only once per instance.
        mRunning = true;
        if (myThread == null) {
            myThread = new Thread(this);
        }
        myThread.start();
    }

    public void stop() {
        // Does not close the socket itself. run's 100 ms poll sees mRunning false and closes it,
        // which also ends a reader blocked in read. stop can run on a watcher Timer thread, in
        // write, in setProbeEvent or at the end of run.
        stopThread();
        mRunning = false;
        stopConnectionWatcher();
        if (timerResend != null) timerResend.cancel();
        wEvent = UHHWirelessManager.UHHWirelessEvent.DISCONNECTED;
        broadcastState();
    }

    @Override
    public void run() {

        while (mRunning) {

            try {

                Log.e(TAG, "Opening client socket - ");
                // Armed before connecting, so if setup stalls, stop fires after 15 s. A connect
                // that times out throws IOException instead.
                startConnectionWatcher();
                socket = new Socket();
                // Binding to null picks an ephemeral local port and any local address before
                // connect.
                socket.bind(null);
                /**
                 * Create a client socket with the host,
                 * port, and timeout information.
                 */
                InetSocketAddress inet = new InetSocketAddress(networkaddress, port);
                socket.connect(inet, SOCKET_TIMEOUT);
                Log.e(TAG, socket.getInetAddress().getHostAddress() + " <<>> " + "Client socket - " + socket.isConnected());
                // A blocking read now throws SocketTimeoutException after 15 s without data, and
                // the reader treats that as the end of the connection.
                socket.setSoTimeout(SOCKET_TIMEOUT);
                socket.setReceiveBufferSize(3000);
                socket.setSendBufferSize(3000);
                socket.setTcpNoDelay(true);
                // If a stream getter fails, the field stays null. The reader loop then never
                // reads, and the poll loop below falls through at once to close the socket.
                mOutputStream = null;
                try {
                    mOutputStream = socket.getOutputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                mInputStream = null;
                try {
                    mInputStream = socket.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                wEvent = UHHWirelessManager.UHHWirelessEvent.CONNECTED;
                broadcastState();

                Thread timerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        byte buff[] = new byte[1400];
                        int sk = 0;
                        int len = 0;
                        startConnectionWatcher();
                        int ll = 0;
                        // Reads all buffered bytes in chunks of at most 1400; for example, 2000
                        // buffered bytes are read as 1400 and then 600.
                        while (mRunning && !(socket.isClosed()) && mInputStream != null) {
                            if (mInputStream != null) {
                                try {
                                    int lb = mInputStream.available();
                                    // With nothing buffered, blocks in read for one byte, so the
                                    // end of stream and the socket read timeout are both seen.
                                    if (lb == 0) {
                                        lb = 1;
                                        sk = 0;
                                    }
                                    if (lb > buff.length) lb = buff.length;
                                    len = mInputStream.read(buff, 0, lb);
                                    // End of stream leaves the loop; mRunning is cleared after it.
                                    if (len < 0) break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    mRunning = false;
                                    break;
                                }

                                if (len > 0) {
                                    // ll counts bytes since the last watcher restart. For example,
                                    // with 40-byte reads it reaches 40, 80, then 120, which
                                    // restarts the watcher and resets ll to 0, dropping the extra
                                    // 24.
                                    ll += len;
                                    if (ll >= 12 * 8) {
                                        startConnectionWatcher();
                                        Log.e(TAG, "Received data: " + name);
                                        ll = 0;
                                    }

                                    for (int i = 0; i < len; i++) {
                                        putByte(buff[i]);
                                    }
                                } else {
                                    Log.e(TAG, "Received zero byte packet from : " + name);
                                }

                                // sk counts bytes read while data stayed buffered and is reset
                                // whenever the buffer ran empty. After 96 such bytes, the reader
                                // pauses 1 ms.
                                sk += len;
                                if (sk >= 12 * 8) {
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException e) {
                                        Log.e(TAG, "Exiting Reader " + networkaddress);
                                        e.printStackTrace();
                                    }
                                    sk = 0;
                                }
                            }
                        }
                        // Clearing mRunning makes run's poll loop close the socket, and its outer
                        // loop ends.
                        mRunning = false;
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Exiting Reader " + networkaddress);
                            e.printStackTrace();
                        }
                    }
                });
                timerThread.start();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                // A failed connect is not retried: with mRunning false, run closes the socket and
                // finishes.
                mRunning = false;
            }


            while (mRunning && socket != null && mOutputStream != null && mInputStream != null && !socket.isClosed()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                mOutputStream = null;
            } catch (Exception ee) {
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Broadcast on every exit from the poll loop, including after a failed connect.
            wEvent = UHHWirelessManager.UHHWirelessEvent.DISCONNECTED;
            broadcastState();

        }
        // broadcastState sends nothing for CLOSED; stop then sets DISCONNECTED and broadcasts that
        // again.
        wEvent = UHHWirelessManager.UHHWirelessEvent.CLOSED;
        broadcastState();
        this.stop();
    }


    /**
     * Write data to the device
     *
     * @param buffer
     * @param bytes
     */
    @Override
    public synchronized void write(byte[] buffer, int bytes) {

        try {
            // Silently does nothing unless running, connected and holding an output stream.
            if (mRunning && wEvent == UHHWirelessManager.UHHWirelessEvent.CONNECTED && mOutputStream != null) {

                // For example, packet A written, then A again 0.5 ms later: canResend is still
                // false, so the second is ignored. A third A after the 1 ms timer has fired is
                // sent.
                if (Arrays.equals(lastBuffer, buffer) && !canResend) {
                    Log.e(TAG, "Packet ignored!");
                } else {
                    // Cloned, so later changes the caller makes to its array do not affect the
                    // duplicate check.
                    lastBuffer = buffer.clone();
                    startResendWatcher();
                    mOutputStream.write(buffer, 0, buffer.length);
                    mOutputStream.flush();
                    Log.e(TAG, "Sending packet: "+ UHHParser.getHexValue(buffer, bytes) + " to: " + name);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while writing to device " + name);
            Log.e(TAG, e.getMessage());
            // A write error ends the connection through stop.
            this.stop();
        } catch (NullPointerException e) {
            Log.e(TAG, "Writing to " + name);
        }
    }

    /**
     * Each call cancels the previous timer, clears canResend and arms a new Timer that sets it
     * after 1 ms.
     */
    void startResendWatcher() {
        if (timerResend != null) timerResend.cancel();

        canResend = false;
        timerResend = new Timer();
        timerResendTask = new TimerTask() {
            @Override
            public void run() {
                canResend = true;
            }
        };
        timerResend.schedule(timerResendTask, 1);
    }

    TimerTask timerResendTask;

    void startStartSendWatcher() {
        if (timerStartSend == null) {
            canResend = false;
            timerStartSend = new Timer();
            timerStartSendTask = new TimerTask() {
                @Override
                public void run() {
                    canResend = true;
                }
            };
            timerStartSend.schedule(timerStartSendTask, 10000);
        }
    }

    TimerTask timerStartSendTask;

    /**
     * Each call cancels the previous timer and arms a fresh 15 s one; when it fires, it calls stop
     * only if the connection is still running.
     */
    void startConnectionWatcher() {
        if (timer != null) timer.cancel();

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (mRunning) stop();
            }
        };
        timer.schedule(timerTask, SOCKET_TIMEOUT);
    }

    TimerTask timerTask;

    void stopConnectionWatcher() {
        if (timer != null) timer.cancel();
    }


    private void broadcastState() {

        if (wEvent != UHHWirelessManager.UHHWirelessEvent.CLOSED) {
            Intent intent = new Intent();
            if (wEvent == UHHWirelessManager.UHHWirelessEvent.CONNECTED) {
                intent.setAction("com.alrevel.uhmlib.uhmlibservice.internal.intent.WIFIPROBEONNECTED");
            } else if (wEvent == UHHWirelessManager.UHHWirelessEvent.DISCONNECTED) {
                intent.setAction("com.alrevel.uhmlib.uhmlibservice.internal.intent.WIFIPROBEDISCONNECTED");
            }
            // Unlike the Bluetooth broadcast, the extra is the macaddress string under this
            // class's own EXTRA_DEVICE key.
            intent.putExtra(EXTRA_DEVICE, macaddress);
            UHHService.sendThreadBroadcast(intent);
        }
    }

    /**
     * Implementation of the UHHWirelessDeviceListener interface
     */
    @Override
    public void onWirelessDeviceStatusChange(UHHWirelessManager.UHHWirelessStatus wStatus, UHHDevice device) {
        Log.e(TAG, "Connection thread control for device " + name + " got a state change, " + wStatus);
        //If the incoming device name is equal to this connection's name, then set the control

        if (name.equals(device.name)) {
            status = wStatus;
            Log.e(TAG, "In CT BT state change. Setting control " + status);
        }
        Log.e(TAG, "Connection thread control for device . return");
    }

    /**
     * Implementation of the UHHWirelessDeviceListener interface
     */
    @Override
    public void onWirelessDeviceEvent(UHHWirelessManager.UHHWirelessEvent newEvent, UHHDevice device) {
        Log.e(TAG, "Connection thread for device event " + name + " got a event change, " + newEvent);
        //If the incoming device name is equal to this connection's name, then set the event

        if (name.equals(device.name)) {
            setProbeEvent(newEvent);
        }
        Log.e(TAG, "Connection thread for device event . return");
    }


    /**
     * Stores any event. Only a CONNECTED to DISCONNECTED change, outside ERROR, calls stop.
     */
    public void setProbeEvent(UHHWirelessManager.UHHWirelessEvent event) {
        UHHWirelessManager.UHHWirelessEvent currentEvent;
        Log.e(TAG, "In CT BT event change. Setting btEvent to " + event + " in state " + status);
        currentEvent = wEvent;
        wEvent = event;
        if (status != UHHWirelessManager.UHHWirelessStatus.ERROR) {
            if (currentEvent == UHHWirelessManager.UHHWirelessEvent.CONNECTED && wEvent == UHHWirelessManager.UHHWirelessEvent.DISCONNECTED) {
                this.stop();
            }
        }
        Log.e(TAG, "In CT BT event change. return");
    }
}
