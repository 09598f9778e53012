package javax.jmdns.impl;

public class JmDNSUtils {

    /**
     * Get a timestamp in milliseconds, derived from the nanosecond time.
     * @return the monotonic nanosecond time converted to milliseconds
     */
    public static long currentTimeMillis() {
        // Arbitrary origin, not epoch time; only differences between calls are meaningful.
        return (long) (System.nanoTime() / 1000000d);
    }

}
