/*
 * Changes the volume twice and checks that store GEN4 keeps a single record. Then it restarts the
 * app, expects the intro to read back the last value, and skips the intro to reach the menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuScreenTest {
    @Test
    public void savedVolumeIsReadAtTheNextStartAndLetsTheIntroBeSkipped() throws Exception {
        Display display = Emulator.start();
        Emulator.await(() -> display.getCurrent() instanceof MenuScreen, 90);
        MenuScreen menu = (MenuScreen) display.getCurrent();
        // The first change adds the record, the second overwrites it.
        menu.volumeGauge.setValue(40);
        // Called directly, because a programmatic setValue does not notify the item state
        // listener.
        menu.itemStateChanged(menu.volumeGauge);
        menu.volumeGauge.setValue(70);
        menu.itemStateChanged(menu.volumeGauge);
        RecordStore store = RecordStore.openRecordStore("GEN4", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        // startApp runs again on the same MIDlet, and GameScreen reads the saved level at its
        // start.
        Lifelimit.getInstance().startApp();
        Emulator.await(() -> display.getCurrent() instanceof GameScreen, 5);
        GameScreen game = (GameScreen) display.getCurrent();
        // 70 is the second value, so the overwritten record is the one that was read.
        assertEquals(70, game.volumeLevel);
        // The intro alone takes 30 s; skipped, its closing phase takes about 6.
        game.keyPressed(-7);
        Emulator.await(() -> display.getCurrent() instanceof MenuScreen, 15);
    }
}
