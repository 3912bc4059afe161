/*
 * Entry MIDlet that shows an exclusive choice between server and client mode. The start command
 * creates the chosen ServerSession or ClientSession, which takes over the display. Both sessions
 * call back into isPaused, destroyApp and notifyDestroyed. The paused flag follows the MIDlet
 * lifecycle, and destroyApp closes whichever session has been created.
 */
package TalviLix;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener {
	private static final String SERVER_LABEL = "Сервер";
	private static final String CLIENT_LABEL = "Клиент";
	private static final String[] MODE_NAMES = new String[] {
		SERVER_LABEL,
		CLIENT_LABEL
	};
	
	/**
	 * Read by both sessions through isPaused to skip sending while the MIDlet is paused.
	 */
	private boolean paused;
	
	private static Display display;
	private Form form;
	private ServerSession server;
	private ClientSession client;
	private ChoiceGroup modeChoice;

	private Command exitCommand = new Command("Выход", Command.EXIT, 1);
	private Command startCommand = new Command("Запуск!", Command.ITEM, 1);
	
	public boolean isPaused() {
		return paused;
	}

	public Main() {
	       display = Display.getDisplay(this);
	       form = new Form("TalviLix");
	       // EXCLUSIVE means exactly one entry is selected, so getSelectedIndex always yields a
	       // valid index here.
	       modeChoice = new ChoiceGroup("Выберите тип соединения", ChoiceGroup.EXCLUSIVE, MODE_NAMES, null);
	       form.append(modeChoice);
	       form.addCommand(exitCommand);
	       form.addCommand(startCommand);
	       form.setCommandListener(this);
	       display.setCurrent(form);
	}
	    
	public void startApp() {
		paused = false;
	}

	public void pauseApp() {
		paused = true;
	}

	/**
	 * The unconditional flag is ignored. Both sessions also call this directly from their exit
	 * handlers before notifyDestroyed.
	 */
	public void destroyApp(boolean unconditional) {
        if (server != null) {
        	server.close();
        }
	    
        if (client != null) {
        	client.close();
        }
	}

	public void commandAction(Command c, Displayable s) {
	   if (c == exitCommand) {
		   destroyApp(true);
		   notifyDestroyed();
	   } else
	   if (c == startCommand) {
		   // The mode is chosen by comparing the selected label with SERVER_LABEL; any other
		   // selection starts a client.
		   if (modeChoice.getString(modeChoice.getSelectedIndex()).equals(SERVER_LABEL)) {
			   server = new ServerSession(this);
			   server.start();
		   } else {
			   client = new ClientSession(this);
			   client.start();
		   }
	   }
	}
}
