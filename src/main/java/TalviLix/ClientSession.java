/*
 * Shows a box for the server address, and on the connect command builds a status form and releases
 * a background thread that connects to port 12345 on the entered host. That thread then reads
 * LF-terminated UTF-8 lines and shows each one in the status item. Outgoing text goes through a
 * Writer built on the socket's output stream. The session must be started before connecting,
 * because run() waits for the form the connect command creates. Exit, or dismissing the not-found
 * alert, goes through Main.destroyApp, which calls close().
 */
package TalviLix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ClientSession implements Runnable, CommandListener {
	private Main midlet;
	private Display display;
	private Form form;
	private StringItem status;
	private TextField input;
	/**
	 * The box allows 15 characters, enough for a dotted IPv4 address; run appends the port itself.
	 */
	private TextBox addressBox = new TextBox("Адрес сервера", "", 15, TextField.ANY);
	/**
	 * Set by close() so that run's IOException handler can tell a deliberate shutdown from a real
	 * failure.
	 */
	private boolean closed;
	/**
	 * Stays true from the constructor until the connect command has created form and status, which
	 * run dereferences right after its polling loop.
	 */
	private boolean waiting;
	
	private Command connectCommand = new Command("Соединение", Command.OK, 1);
	private Command sendCommand = new Command("Отправить", Command.ITEM, 1);
	private Command exitCommand = new Command("Выход", Command.EXIT, 1);

	InputStream in;
    OutputStream out;
    SocketConnection socket;
	Writer writer;

	
	public ClientSession(Main midlet) {
		this.midlet = midlet;
		waiting = true;
		
        display = Display.getDisplay(this.midlet);
        addressBox.addCommand(connectCommand);
        addressBox.addCommand(exitCommand);
        addressBox.setCommandListener(this);
        display.setCurrent(addressBox);
	}
	
	public void start() {
		// Запускаем новый поток. Далее все делается в run()
		new Thread(this).start();
	}
	
	public void run() {
		// Polls every 128 ms, because the form is built on the UI thread in commandAction, not
		// here.
		while (waiting) {
			try {
				Thread.sleep(128);
			} catch (Exception ex) {
			}
		}
		
		try {
			socket = (SocketConnection)Connector.open("socket://" + addressBox.getString() + ":12345");
	    	status.setText("Подключаемся к серверу");
	    	in = socket.openInputStream();
		    out = socket.openOutputStream();
		    
		    // The Writer starts its own thread in its constructor, so sends do not block the UI.
		    // sendCommand is added only afterwards because commandAction dereferences writer.
		    writer = new Writer(out);
		    form.addCommand(sendCommand);
	    	
		    // Принимаем входящие сообщения
		    while (true) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int k;
				
				// Collects the UTF-8 bytes up to LF, so the server's CR stays at the end of the
				// buffer.
				while (((k = in.read()) != '\n') && (k != -1)) {
					buffer.write(k);
				}
				
				// -1 means the peer closed the stream; bytes already collected for an unfinished
				// last line are dropped with the buffer.
				if (k == -1) {
					close();
					status.setText("Соединение закрыто");
					form.removeCommand(sendCommand);
					break;
				} else {
					status.setText("Получено сообщение - " + new String(buffer.toByteArray(), "UTF-8"));
				}
		    }
		} catch (ConnectionNotFoundException e) {
			// Сервер по указанному адресу не найден
			Alert alert = new Alert("Клиент", "Сначала запустите сервер!", null, AlertType.ERROR);
			// With FOREVER the alert stays until the user dismisses it, and its DISMISS_COMMAND
			// then reaches commandAction, which ends the MIDlet.
			alert.setTimeout(Alert.FOREVER);
			alert.setCommandListener(this);
			display.setCurrent(alert);
		} catch (IOException e) {
			// См. соответствующий комментарий в ServerSession.java
			if (!closed) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			// См. соответствующий комментарий в ServerSession.java
			e.printStackTrace();
		}
	}

	public void commandAction(Command c, Displayable s) {
		if (c == sendCommand) {
			// While the MIDlet is paused the send is skipped, and the text stays in the input
			// field.
			if (!midlet.isPaused()) {
				writer.send(input.getString());
			}
		} else
		
		if (c == connectCommand) {
			// The form and its items are created only now, after an address has been entered, and
			// run waits for them.
			form = new Form("Клиент");
		    status = new StringItem("Статус:", " ");
		    input = new TextField("Отправить:", "", 30, TextField.ANY);
		    form.append(status);
		    form.append(input);
		    form.addCommand(exitCommand);
		    form.setCommandListener(this);
		    
		    display.setCurrent(form);
		    
			// Releases the polling loop in run, once form and status exist for it.
			waiting = false;
		}
		
		// This test is not part of the else chain above, but the commands are distinct objects, so
		// only one branch matches. The dismiss command comes from the server-not-found alert.
		if ((c == Alert.DISMISS_COMMAND) || (c == exitCommand)) {
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}
	
	/**
	 * The writer thread is told to finish first so it stops waiting. An IOException at any step
	 * skips the closes after it.
	 */
	public void close() {
	    try {
	    	// Set before any stream is closed, so that run's catch already sees it when the read
	    	// fails.
	    	closed = true;
	    	
	    	if (writer != null) {
	    		writer.finish();
	    	}

	    	if (in != null) {
	    		in.close();
	    	}
		    
	    	if (out != null) {
	    		out.close();
	    	}
	    	
	    	if (socket != null) {
	    		socket.close();
	    	}
		} catch (IOException ex) {
		}
	}
}
