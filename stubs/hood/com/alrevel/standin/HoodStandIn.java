// Stand-in for the air-flow hood device: a plain TCP server speaking the device side of the SOF frames (notes HOOD.md §2, §3, §8).
package com.alrevel.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves one client at a time: I-AM on accept and every second, WHO-IS and OBJECT-COMMAND answers,
 * firmware image transfer with a simulated reboot. Readings come from arguments ("--flow 425.5"),
 * from set(key, value) and from a properties file (--values) re-read when it changes.
 * Other arguments: --bind, --port, --handle, --serial, --type, --version, --caldate; flags --verbose,
 * --reboot-drops-link.
 */
public class HoodStandIn {
    /** type, unit, min, max, reading key; object id = index + 1. */
    static final String[][] SENSORS = {
        {"VolumeAirFlow", "Cubic_feet_per_minute", "-2000", "2000", "flow"},
        {"Temperature", "Degrees_Celsius", "-20", "60", "temperature"},
        {"Humidity", "Percent_relative_humidity", "0", "100", "humidity"},
        {"Barometer", "Millibars", "600", "1100", "barometer"},
        {"Switch", "None", "0", "1", "cap"},
        {"Battery", "Battery", "0", "100", "battery"}};
    static final int MAX_BLOCK = 64;

    private final Map<String, String> cfg = new ConcurrentHashMap<String, String>();
    private volatile boolean verbose, dropsLink, running, buttonPending;
    private volatile float zeroOffset;
    private volatile ServerSocket server;
    private volatile Socket client;
    private Thread thread;
    private volatile long valuesStamp = -1;
    private long silentUntil, nextBeacon;
    private byte[] image;
    private int imageCrc, expected, eventId;

    public HoodStandIn(String... args) {
        String[] d = {"bind", System.getProperty("hood.host", "localhost"), "port", "23", "handle", "1A2B3C", "serial", "SN1A2B3C",
            "type", "SAH", "version", "1.0.0", "caldate", "2024-01-15", "flow", "0", "temperature", "21",
            "humidity", "45", "barometer", "1013.25", "cap", "0", "battery", "90", "flow_state", "ok",
            "battery_low", "false", "zero", "accept"};
        for (int i = 0; i < d.length; i += 2) cfg.put(d[i], d[i + 1]);
        for (int i = 0; i < args.length; i++) {
            String a = args[i].replaceFirst("^--", "");
            if (a.equals("verbose")) verbose = true;
            else if (a.equals("reboot-drops-link")) dropsLink = true;
            else if (a.contains("=")) set(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
            else if (i + 1 < args.length) set(a, args[++i]);
            else throw new IllegalArgumentException("missing value for " + args[i]);
        }
    }

    public static void main(String[] args) throws Exception {
        HoodStandIn h = new HoodStandIn(args);
        h.start();
        System.out.println("HoodStandIn " + h.get("handle") + " listening on " + h.get("bind") + ":" + h.getPort());
        h.thread.join();
    }

    /** Sets an argument or reading; "button" = 1/true queues one push-button event. */
    public void set(String key, String value) {
        if (key.equals("button")) buttonPending |= value.equals("1") || value.equalsIgnoreCase("true");
        else cfg.put(key, value.trim());
        if (key.equals("values")) valuesStamp = -1;
    }

    public String get(String key) { return cfg.get(key); }

    public int getPort() { ServerSocket s = server; return s != null ? s.getLocalPort() : Integer.parseInt(get("port")); }

    public boolean isConnected() { return client != null; }

    public synchronized void start() throws IOException {
        if (running) return;
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(get("bind"), Integer.parseInt(get("port"))), 1);
        server = s;
        running = true;
        thread = new Thread(new Runnable() { public void run() { acceptLoop(); } }, "HoodStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /** Closes the listener and the client: the hood stops answering. */
    public synchronized void stop() {
        running = false;
        close(server);
        close(client);
        if (thread != null) try { thread.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        thread = null;
    }

    private static void close(java.io.Closeable c) { try { if (c != null) c.close(); } catch (IOException ignored) { } }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                client = s;
                try { serve(s); } catch (IOException ignored) { } finally { close(s); client = null; }
            } catch (IOException e) {
                if (running) log("accept: " + e);
            }
        }
    }

