/*
 * Drives the chat through the running MIDlet as a user would, against three setups: the ChatServer
 * process, a socket that greets and then stays silent, or nothing listening. Each test opens the
 * chat from the menu and waits on the title that the connecting thread sets. Afterwards the chat
 * is closed and whatever listened on port 8000 is shut down, so the next test can listen there
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChatScreenTest {
    /**
     * These are shared by all tests, since Emulator starts the MIDlet only once per JVM.
     */
    static Display display;
    static ChatScreen chat;
    /**
     * JUnit makes a new instance for each test, so these stay null unless that test starts them.
     */
    Process standIn;
    ServerSocket server;

    @BeforeClass
    public static void reachTheMenu() throws Exception {
        display = Emulator.start();
        Emulator.await(() -> display.getCurrent() instanceof MenuScreen, 90);
        chat = ChatScreen.getInstance();
    }

    @After
    public void closeTheChatAndItsServer() throws Exception {
        // This clears the connected flag, so the next opening of the chat connects again.
        chat.close();
        if (standIn != null) {
            standIn.destroy();
            // Waits until the process has ended, so it no longer holds port 8000.
            standIn.waitFor();
        }
        if (server != null) {
            server.close();
        }
    }

    /** Opens the chat from the menu, leaving the chat for the menu first if it is open. */
    static void openChat() throws Exception {
        // setActive(true) connects only when the chat was inactive, so an open chat is first left
        // through back, which marks it inactive.
        if (display.getCurrent() == chat) {
            chat.commandAction(chat.backCommand, chat);
        }
        Emulator.await(() -> display.getCurrent() instanceof MenuScreen, 5);
        MenuScreen menu = (MenuScreen) display.getCurrent();
        menu.commandAction(menu.chatCommand, menu);
        Emulator.await(() -> display.getCurrent() == chat, 5);
    }

    static void awaitTitle(String title, int seconds) throws Exception {
        // The title is set from the connecting thread, so it is polled.
        Emulator.await(() -> title.equals(chat.getTitle()), seconds);
    }

    /** Sends a text the way the user does: write, type, send. */
    static void send(String text) throws Exception {
        chat.commandAction(chat.writeCommand, chat);
        Emulator.await(() -> display.getCurrent() instanceof ComposeBox, 5);
        ComposeBox box = (ComposeBox) display.getCurrent();
        box.setString(text);
        box.commandAction(box.sendCommand, box);
    }

    /** Starts the stand-in from stubs/ as the README does, and opens the chat on it. */
    void openChatOnTheStandIn() throws Exception {
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChatServer.java")
                .redirectErrorStream(true).start();
        // It is ready once it says so.
        new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        openChat();
        // The first connection to a fresh ChatServer is number 1, which "guest%028d" turns into
        // this 33-character id.
        awaitTitle("guest0000000000000000000000000001", 10);
    }

    /** A server that sends the greeting to its one connection, then reads and never answers. */
    void greetAndStaySilent(String greeting) throws IOException {
        // Listens where ChatServer would, on loopback port 8000.
        server = new ServerSocket(8000, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                socket.getOutputStream().write(greeting.getBytes("US-ASCII"));
                // Reads until the peer closes and never writes, so no message gets an answer.
                while (socket.getInputStream().read() != -1) {}
            } catch (IOException ex) {}
        }).start();
    }

    @Test
    public void openingTheChatShowsTheIdAndASentMessageComesBack() throws Exception {
        openChatOnTheStandIn();
        // More than 45 bytes, which Base64.encode would break in two lines.
        String text = "Привет! Это сообщение длиннее сорока пяти байт.";
        int before = chat.size();
        send(text);
        // This is checked with no wait, so the reply must already be in the list when send
        // returns.
        assertEquals(before + 1, chat.size());
        assertEquals(text, chat.getString(before));
        Emulator.await(() -> display.getCurrent() == chat, 5);
    }

    @Test
    public void aReceivedMessageOpenedAndAnsweredIsSent() throws Exception {
        openChatOnTheStandIn();
        send("question");
        Emulator.await(() -> display.getCurrent() == chat, 5);
        // The last line is the echo of "question".
        chat.setSelectedIndex(chat.size() - 1, true);
        chat.commandAction(List.SELECT_COMMAND, chat);
        Emulator.await(() -> display.getCurrent() instanceof ComposeBox, 5);
        ComposeBox box = (ComposeBox) display.getCurrent();
        assertEquals("question", box.getString());
        box.commandAction(box.answerCommand, box);
        // The answer command clears the text before the reply is typed.
        assertEquals("", box.getString());
        box.setString("answer");
        box.commandAction(box.sendCommand, box);
        assertEquals("answer", chat.getString(chat.size() - 1));
    }

    @Test
    public void withNoServerTheChatSaysSo() throws Exception {
        // Nothing listens here, so connecting fails.
        openChat();
        awaitTitle("сервер не найден", 10);
    }

    @Test
    public void aWrongGreetingIsANetworkError() throws Exception {
        // The greeting lacks the "+ " that ChatServer starts with.
        greetAndStaySilent("- not welcome\n");
        openChat();
        awaitTitle("ошибка сети", 10);
    }

    @Test
    public void aServerThatStopsAnsweringLosesTheConnection() throws Exception {
        greetAndStaySilent("+ silent000000000000000000000000000\n");
        openChat();
        awaitTitle("silent000000000000000000000000000", 10);
        send("hello");
        // onConnectionLost sets this title and also closes the connection.
        awaitTitle("соединение потеряно", 10);
        // After the loss, a direct transmit must report failure.
        assertFalse(Lifelimit.getInstance().transmit("aGVsbG8=\r\n"));
    }
}
