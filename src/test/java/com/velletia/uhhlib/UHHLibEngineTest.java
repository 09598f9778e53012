/*
 * Exercises UHHLib outside Android. Observers push discovered probe handles and probe state arrays
 * into queues, which the test polls with timeouts. First a hand-built I-AM frame is fed twice,
 * once with its CRC spoiled and once restored. The library is then linked to HoodStandIn over TCP:
 * outgoing packets are written to the socket, and a reader thread feeds incoming frames back.
 * Owning the probe must bring a state whose online flag is true, and stopping the server must
 * bring one where it is false.
 */
package com.velletia.uhhlib;

import com.alrevel.standin.HoodStandIn;
import com.alrevel.uhhservice.CRC16;

import org.junit.After;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The native engine's error paths that the hood jobs rest on: a frame with a bad CRC is dropped,
 * and a hood that goes silent is reported gone. The engine talks to the hood stand-in over TCP.
 */
public class UHHLibEngineTest {
    /**
     * Port 0 lets the system pick a free port; getPort reads the real one back from the bound
     * socket.
     */
    private final HoodStandIn hood = new HoodStandIn("--port", "0");
    private final BlockingQueue<String> discovered = new LinkedBlockingQueue<>();
    private final BlockingQueue<String[]> states = new LinkedBlockingQueue<>();

    @After
    public void stop() {
        hood.stop();
    }

    @Test
    public void badCrcIsDroppedAndSilentHoodIsReportedGone() throws Exception {
        UHHLib lib = UHHLib.getInstance();
        UHHLib.setProbeDiscoveredObserver(v -> discovered.add(v[0]));
        UHHLib.setProbeStateChangedObserver(states::add);
        lib.start();
        lib.coorStatusReq("run");

        byte[] iAm = CRC16.hexStringToByteArray("00A514130D0E0F0000");
        // The CRC goes into the last two bytes, low byte first.
        int crc = CRC16.getCrc16(iAm, 2, iAm.length);
        iAm[7] = (byte) crc;
        iAm[8] = (byte) (crc >> 8);
        // Flipping one bit of the CRC high byte spoils the frame; flipping it back before the
        // second put restores it, so only the CRC differs between the two frames.
        iAm[8] ^= 1;
        lib.putMessage(iAm, iAm.length);
        assertNull("bad CRC dropped", discovered.poll(1, TimeUnit.SECONDS));
        iAm[8] ^= 1;
        lib.putMessage(iAm, iAm.length);
        // The handle is the three bytes after the 0x13 tag (0D 0E 0F), written as hex.
        assertEquals("0D0E0F", discovered.poll(2, TimeUnit.SECONDS));

        hood.start();
        final Socket socket = new Socket(System.getProperty("hood.host", "localhost"), hood.getPort());
        final OutputStream out = socket.getOutputStream();
        // Each packet the library emits goes straight to the socket; write errors are ignored.
        UHHLib.setDataObserver(packet -> {
            try {
                out.write(packet);
            } catch (Exception ignored) {
            }
        });
        Thread reader = new Thread(() -> pump(socket, lib));
        reader.setDaemon(true);
        reader.start();
        lib.ownProbe("1A2B3C");

        String[] state = states.poll(10, TimeUnit.SECONDS);
        assertNotNull("hood initialised", state);
        assertEquals("1A2B3C", state[0]);
        // Index 6 of a state array is the flag compared with "true" here and "false" after the
        // stop. Index 8 of the probe info must be "6", the number of entries in HoodStandIn's
        // sensor table.
        assertEquals("true", state[6]);
        assertEquals("6", lib.getProbeInfo("1A2B3C")[8]);

        hood.stop();
        // No frames arrive once the server closes, so the library must report the change on its
        // own within 8 seconds.
        state = states.poll(8, TimeUnit.SECONDS);
        assertNotNull("silent hood reported", state);
        assertEquals("false", state[6]);
        lib.coorStatusReq("exit");
    }

    /** Cuts the hood's byte stream into SOF frames, as the app's link does, and hands them on. */
    private static void pump(Socket socket, UHHLib lib) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                // Scans for the two start bytes 00 A5 before reading a tag.
                if (in.readUnsignedByte() != 0x00 || in.readUnsignedByte() != 0xA5) continue;
                int tag = in.readUnsignedByte();
                // The low nibble of the tag is the payload length, and 0 means a separate length
                // byte follows. The frame size adds the start bytes, tag, optional length byte and
                // two CRC bytes, so tag 0x14 gives 4 + 5 = 9 bytes.
                int n = tag & 0x0F;
                boolean extended = n == 0;
                if (extended) n = in.readUnsignedByte();
                byte[] frame = new byte[n + (extended ? 6 : 5)];
                // frame[0] is already 0 from array creation. The consumed header bytes are written
                // back so the library gets the whole frame, and readFully then fills in the
                // payload and both CRC bytes.
                frame[1] = (byte) 0xA5;
                frame[2] = (byte) tag;
                if (extended) frame[3] = (byte) n;
                in.readFully(frame, extended ? 4 : 3, n + 2);
                lib.putMessage(frame, frame.length);
            }
        } catch (Exception closed) {
        }
    }
}