    private void serve(Socket s) throws IOException {
        s.setSoTimeout(100);
        s.setTcpNoDelay(true);
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        byte[] buf = new byte[1024];
        int n = 0;
        nextBeacon = 0;
        while (running) {
            tick(out);
            int r;
            try { r = in.read(buf, n, buf.length - n); } catch (SocketTimeoutException e) { continue; }
            if (r < 0) return;
            n += r;
            while (true) {                      // frames: 00 A5 T|n ... (n+5) or 00 A5 T0 L ... (L+6)
                int st = 0;
                while (st + 1 < n && !(buf[st] == 0 && buf[st + 1] == (byte) 0xA5)) st++;
                if (st > 0) { System.arraycopy(buf, st, buf, 0, n - st); n -= st; }
                if (n < 3 || ((buf[2] & 0xF) == 0 && n < 4)) break;
                int len = (buf[2] & 0xF) != 0 ? (buf[2] & 0xF) + 5 : buf[3] + 6;
                if (len < 6 || len > 96) { System.arraycopy(buf, 2, buf, 0, n - 2); n -= 2; continue; }
                if (n < len) break;
                byte[] f = new byte[len];
                System.arraycopy(buf, 0, f, 0, len);
                System.arraycopy(buf, len, buf, 0, n - len);
                n -= len;
                log("RX " + hex(f, len));
                if (crc(f, 2, len - 4) != ((f[len - 2] & 0xFF) | (f[len - 1] & 0xFF) << 8)) log("bad CRC, dropped");
                else if (System.currentTimeMillis() >= silentUntil && handle(f, out)) return;
            }
        }
    }

    /** Beacon, properties file, button event; nothing while "rebooting". */
    private void tick(OutputStream out) throws IOException {
        reload();
        long now = System.currentTimeMillis();
        if (now < silentUntil) return;
        if (now >= nextBeacon) { send(out, 0x10, new byte[0]); nextBeacon = now + 1000; }
        if (buttonPending) {
            buttonPending = false;
            ByteArrayOutputStream p = obj(0, 0x06);
            tlv(p, 0x80, "ACTION_PushButtonEvent".getBytes("US-ASCII"));
            tlv(p, 0x90, new byte[] {(byte) ++eventId});
            send(out, 0x40, p.toByteArray());
        }
    }

