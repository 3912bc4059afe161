package TalviLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Запускает MIDlet в MicroEmulator без окна и жмет его команды, как софт-клавиши телефона.
 */
public class MainTest {

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static Command command(String label) {
		Enumeration e = display().getCurrentUI().getCommandsUI().elements();
		while (e.hasMoreElements()) {
			Command c = ((CommandUI) e.nextElement()).getCommand();
			if (c.getLabel().equals(label)) {
				return c;
			}
		}
		return null;
	}

	private static void fire(String label) {
		Displayable current = display().getCurrent();
		Command c = command(label);
		if (c == null) {
			fail("no command " + label + " on " + current.getTitle());
		}
		display().commandAction(c, current);
	}

	private static Form form() {
		return (Form) display().getCurrent();
	}

	/** Waits until the host shows the screen with this title, which it does on its own thread. */
	private static Displayable screen(String title) throws InterruptedException {
		for (int i = 0; i < 100 && (display().getCurrentUI() == null
				|| !title.equals(display().getCurrent().getTitle())); i++) {
			Thread.sleep(50);
		}
		return display().getCurrent();
	}

	/** Starts the MIDlet as the host does and waits for its mode screen. */
	private static void start() throws InterruptedException {
		Headless.main(new String[] {"TalviLix.Main"});
		screen("TalviLix");
	}

	private static void waitStatus(String prefix) throws InterruptedException {
		String text = null;
		for (int i = 0; i < 100; i++) {
			if (display().getCurrent() instanceof Form && form().get(0) instanceof StringItem) {
				text = ((StringItem) form().get(0)).getText();
				if (text.startsWith(prefix)) {
					return;
				}
			}
			Thread.sleep(50);
		}
		fail("status " + text + ", expected " + prefix);
	}

	/** Sends the input field's text with Отправить. */
	private static void send(String text) {
		((TextField) form().get(1)).setString(text);
		fire("Отправить");
	}

	/** What the peer gets up to LF, or null when nothing comes. */
	private static String receive(Socket peer) throws IOException {
		peer.setSoTimeout(1000);
		InputStream in = peer.getInputStream();
		StringBuffer line = new StringBuffer();
		try {
			int k;
			while ((k = in.read()) != -1) {
				line.append((char) k);
				if (k == '\n') {
					break;
				}
			}
		} catch (SocketTimeoutException e) {
			return null;
		}
		return line.toString();
	}

	/** Starts the MIDlet as the host does and runs it as the server, with a peer connected. */
	private static Socket serverWithPeer() throws Exception {
		start();
		fire("Запуск!");
		waitStatus("Ждем клиента. IP-адрес: ");
		assertNull(command("Отправить"));
		Socket peer = new Socket("127.0.0.1", 12345);
		waitStatus("Соединение установлено");
		peer.getOutputStream().write("ping\r\n".getBytes());
		waitStatus("Получено сообщение - ping");
		return peer;
	}

	/** Starts the MIDlet as the host does and connects it as a client to 127.0.0.1. */
	private static void client() throws InterruptedException {
		start();
		((ChoiceGroup) form().get(0)).setSelectedIndex(1, true);
		fire("Запуск!");
		((TextBox) screen("Адрес сервера")).setString("127.0.0.1");
		fire("Соединение");
		screen("Клиент");
	}

	@Test
	public void serverChatsWithOnePeer() throws Exception {
		Socket peer = serverWithPeer();
		peer.getOutputStream().write("привет\r\n".getBytes("UTF-8"));
		waitStatus("Получено сообщение - привет");
		send("pong");
		assertEquals("pong\r\n", receive(peer));
		peer.close();
		waitStatus("Соединение закрыто");
		assertNull(command("Отправить"));
	}

	@Test
	public void clientConnectsAndChats() throws Exception {
		ServerSocket listener = new ServerSocket(12345);
		listener.setSoTimeout(5000);
		client();
		Socket peer = listener.accept();
		listener.close();
		waitStatus("Подключаемся к серверу");
		peer.getOutputStream().write("ping\r\n".getBytes());
		waitStatus("Получено сообщение - ping");
		send("pong");
		assertEquals("pong\r\n", receive(peer));
		peer.getOutputStream().write("привет\r\n".getBytes("UTF-8"));
		waitStatus("Получено сообщение - привет");
		peer.close();
		waitStatus("Соединение закрыто");

		// Nothing listens now, so the client gets no connection and must not offer Отправить.
		client();
		assertNull(command("Отправить"));
		// Lets the client's refused connect end before another test listens on 12345.
		Thread.sleep(500);
	}

	@Test
	public void exitEndsTheMidletAndFreesThePort() throws Exception {
		start();
		fire("Выход");
		assertNotEquals("TalviLix.Main", MIDletBridge.getCurrentMIDlet().getClass().getName());

		start();
		fire("Запуск!");
		waitStatus("Ждем клиента");
		fire("Выход");
		// Java frees the port once the accept blocked in ServerSession sees the close.
		for (int i = 0;; i++) {
			try {
				new ServerSocket(12345).close();
				break;
			} catch (BindException e) {
				if (i == 20) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void pausedMidletSendsNothing() throws Exception {
		Socket peer = serverWithPeer();
		MIDletBridge.getMIDletAccess().pauseApp();
		send("muted");
		assertNull(receive(peer));
		MIDletBridge.getMIDletAccess().startApp();
		send("again");
		assertEquals("again\r\n", receive(peer));
		peer.close();
		waitStatus("Соединение закрыто");
	}

	@Test
	public void writerFinishEndsItsThread() throws Exception {
		Writer writer = new Writer(new ByteArrayOutputStream());
		while (writer.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		writer.finish();
		writer.join(2000);
		assertFalse(writer.isAlive());
	}
}
