/*
 * Creates the shared Random, seeded from the current time, on the first call; later calls keep
 * that instance, so the seed is set once.
 */
package unnamed;

import java.util.Random;

/**
 * The start-up hook that the classes' static blocks call: it builds the shared random source once.
 */
public final class Bootstrap {
    public static void init() {
        if (GameUtils.random == null) {
            GameUtils.random = new Random(System.currentTimeMillis());
        }
    }
}
