/*
 * Exit from a fresh menu, with the chat never opened, must end the MIDlet, so MicroEmulator holds
 * no context for it.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitFromTheMenuEndsTheMidletWhenTheChatWasNeverOpened() throws Exception {
        Emulator.start();
        MenuScreen menu = new MenuScreen();
        menu.commandAction(menu.exitCommand, menu);
        assertNull(MIDletBridge.getMIDletContext(Lifelimit.getInstance()));
    }
}
