/*
 * Represents one remote UHH device and frames its incoming byte stream into messages. Bytes pushed
 * in by putByte land in a ring buffer; a worker thread started by startThread pulls them out,
 * frames one message at a time with UHHReadMessage, learns the device address from the parsed
 * message, and copies it into a single output slot. read takes that slot and clears mMessageReady,
 * which the worker waits on before storing the next message, so each message is handed over once.
 * stopThread clears mRunning, which ends both the waits and the loop.
 */
package com.alrevel.uhhservice;

import com.alrevel.uhhdebugglog.Log;

import java.util.Timer;

public class UHHDevice implements UHHWirelessManager.UHHDeviceCommunication {

    public Timer connectionTimeoutTimer;

    /**
     * Fixed-size byte ring: tail is the next write slot and head the next read slot, so one slot
     * always stays empty to tell full from empty.
     */
    class CircularBuffer
    {
        private byte[] data;
        private int head;
        private int tail;
        private int length;

        public CircularBuffer(Integer length)
        {
            data = new byte[length];
            head = 0;
            tail = 0;
            this.length = 0;
        }

        /**
         * Refuses the byte and returns false when full instead of overwriting unread data.
         */
        public boolean add(byte dataByte)
        {
            boolean success = false;
            if(!bufferFull())
            {
                data[tail++] = dataByte;
                if(tail == data.length)
                    tail = 0;
                success = true;
                length++;
            }
            return success;
        }

        /**
         * On an empty buffer returns 0 and leaves head and length alone, so callers check size
         * first.
         */
        public byte get()
        {
            byte dataByte = 0;

            if(head != tail)
            {
                dataByte = data[head++];
                if(head == data.length)
                    head = 0;
                length--;
            }

            return dataByte;
        }

        public int size()
        {
            return length;
        }

        /**
         * Full when tail sits just behind head, including the wrap case; with 192 slots that means
         * 191 stored bytes.
         */
        public boolean bufferFull()
        {
            boolean full = false;
            if((tail+1) == head)
                full = true;
            else if((tail == data.length-1) && (head == 0))
                full = true;

            return full;
        }
    }

    private final static String TAG = "UHHDevice";

    private final static int MESSAGE_SIZE = 96;

    public String name = "";
    public String address = "";
    public String macaddress = "";
    /**
     * Default channel label for every new device; isBridge below marks devices that are the bridge
     * itself, which skip address learning in runThread.
     */
    public String channel = "BLUETOOTHBRIDGE";
    public boolean isBridge = false; //signifies if a device is in fact the bridge
    /**
     * UHHBluetooth stores the BluetoothDevice here when it builds a device the router doesn't
     * know.
     */
    public Object parentObject = null; //can be used to reference the parent class of a specific device...

    private Thread myThread;
    private volatile boolean mRunning = false;

    public UHHWirelessManager.UHHWirelessInterfaces interfaceType = UHHWirelessManager.UHHWirelessInterfaces.ERROR;

    /**
     * Twice MESSAGE_SIZE, so one full message plus part of the next can queue before putByte
     * blocks.
     */
    private CircularBuffer mBufferRaw = new CircularBuffer(MESSAGE_SIZE * 2);

    /**
     * RawMessage is the worker's framing area; RawMessageOut is the hand-off copy guarded by its
     * own monitor, with mMessageReady marking it unread.
     */
    byte[] RawMessage = new byte[MESSAGE_SIZE];
    byte[] RawMessageOut = new byte[MESSAGE_SIZE];
    int RawMessageOutLength = 0;
    volatile boolean mMessageReady = false;

    public boolean hasData(){
        return mMessageReady;
    }

    /**
     * Returns a copy sized to the last message and marks the slot free; called with nothing ready,
     * it returns the previous or empty contents.
     */
    public byte[] read(){

        synchronized (RawMessageOut) {
            byte retVal[] = new byte[RawMessageOutLength];
            for (int i = 0, end = RawMessageOutLength; i < end; i++)
                retVal[i] = RawMessageOut[i];
            mMessageReady = false;
            return retVal;
        }
    }

