package TalviLix;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends lines on its own thread, ending each with CR LF; the thread starts in the constructor.
 */
public class Writer extends Thread {
	/**
	 * Поток, в который отправляются строки
	 */
	private OutputStream out;
	
	/**
	 * Собственно, строка, которую нужно отправить
	 */
	private String pending;
	
	public Writer(OutputStream out) {
		this.out = out;
		start();
	}
	
	/**
	 * Only one line is held: sending again before it is written replaces it. Blocks while run is
	 * writing.
	 */
	public synchronized void send(String data) {
		pending = data;
		notify();
	}
	
	public synchronized void run() {
		while (true) {
			if (pending == null) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			
			// Возможно, было прервано извне с помощью finish()
			if (pending != null) {
				try {
					out.write(pending.getBytes("UTF-8"));
					out.write("\r\n".getBytes());
					out.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				pending = null;
			} else {
				break;
			}
		}
	}

	/**
	 * Clearing pending before waking the thread makes run leave its loop instead of writing.
	 */
	public synchronized void finish() {
		pending = null;
		notify(); // Пробуждение!!!
	}

}
