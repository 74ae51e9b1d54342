/*
 * Tests call start first: it launches MicroEmulator's headless host and waits until the MIDlet
 * shows a screen. await polls a condition every 20 ms until a deadline.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host, once a JVM, and waits on what it does. */
final class Emulator {
    /**
     * This is null until the first start, and later calls return it.
     */
    static Display display;

    /**
     * Synchronized, so two callers cannot both launch the host.
     */
    static synchronized Display start() throws InterruptedException {
        if (display == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Lifelimit"});
            // Waits up to 20 s for the MIDlet to exist and show a screen.
            await(() -> Lifelimit.getInstance() != null
                    && Display.getDisplay(Lifelimit.getInstance()).getCurrent() != null, 20);
            display = Display.getDisplay(Lifelimit.getInstance());
        }
        return display;
    }

    static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError makes JUnit report a failed test.
                throw new AssertionError("still waiting after " + seconds + " s");
            }
            Thread.sleep(20);
        }
    }
}