    public void write(byte[] data, int length){

    }

    /**
     * Spins in 1 ms sleeps until the worker frees space, so the producer blocks rather than losing
     * bytes; returns false on every path.
     */
    public boolean putByte(Byte b)
    {
        while (mBufferRaw.bufferFull()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        synchronized (mBufferRaw){
            mBufferRaw.add(b);
        }
        return false;
    }

    private Byte readByte()
    {
        synchronized (mBufferRaw){
            return mBufferRaw.get();
        }
    }

    private boolean hasMessageData()
    {
        synchronized (mBufferRaw){
            return (mBufferRaw.size() > 0);
        }
    }

    /**
     * The timeout counts 1 ms sleep rounds, so 5000 waits about five seconds; returns false with
     * no data or once mRunning is cleared.
     */
    private boolean waitForByte(long timeout)
    {
        boolean result = true;
        while(!hasMessageData() && timeout > 0 && mRunning)
        {
            timeout -= 1;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(!hasMessageData() || !mRunning)
            return false;

        return result;
    }

    /**
     * Returns the framed byte count, or 0 on timeout, oversize length or exception; bReadFail is
     * true only when a whole message was framed.
     */
    public int UHHReadMessage(long timeout){
        boolean bReadFail = false;
        int PreambleLength = 6;
        int MessageLength = 0;
        int index = 0;

        try {
            while (waitForByte(timeout)) {
                if (index == 0) {
                    //read header
                    RawMessage[index++] = readByte();
                    // Only a 0x00 byte or a 0x7_ byte can open a message; any other first byte is
                    // dropped and the search restarts.
                    if ((RawMessage[0] == 0) || ((RawMessage[0] & 0xF0) == 0x70)) {
                        // find header
                        while ((RawMessage[0] == 0) || ((RawMessage[0] & 0xF0) == 0x70)) {
                            if (RawMessage[0] == 0) {
                                if( waitForByte(timeout) == false ) {
                                    return 0;
                                }
                                RawMessage[index++] = readByte();
                                // A 0x00 must be followed by 0xA5; otherwise that second byte is
                                // shifted into slot 0 and tested again as a possible start.
                                if (RawMessage[1] == (byte) 0xA5) {
                                    if( waitForByte(timeout) == false ) {
                                        return 0;
                                    }
                                    RawMessage[index++] = readByte();
                                    // Length is the low nibble of the third byte: 00 A5 13 gives
                                    // length 3, preamble 5, so the message ends at 8 bytes.
                                    MessageLength = (byte)(RawMessage[index-1]&0xF);
                                    break;
                                }
                                else {
                                    index = 1;
                                    RawMessage[0]=RawMessage[1];
                                }
                            } else {
                                // For 0x7_ control bytes, a nonzero nibble gives length nibble+1,
                                // so 0x72 means 3 bytes in total; a zero nibble takes the next
                                // byte plus 2, so 70 04 means 6 bytes.
                                if ((byte) (RawMessage[0] & 0xF0) == 0x70){
                                    if((byte)(RawMessage[0] & 0xF) == 0) {
                                        if( waitForByte(timeout) == false ) {
                                            return 0;
                                        }
                                        RawMessage[index++] = readByte();
                                        MessageLength = RawMessage[index-1] + 2;
                                    }
                                    else
                                        MessageLength = ((RawMessage[index-1] & 0xF) + 1);

                                    break;
                                }
                            }
                        }
                        // Reached when shifting found a byte that can't start a message; framing
                        // starts over from an empty index.
                        if ((RawMessage[0] != 0) && ((RawMessage[0] & 0xF0) != 0x70)) {
                            index = 0;
                            continue;
                        }
                    }
                    else {
                        index = 0;
                        continue;
                    }
                    // A zero length means the length sits in the next byte; continue moves on to
                    // body reading with the preamble still 6.
                    if( MessageLength == 0 ) {
                        if( waitForByte(timeout) == false ) {
                            bReadFail = false;
                            break;
                        }
                        RawMessage[index++] = readByte();
                        MessageLength = RawMessage[index-1];
                        continue;
                    }
                    // Rejects lengths above 96 bytes, which would not fit in RawMessage.
                    if(MessageLength > MESSAGE_SIZE){
                        bReadFail = false;
                        break;
                    }
                    PreambleLength = 5;
                }
                else {
                    RawMessage[index++] = readByte();
                    // Control messages count the header in MessageLength; data messages end at
                    // MessageLength plus the preamble.
                    if( ((RawMessage[0] & 0xF0) == 0x70) ){ //Control Command
                        if( index == MessageLength ){
                            //Time to saper the message out;
                            bReadFail = true;
                            break;
                        }
                    }
                    else{ // Data return
                        if (index == (MessageLength + PreambleLength)) {
                            //Time to saper the message out;
                            bReadFail = true;
                            break;
                        }
                    }

                    // Reaching 96 bytes without a complete message fails the read rather than
                    // overrunning RawMessage.
                    if(index < MESSAGE_SIZE)
                        continue; //read next byte
                    bReadFail = false;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "UHHReadMessage exception: " + e.getMessage());
        }

        if( bReadFail == true )
            return index;
        else
            return 0;
    }

    /**
     * A Thread can be started only once, so a second startThread on a running device throws
     * IllegalThreadStateException; after stopThread a new thread is made.
     */
    public void startThread()
    {
        Log.i(TAG, "UHHDevice start thread");

        // A stopped earlier thread is joined and dropped so a fresh Thread can be started; with a
        // running thread, myThread is reused.
        if(myThread != null && !mRunning) {
            try {
                myThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            myThread = null;
        }

        mRunning = true;

        if(myThread == null)
            myThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    runThread();
                }
            });

        myThread.setPriority(Thread.MAX_PRIORITY);
        myThread.start();

    }

    /**
     * Only clears the flag; the worker exits after its current wait or read ends, and nothing here
     * joins it.
     */
    public void stopThread()
    {
        mRunning = false;
    }

    /**
     * Each round waits up to about 30 s for a first byte, then gives UHHReadMessage about 5 s per
     * byte.
     */
    private void runThread() {
        while (mRunning) {
            // Block for new Message.
            if (waitForByte(30000)) {
                // read message from data buffer
                int messageLength = UHHReadMessage(5000);

                // if we got a complete message
                if (messageLength > 0) {
                    // parse the message
                    String messageAddress = UHHParser.parseMessage(RawMessage, messageLength);

                    // A non-null parse result is taken as the address; a non-bridge device keeps
                    // the first one it sees, and 000000 leaves it empty.
                    if (messageAddress != null) {
                        if (!isBridge && address.equalsIgnoreCase("")) {
                            if (messageAddress.equalsIgnoreCase("000000"))
                                address = "";
                            else
                                address = messageAddress;
                        }
                       // Waits until read has taken the previous message, so an unread message is
                       // never overwritten.
                       while( mMessageReady && mRunning ) {
                           Log.e(TAG, "runThread Packet not ready. from : " + name);
                           try {
                               Thread.sleep(1);
                           } catch (InterruptedException e) {
                               e.printStackTrace();
                           }
                       }
                       // Stopped while waiting: the loop ends and the new message is discarded.
                       if( mMessageReady )
                           break;
                        // Copying and setting the flag under the same monitor read uses keeps the
                        // length and bytes consistent for the reader.
                        synchronized (RawMessageOut) {
                            for (int i = 0, end = messageLength; i < end; i++) {
                                RawMessageOut[i] = RawMessage[i];
                            }
                            RawMessageOutLength = messageLength;
                            mMessageReady = true;

                        }
                        Log.e(TAG, "Received packet: " + UHHParser.getHexValue(RawMessage, messageLength) + " from : " + name);
                        Log.e(TAG, "RawMessageOut size: " + messageLength + " from : " + name);
                    }else
                        Log.e(TAG, "runThread Packet has no address. from : " + name);
                }
                else
                    Log.e(TAG, "runThread UHHReadMessage returned false" + name);
            }
            else
                Log.e(TAG, "runThread waitForByte returned false" + name);
        }
    }
}
