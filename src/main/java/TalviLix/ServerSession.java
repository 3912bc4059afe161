/*
 * Listens on port 12345 on a background thread, shows the local address and accepts one client. It
 * then reads LF-terminated UTF-8 lines from that client into the status item, while the send
 * command hands the input text to a Writer. An IOException whose message is "ServerSocket Open" is
 * shown as a port-busy alert. Exit or dismissing that alert goes through Main.destroyApp, which
 * calls close() to shut the streams, the accepted socket and the listening socket.
 */
package TalviLix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Класс, описывающий работу сервера
 */
public class ServerSession implements Runnable, CommandListener {
	private Main midlet;
	private Display display;
	private Form form;
	private StringItem status;
	private TextField input;
	/**
	 * Set by close() so that run's IOException handler stays silent after a deliberate shutdown.
	 */
	private boolean closed;
	
	private Command sendCommand = new Command("Отправить", Command.ITEM, 1);
	private Command exitCommand = new Command("Выход", Command.EXIT, 1);
	
    InputStream in;
    OutputStream out;
    SocketConnection socket;
    ServerSocketConnection serverSocket;
	Writer writer;

	
	public ServerSession(Main midlet) {
		this.midlet = midlet;
	    display = Display.getDisplay(this.midlet);
	    form = new Form("Сервер");
	    status = new StringItem("Статус:", " ");
	    input = new TextField("Отправить:", "", 30, TextField.ANY);
	    form.append(status);
	    form.append(input);
	    form.addCommand(exitCommand);
	    form.setCommandListener(this);
	    display.setCurrent(form);
	}
	
	public void start() {
		// Запускаем новый поток. Далее все делается в run()
		new Thread(this).start();
	}
	
	public void run() {
		try {
		    // With no host before the colon, Connector opens a listening server connection on port
		    // 12345.
		    serverSocket = (ServerSocketConnection)Connector.open("socket://:12345");
		    // Shows the local address so it can be typed into the client's address box.
		    status.setText("Ждем клиента. IP-адрес: " + serverSocket.getLocalAddress());
	    	// Blocks until a client connects; only this one connection is accepted per session.
	    	socket = (SocketConnection)serverSocket.acceptAndOpen();
		    status.setText("Соединение установлено");
		    in = socket.openInputStream();
		    out = socket.openOutputStream();
		    
		    writer = new Writer(out);
	    	
		    // Added only after writer exists, because the send handler dereferences writer.
		    form.addCommand(sendCommand);
		    
		    // Принимаем входящие сообщения
		    while (true) {
				// A fresh buffer for each line, so no bytes from earlier messages carry over.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int k;
				
				// Collects the UTF-8 bytes up to LF, so the peer's CR stays at the end of the
				// buffer.
				while (((k = in.read()) != '\n') && (k != -1)) {
					buffer.write(k);
				}
				
				// End of stream means the client closed the connection; the session closes
				// everything and removes the send command.
				if (k == -1) {
					close();
					status.setText("Соединение закрыто");
					form.removeCommand(sendCommand);
					break;
				} else {
					status.setText("Получено сообщение - " + new String(buffer.toByteArray(), "UTF-8"));
				}
		    }
		} catch (IOException e) {
			// Нужно разобраться, что было причиной.

			if ("ServerSocket Open".equals(e.getMessage())) {
				// Не удалось открыть выбранный порт
				Alert alert = new Alert("Сервер", "Порт 12345 занят :-(.\n" +
						"Скажите создателю проги, чтоли сменил порт, или опсосу, чтобы освободил порт 12345!",
						null, AlertType.ERROR);
				// The alert waits for the user, and its DISMISS_COMMAND ends the MIDlet through
				// commandAction.
				alert.setTimeout(Alert.FOREVER);
				alert.setCommandListener(this);
				display.setCurrent(alert);
			} else
			if (!closed) {
				// Если мы нарочно закрыли соединение, то ошибку в runtime писать в консоль не нужно
				e.printStackTrace();
			}
		} catch (Exception e) {
			// В любом случае пишем в консоль необработанные исключения
			e.printStackTrace();
		}
	}

	public void commandAction(Command c, Displayable s) {
		if (c == sendCommand) {
			// Skipped while paused; writer.send replaces any line not yet written by the Writer
			// thread.
			if (!midlet.isPaused()) {
				writer.send(input.getString());
			}
		}
		
		if ((c == Alert.DISMISS_COMMAND) || (c == exitCommand)) {
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}
	
	/**
	 * Besides the streams and the accepted socket, this also closes the listening socket. Any
	 * IOException stops the remaining closes silently.
	 */
	public void close() {
	    try {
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
	    	
	    	if (serverSocket != null) {
			    serverSocket.close();
	    	}
		} catch (IOException ex) {
		}
	}
}