    private void reload() {
        String path = get("values");
        if (path == null) return;
        File f = new File(path);
        long stamp = f.lastModified() ^ f.length() << 40;
        if (!f.isFile() || stamp == valuesStamp) return;
        valuesStamp = stamp;
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) { p.load(in); } catch (IOException e) { log("values: " + e); return; }
        for (String k : p.stringPropertyNames()) if (!k.equals("values")) set(k, p.getProperty(k));
    }

    /** Answers one valid frame; returns true when the link must drop. */
    private boolean handle(byte[] f, OutputStream out) throws IOException {
        int t = f[2] & 0xF0, p = (f[2] & 0xF) == 0 ? 4 : 3, end = f.length - 2;
        byte[] h = handleBytes();
        boolean mine = end - p >= 4 && f[p] == 0x13 && f[p + 1] == h[0] && f[p + 2] == h[1] && f[p + 3] == h[2];
        if (t == 0x20 && (p == end || mine)) send(out, 0x10, new byte[0]);
        if (t != 0x30 || !mine) return false;
        byte[][] v = new byte[8][];                 // TLV values in order: handle, object, function, params...
        int k = 0;
        for (int i = p; i < end && k < v.length; k++) {
            int len = f[i++] & 0xF;
            if (len == 0 && i < end) len = f[i++] & 0xFF;
            if (i + len > end) return false;
            v[k] = new byte[len];
            System.arraycopy(f, i, v[k], 0, len);
            i += len;
        }
        if (k < 3 || v[1].length < 1 || v[2].length < 1) return false;
        int obj = v[1][0] & 0xFF, fn = v[2][0] & 0xFF;
        ByteArrayOutputStream r = obj(obj, fn);
        boolean reboot = false;
        if (fn == 0x01) {                            // probe info
            r.write(0x81); r.write(0);
            tlv(r, 0x80, ascii("serial"));
            tlv(r, 0x90, ascii("version"));
            tlv(r, 0x80, ascii("type"));
            tlv(r, 0xA0, ascii("caldate"));
            r.write(0xB1); r.write(Boolean.parseBoolean(get("battery_low")) ? 1 : 0);
            r.write(0x91); r.write(SENSORS.length);
        } else if (fn == 0x02 && obj >= 1 && obj <= SENSORS.length) {   // sensor description
            String[] s = SENSORS[obj - 1];
            r.write(0x81); r.write(0);
            tlv(r, 0x80, s[0].getBytes("US-ASCII"));
            tlv(r, 0x90, s[1].getBytes("US-ASCII"));
            tlv(r, 0xA0, f32(Float.parseFloat(s[2])));
            tlv(r, 0xB0, f32(Float.parseFloat(s[3])));
        } else if (fn == 0x03 && obj >= 1 && obj <= SENSORS.length) {   // value
            int rc = 0;
            float val = 0;
            try { val = Float.parseFloat(get(SENSORS[obj - 1][4])); } catch (RuntimeException e) { rc = 1; }
            if (obj == 1) {
                val -= zeroOffset;
                String st = get("flow_state");
                rc = rc != 0 || st.equals("error") ? 1 : st.equals("over") ? 2 : st.equals("under") ? 3 : 0;
            }
            r.write(0x81); r.write(rc);
            if (rc == 0) tlv(r, 0xA0, f32(val));
        } else if (fn == 0x04) {                     // zero acts on the flow reading
            boolean ok = get("zero").equals("accept");
            if (ok) try { zeroOffset = Float.parseFloat(get("flow")); } catch (RuntimeException e) { ok = false; }
            r.write(0x81); r.write(ok ? 0 : 1);
        } else if (fn == 0x10 && k >= 5) {           // image start: size, crc
            int size = (int) le(v[3]);
            image = size >= 0 && size <= (1 << 24) ? new byte[size] : null;
            imageCrc = (int) le(v[4]);
            expected = 0;
            r.write(0x81); r.write(image != null ? 0 : 1);
            r.write(0xA1); r.write(MAX_BLOCK);
        } else if (fn == 0x11 && k >= 5) {           // image block: offset, data
            long off = le(v[3]);
            int rc = image == null ? 1 : off != expected || off + v[4].length > image.length || v[4].length > MAX_BLOCK ? 5 : 0;
            if (rc == 0) { System.arraycopy(v[4], 0, image, expected, v[4].length); expected += v[4].length; }
            r.write(0x81); r.write(rc);
            tlv(r, 0xB0, new byte[] {(byte) expected, (byte) (expected >> 8), (byte) (expected >> 16), (byte) (expected >> 24)});
        } else if (fn == 0x12 && k >= 4) {           // image end: crc; "image" = "reject" fails the check
            int c = image == null ? -1 : crc(image, 0, image.length);
            int rc = image == null ? 1 : expected != image.length || c != imageCrc || c != le(v[3]) || "reject".equals(get("image")) ? 4 : 0;
            r.write(0x81); r.write(rc);
            if (rc == 0) {
                String nv = get("version_after_update");
                Matcher m = Pattern.compile("VER=(\\d+(\\.\\d+)*)").matcher(new String(image, "ISO-8859-1"));
                if (nv == null || nv.isEmpty()) nv = m.find() ? m.group(1) : get("version");
                set("version", nv);
                silentUntil = System.currentTimeMillis() + 3000;
                nextBeacon = 0;
                reboot = true;
                log("rebooting into version " + nv);
            }
            image = null;
        } else if (fn == 0x13) {                     // image abort
            image = null;
            r.write(0x81); r.write(0);
        } else if (fn == 0x06) {                     // event acknowledgement
            return false;
        } else {
            r.write(0x81); r.write(1);
        }
        send(out, 0x40, r.toByteArray());
        return reboot && dropsLink;
    }

    private ByteArrayOutputStream obj(int obj, int fn) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(0x21); r.write(obj);
        r.write(0x31); r.write(fn);
        return r;
    }

    private byte[] handleBytes() {
        String h = get("handle");
        byte[] b = new byte[3];
        for (int i = 0; i < 3; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private byte[] ascii(String key) throws IOException { return get(key).getBytes("US-ASCII"); }

    private static void tlv(ByteArrayOutputStream o, int tag, byte[] v) {
        if (v.length > 0 && v.length <= 15) o.write(tag | v.length);
        else { o.write(tag); o.write(v.length); }
        o.write(v, 0, v.length);
    }

    private static byte[] f32(float f) {
        int b = Float.floatToIntBits(f);
        return new byte[] {(byte) b, (byte) (b >> 8), (byte) (b >> 16), (byte) (b >> 24)};
    }

    private static long le(byte[] b) {
        long r = 0;
        for (int i = b.length - 1; i >= 0; i--) r = r << 8 | (b[i] & 0xFF);
        return r;
    }

    /** Frame: 00 A5, tag (type | length, or type then length byte), handle TLV + body, CRC low byte first. */
    private void send(OutputStream out, int type, byte[] body) throws IOException {
        int plen = body.length + 4;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0); o.write(0xA5);
        if (plen <= 15) o.write(type | plen);
        else { o.write(type); o.write(plen); }
        o.write(0x13);
        o.write(handleBytes(), 0, 3);
        o.write(body, 0, body.length);
        byte[] f = o.toByteArray();
        int c = crc(f, 2, f.length - 2);
        o.write(c); o.write(c >> 8);
        f = o.toByteArray();
        log("TX " + hex(f, f.length));
        out.write(f);
        out.flush();
    }

    /** CRC-16/MODBUS (reflected 0xA001, init 0xFFFF) over count bytes from start. */
    static int crc(byte[] b, int start, int count) {
        int c = 0xFFFF;
        for (int i = start; i < start + count; i++) {
            c ^= b[i] & 0xFF;
            for (int j = 0; j < 8; j++) c = (c & 1) != 0 ? (c >> 1) ^ 0xA001 : c >> 1;
        }
        return c;
    }

    private static String hex(byte[] b, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < len; i++) s.append(String.format("%02X", b[i]));
        return s.toString();
    }

    private void log(String s) { if (verbose) System.out.println("[hood] " + s); }
}
