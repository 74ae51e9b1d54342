/*
 * Runs the MIDlet and owns its single socket connection to a chat server. startApp shows a
 * GameScreen. connect opens the socket, reads a greeting line and gives the ChatScreen instance
 * either an id or an error. transmit sends a text and waits while a timer thread reads one reply
 * line for ChatScreen. The socket, the streams and the sent and running flags are instance state
 * shared with that task. disconnect closes streams and then the socket, and exit shuts both
 * screens down before notifying the platform.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Lifelimit
  extends MIDlet
{
  /**
   * Set by the constructor so that static callers such as ComposeBox can reach the running MIDlet
   * through getInstance.
   */
  private static Lifelimit instance;
  private Display display = Display.getDisplay(this);
  private static GameScreen mainScreen;
  private SocketConnection socket;
  DataInputStream input;
  DataOutputStream output;
  
  public Lifelimit()
  {
    instance = this;
  }
  
  public static Lifelimit getInstance()
  {
    return instance;
  }
  
  
  public void startApp() 
  {
    mainScreen = new GameScreen();
    display.setCurrent(mainScreen);
  }
  
  public void pauseApp() {}
  
  private void send(String text)    
    throws IOException
  {
    this.output.write(text.getBytes());
  }
  
  /**
   * Reads bytes up to a newline, which is dropped. Each empty poll sleeps 10 ms and adds to n, and
   * n is never reset when bytes arrive. So 500 empty polls anywhere in the line, at least 5
   * seconds of waiting, report a lost connection and return an empty string.
   */
  private String readLine()
    throws IOException
  {
    StringBuffer buffer = new StringBuffer();
    int n = 0;
    for (;;)
    {
      if (this.input.available()==0) {
    	  n++;
    	  sleep(10);
      } else {
          int b=this.input.readUnsignedByte();
          char c=(char)b;
          if (c=='\n') break;
          if (b!=-1)
    		  buffer.append(c);
    	  else n++;
      }
      if (n == 500)
      {
          ChatScreen.getInstance().onConnectionLost();
    	  return "";
      }
    }
    return new String(buffer);
  }
  
  public final void connect()
  {
    try
    {
      // Both streams are opened before the greeting line is read.
      this.socket = ((SocketConnection)Connector.open("socket://server.example:8000", Connector.READ_WRITE));
      this.output = this.socket.openDataOutputStream();
      this.input = this.socket.openDataInputStream();
   	  String line = readLine();
   	  if (line.compareTo("")!=0) 
      {
        if ((line.charAt(0) == '+') && (line.charAt(1) == ' ')) 
        {
        	// An accepted greeting is a plus sign, a space and 33 more characters, 35 in all. The
        	// id passed on is everything after the first space.
        	if (line.length() == 35) 
        	{
                 ChatScreen.getInstance().setId(line.substring(line.indexOf(' ') + 1, line.length()));
        	} else ChatScreen.getInstance().showError("ошибка сети");
        } else ChatScreen.getInstance().showError("ошибка сети");
      } else ChatScreen.getInstance().showError("ошибка сети");
    }
    catch (Exception ex)
    {
      ChatScreen.getInstance().showError("сервер не найден");
    }
  }
  
  
  private volatile boolean sent;
  private volatile boolean running;
  Timer timer;
  TimerTask task;


  
  public final void disconnect()
  {
    try
    {
      if (this.input != null)
      {
        this.input.close();
      }
      if (this.output != null)
      {
        this.output.close();
      }
    }
    catch (Exception ex) {}
    // Closing the socket has its own try so that it still runs when closing a stream throws.
    try
    {
      if (this.socket != null)
      {
        this.socket.close();
      }
    }
    catch (Exception ex) {}
  }
  
  public static void sleep(int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException ex) {}
  }
  
  /**
   * Blocks the caller. The task runs on the timer thread 5 ms later, sends the text, reads one
   * reply line for ChatScreen and then clears running, which ends the 20 ms polling loop below.
   */
  public final boolean transmit(final String text)
  {
	  this.sent=true;
	  timer = new Timer();
      task = new TimerTask() {
          public final void run() {
        	  if (output != null)
              {
        		  try
                  {
        			  send(text);
                      output.flush();
                      }
                      catch (Exception ex) {sent = false;}
              }
              else {sent = false;}
              ChatScreen.getInstance().showReply(readReply());
        	  running =false;
          }      

    	  private String readReply()
          {
            String reply = "";
            if (input != null)
            {
              try
              {
                reply = readLine();
          }
            catch (Exception ex) {ChatScreen.getInstance().onConnectionLost();}
          }
            return reply;
      }

      };
      
      this.running = true;
      timer.schedule(task, 5);
      while (this.running) {sleep(20);}
      task.cancel();
      timer.cancel();
      timer = null;
      task = null;
      return this.sent;
  }
  
  
  
  public static void startThread(Thread thread)
  {
    thread.start();
  }
  
  public void destroyApp(boolean unconditional)
  {
	  // Each step has its own catch so that a failure in one does not skip the next.
	  try {GameScreen.getInstance().stopMusic();}
	  catch (Exception ex) {} 
	  try {ChatScreen.getInstance().close();}
	  catch (Exception ex) {} 
	  mainScreen = null;
  }
  
  final void exit()
  {
	  ChatScreen.getInstance().close();
	  GameScreen.getInstance().stopMusic();
	  destroyApp(true);
	  notifyDestroyed();
  }
}
