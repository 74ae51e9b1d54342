/*
 * Text box for writing a chat message. It opens either ready to send or with an answer command
 * instead, and answering clears the text and switches to send. Sending encodes the text, hands it
 * to ChatScreen and returns to the chat screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class ComposeBox
extends TextBox
  implements CommandListener {
	  Command sendCommand= new Command("send", Command.OK, 1);
	  Command backCommand= new Command("back", Command.BACK, 1);
	  Command answerCommand= new Command("answer", Command.OK, 1);
      private Display display; 
      
      public ComposeBox(String title, String text, int maxSize, int constraints,
      					boolean canSend) {
      super(title, text, maxSize, constraints);
      this.display = Display.getDisplay(Lifelimit.getInstance());
      // canSend picks which OK command appears. answerCommand later replaces itself with
      // sendCommand.
      this.addCommand((canSend)?sendCommand:answerCommand);
      this.addCommand(backCommand);
      this.setCommandListener(this);
      }
      
      public final void commandAction(Command c, Displayable d) {
      if (c == sendCommand) {
    	  // The text becomes UTF-8 bytes, then Base64 without the CRLFs that Base64.encode puts
    	  // after every 60 characters, plus CRLF, forming one protocol line. Any failure is
    	  // dropped, and the chat screen is shown again anyway.
    	  try { 
    	  StringBuffer line = new StringBuffer(Base64.encode(this.getString().getBytes("UTF-8")));
    	  for (int i; (i = line.toString().indexOf("\r\n")) >= 0; ) line.delete(i, i + 2);
    	  ChatScreen.getInstance().sendText(line + "\r\n");
    	  }
           catch(Exception ex) {}
      ChatScreen.setActive(true);
      display.setCurrent(ChatScreen.getInstance());
      }
      if (c == backCommand) {
  		  ChatScreen.setActive(true);
          display.setCurrent(ChatScreen.getInstance());
      } 
      if (c == answerCommand) {
          this.setString("");
          this.addCommand(sendCommand);
          this.removeCommand(answerCommand);
      } 
    }
}
