package code;

import org.eclipse.paho.client.mqttv3.MqttException;

/*
 * Publisher: pubblica in ordine i messaggi accodati, ognuno sul suo topic
 * (nella coda il topic precede il suo messaggio)
 */
public class Publisher extends Thread {

	private MyQueue<String> coda;
	private Antifurto antifurto;

	public Publisher(MyQueue<String> coda, Antifurto antifurto) {
		this.coda = coda;
		this.antifurto = antifurto;
	}

	/*
	 * Accoda un messaggio da pubblicare sul topic
	 */
	public synchronized void aggiungiComando(String topic, String messaggio) {
		// Synchronized so each topic is followed by its message; another call to this method
		// cannot slip in between and shift every later pairing.
		coda.send(topic);
		coda.send(messaggio);
	}

	public void run() {
		while(true) {
			// The first element is the topic and the second its message.
			String topic = coda.receive();
			String messaggio = coda.receive();
			try {
				antifurto.publishMethod(topic, messaggio);
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
	}

}
