/*
 * The chat: the messages received from the chat server, one a line, under the id that the
 * server's greeting gave or the text of what went wrong. The chat becomes active when the menu
 * opens it and stays so while its ComposeBoxes return to it, until back leaves for the menu;
 * becoming active with no connection connects on a thread of its own. Write opens a ComposeBox
 * ready to send; selecting a message opens it in a ComposeBox whose answer command turns it
 * into a reply. Sent lines go through Lifelimit.transmit, which hands the reply to showReply.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class ChatScreen
extends List
    implements CommandListener {
    static final int MAX_SIZE = 256;
    private static ChatScreen instance;
    private static boolean active;
    // Set when a connection is started, cleared when it is closed, failed or lost.
    private static boolean connected;
    Command writeCommand = new Command("write", Command.SCREEN, 1);
    Command backCommand = new Command("back", Command.BACK, 1);

    private ChatScreen() {
        super("chat", List.IMPLICIT);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    public static ChatScreen getInstance() {
        if (instance == null) {
            instance = new ChatScreen();
        }
        return instance;
    }

    public static void setActive(boolean active) {
        if (active && !ChatScreen.active && !connected) {
            connected = true;
            Lifelimit.startThread(new Thread() {
                public void run() {
                    Lifelimit.getInstance().connect();
                }
            });
        }
        ChatScreen.active = active;
    }

    public final void setId(String id) {
        this.setTitle(id);
        this.addCommand(writeCommand);
    }

    public final void showError(String text) {
        this.setTitle(text);
        this.removeCommand(writeCommand);
        close();
    }

    public final void sendText(String line) {
        Lifelimit.getInstance().transmit(line);
    }

    // An empty reply means that none came.
    public final void showReply(String line) {
        if (line.length() > 0) {
            try {
                this.append(new String(Base64.decode(line), "UTF-8"), null);
            }
            catch (UnsupportedEncodingException ex) {}
        }
    }

    public final void onConnectionLost() {
        showError("соединение потеряно");
    }

    public final void close() {
        connected = false;
        Lifelimit.getInstance().disconnect();
    }

    public final void commandAction(Command c, Displayable d) {
        Display display = Display.getDisplay(Lifelimit.getInstance());
        if (c == writeCommand) {
            display.setCurrent(new ComposeBox("message", "", MAX_SIZE, TextField.ANY, true));
        }
        if (c == List.SELECT_COMMAND) {
            String text = this.getString(this.getSelectedIndex());
            display.setCurrent(new ComposeBox("message", text, Math.max(MAX_SIZE, text.length()), TextField.ANY, false));
        }
        if (c == backCommand) {
            setActive(false);
            display.setCurrent(new MenuScreen());
        }
    }
}
