/*
 * Keeps one cached timestamp: update reads the system clock and currentTime returns the last
 * stamp, which is zero until update or getInstance first runs.
 */
package unnamed;

/**
 * The game's time source: update stamps the current time, which currentTime returns.
 */
public final class Clock {
    private static Clock instance;
    private static long now;

    public static Clock getInstance() {
        if (instance == null) {
            instance = new Clock();
        }
        update();
        return instance;
    }

    public static void update() {
        now = System.currentTimeMillis();
    }

    public static long currentTime() {
        return now;
    }
}
