/*
 * Start must show the intro, a GameScreen, first, and must reach the menu within 90 s.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheIntroAndEndsOnTheMenu() throws Exception {
        Display display = Emulator.start();
        assertTrue(display.getCurrent() instanceof GameScreen);
        Emulator.await(() -> display.getCurrent() instanceof MenuScreen, 90);
    }
}
