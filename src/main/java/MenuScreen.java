/*
 * The menu that the intro ends on. Its gauge is the music volume: a change sets the playing
 * level, keeps it in GameScreen and saves it as the one record of the store GEN4, which
 * GameScreen reads at its start. Its commands open the chat and exit the MIDlet.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.rms.RecordStore;

public final class MenuScreen
extends Form
    implements CommandListener, ItemStateListener {
    Command chatCommand = new Command("chat", Command.SCREEN, 1);
    Command exitCommand = new Command("exit", Command.EXIT, 1);
    Gauge volumeGauge;
    private Display display;

    public MenuScreen() {
        super("menu");
        this.display = Display.getDisplay(Lifelimit.getInstance());
        this.volumeGauge = new Gauge("volume", true, 100, GameScreen.getInstance().volumeLevel);
        this.append(volumeGauge);
        this.addCommand(chatCommand);
        this.addCommand(exitCommand);
        this.setCommandListener(this);
        this.setItemStateListener(this);
    }

    public final void itemStateChanged(Item item) {
        GameScreen game = GameScreen.getInstance();
        game.volumeLevel = volumeGauge.getValue();
        game.setVolume(game.volumeLevel);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(game.volumeLevel);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("GEN4", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == chatCommand) {
            ChatScreen.setActive(true);
            display.setCurrent(ChatScreen.getInstance());
        }
        if (c == exitCommand) {
            Lifelimit.getInstance().exit();
        }
    }
}
