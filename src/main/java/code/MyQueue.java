package code;

import java.util.LinkedList;

/*
 * Coda condivisa fra i thread: send accoda, receive aspetta che ci sia un elemento e prende il piu' vecchio
 */
public class MyQueue<T> {

	private LinkedList<T> coda = new LinkedList<T>();

	public synchronized void send(T elemento) {
		coda.addLast(elemento);
		notifyAll();
	}

	public synchronized T receive() {
		// The loop rechecks after each wake-up, since notifyAll wakes every waiter and another may
		// take the element first.
		while(coda.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupt is only printed, and receive goes back to waiting.
				e.printStackTrace();
			}
		}
		return coda.removeFirst();
	}

	public synchronized void removeAll() {
		coda.clear();
	}

}
