/*
 * A plain stand-in for the game's chat server, which is not to be had here; run it with
 * `java stubs/ChatServer.java`. It listens on loopback port 8000 and greets each connection with
 * "+ ", a 33-character id and "\n". Each line it reads is a message, and it answers with the same
 * line and "\n", so that the sender reads back what it wrote.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ChatServer {
    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(8000, 50, InetAddress.getLoopbackAddress());
        System.out.println("ChatServer: listening on " + server.getLocalSocketAddress());
        for (int n = 1; ; n++) {
            Socket socket = server.accept();
            String id = String.format("guest%028d", n);
            new Thread(() -> serve(socket, id)).start();
        }
    }

    static void serve(Socket socket, String id) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = s.getOutputStream();
            out.write(("+ " + id + "\n").getBytes(StandardCharsets.US_ASCII));
            for (String line; (line = in.readLine()) != null; ) {
                out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException ex) {}
    }
}
