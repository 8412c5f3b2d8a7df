/*
 * Keeps the CPU busy on square roots until the given milliseconds have passed, from code outside
 * the SDK's packages.
 */
package busy;

/**
 * CPU work of the app's own, outside the SDK's packages, for a given time.
 */
public final class BusyWork implements Runnable {
    private final long millis;

    public BusyWork(long millis) {
        this.millis = millis;
    }

    @Override
    public void run() {
        long end = System.currentTimeMillis() + millis;
        double sink = 0;
        while (System.currentTimeMillis() < end) {
            sink += Math.sqrt(sink + 1);
        }
    }
}
