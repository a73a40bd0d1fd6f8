/*
 * Boots the game headless in MicroEmulator and gives the tests a small set of static helpers.
 * start and toTitle bring the MIDlet up and past the sound prompt. key and press inject key events
 * through the emulator's display access, field reads private state by reflection, and waitFor
 * polls a Condition until it holds. Tests call a start method first, then pass the returned
 * GameScreen to press, current and waitForScreen, which read the canvas's private fields by name.
 */
package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.GameMIDlet in MicroEmulator without a window, as a player starts it, and sends
 * keys the way the emulator does. Each test class runs in its own JVM, so each gets a fresh start.
 */
final class Emulator {
    /**
     * A check that waitFor polls. It may throw, and it may also act (toTitle presses a key inside
     * it), so it must be harmless to run many times.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    static MIDlet start() throws Exception {
        // --appclassloader system loads the game from the same class path as the tests, and the
        // tests read and set its statics such as MusicPlayer and MapSaveData.
        return start(new String[] {"--appclassloader", "system", "game.GameMIDlet"});
    }

    static MIDlet start(String[] arguments) throws Exception {
        // Code continues after Headless.main, but the MIDlet may not exist yet, so the bridge is
        // polled until it reports one.
        Headless.main(arguments);
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null;
            }
        });
        return MIDletBridge.getCurrentMIDlet();
    }

    /** From the logo through the sound prompt (right soft key: no sound) to the title screen. */
    static GameScreen startToTitle() throws Exception {
        return toTitle(start());
    }

    /** As startToTitle, on a new save that lives in memory only (--rms memory). */
    static GameScreen startNewSaveToTitle() throws Exception {
        return toTitle(start(new String[] {"--rms", "memory", "--appclassloader", "system", "game.GameMIDlet"}));
    }

    private static GameScreen toTitle(final MIDlet midlet) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                if (Display.getDisplay(midlet).getCurrent() instanceof GameScreen) {
                    return true;
                }
                // Each failed poll presses the right soft key again, so however many screens come
                // before the game canvas, each is stepped past, one poll every 200 ms.
                key(-7);
                return false;
            }
        });
        return (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and releases a key, then gives the canvas' 100 ms frame loop time to take it. */
    static void key(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(300L);
    }

    /**
     * Presses and releases a key and waits until the canvas' frame loop has handled it: the key
     * reaches the canvas through the emulator's event thread, then waits for the next frame.
     */
    static void press(GameScreen canvas, int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        // First phase: wait up to 250 ms for the event thread to deliver the key and set
        // pendingKey. If the flag never shows, the next loop ends at once.
        long taken = System.currentTimeMillis() + 250L;
        while (!pending(canvas) && System.currentTimeMillis() < taken) {
            Thread.sleep(2L);
        }
        // Second phase: wait up to 2 s for the frame loop to consume the key and clear pendingKey,
        // then leave a 25 ms margin after it clears.
        long end = System.currentTimeMillis() + 2000L;
        while (pending(canvas) && System.currentTimeMillis() < end) {
            Thread.sleep(5L);
        }
        Thread.sleep(25L);
    }

    private static boolean pending(GameScreen canvas) throws Exception {
        return ((Boolean) field(canvas, "pendingKey")).booleanValue();
    }

    static Screen current(GameScreen canvas) throws Exception {
        return (Screen) field(canvas, "currentScreen");
    }

    /** Reads a private field of the game's own objects. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared by the runtime class itself, so a field
        // inherited from a superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Waits until the canvas shows a screen of the given class. */
    static void waitForScreen(final GameScreen canvas, final Class type) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return type.isInstance(current(canvas));
            }
        });
    }

    static void waitFor(Condition condition) throws Exception {
        // The condition is tested before any sleep, so one that already holds returns at once.
        // Otherwise it is re-tested every 200 ms for about 20 s before the test fails.
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(200L);
        }
    }
}
