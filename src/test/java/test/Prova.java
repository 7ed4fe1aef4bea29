package test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Aiuto dei test: la cartella di lavoro dei test e' target/prova/bin, cosi' ../res/ e' una copia
 * fresca di res/ con un sottodominio suo; il client MQTT fa la parte della scheda e dell'utente.
 */
public class Prova implements MqttCallback {
	public static final String RES = "../res/";
	public static String albero;

	private final MqttClient client;
	private final ArrayList<String[]> arrivati = new ArrayList<>();

	public static void copiaRes() throws IOException, InterruptedException {
		Path copia = Paths.get(RES);
		// Without the cartellaRes system property, Paths.get receives null and throws.
		Path originale = Paths.get(System.getProperty("cartellaRes"));
		if (Files.exists(copia))
			try (Stream<Path> files = Files.walk(copia)) {
				// Deepest paths come first, so each folder is already empty when it is deleted.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		try (Stream<Path> files = Files.walk(originale)) {
			// Walk lists a folder before its contents, so each directory is created before its
			// files are copied.
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, copia.resolve(originale.relativize(p).toString()));
		}
		JSONObject conf = leggi("CONF/conf.json");
		// A new subdomain per copy keeps messages from earlier runs off this run's topics.
		conf.put("mqttSubdomain", "prova" + System.currentTimeMillis());
		scrivi("CONF/conf.json", conf.toString());
		// For example, domain d and subdomain prova123 give d/prova123/, and topics are appended
		// to that.
		albero = conf.getString("mqttDomain") + "/" + conf.getString("mqttSubdomain") + "/";
	}

	/*
	 * Il programma riscrive i suoi file da capo: una lettura a meta' scrittura si ripete
	 */
	public static JSONObject leggi(String file) throws IOException, InterruptedException {
		// Up to 21 reads, 50 ms apart, take about one second in all. The last JSONException is
		// then thrown.
		for (int i = 0;; i++)
			try {
				return new JSONObject(Files.readString(Paths.get(RES + file)));
			} catch (JSONException e) {
				if (i == 20) throw e;
				Thread.sleep(50);
			}
	}

	public static void scrivi(String file, String contenuto) throws IOException {
		Files.writeString(Paths.get(RES + file), contenuto);
	}

	/*
	 * Una riga di scenario che accende la luce fra secondi secondi
	 */
	public static String riga(int secondi, String luce) {
		// The time is formatted as HH-mm-ss like the scenario lines. Negative secondi give a time
		// already past, and near midnight the time wraps around.
		String ora = LocalTime.now().plusSeconds(secondi).format(DateTimeFormatter.ofPattern("HH-mm-ss"));
		return "{\"tempo\":\"" + ora + "\",\"luce\":\"" + luce + "\",\"cmd\":1}\n";
	}

	/*
	 * Scrive in db-scenari/ uno scenario con una riga fra secondi secondi
	 */
	public static void scenario(String file, int secondi, String luce) throws IOException {
		scrivi("db-scenari/" + file, riga(secondi, luce));
	}

	public Prova() throws IOException, InterruptedException, MqttException {
		JSONObject conf = leggi("CONF/conf.json");
		String url = conf.getString("protocol") + "://" + conf.getString("broker") + ":" + conf.getInt("port");
		client = new MqttClient(url, MqttClient.generateClientId(), new MemoryPersistence());
		client.setCallback(this);
		client.connect();
		// Both directions are subscribed, so the test sees the program's commands as well as its
		// reports.
		client.subscribe(new String[] { "from/" + albero + "#", "to/" + albero + "#" });
	}

	/*
	 * Ripete la richiesta finche' il programma appena avviato risponde
	 */
	public String pronto(String topic, String richiesta, String risposta) throws Exception {
		// Up to 40 tries of 500 ms each wait about twenty seconds in all.
		for (int i = 0; i < 40; i++) {
			pubblica(topic, richiesta);
			String msg = aspetta(risposta, 500);
			if (msg != null) return msg;
		}
		throw new AssertionError("il programma non risponde su " + risposta);
	}

	public void pubblica(String topic, String msg) throws MqttException {
		client.publish(topic, new MqttMessage(msg.getBytes()));
	}

	public String aspetta(String topic) throws InterruptedException {
		String msg = aspetta(topic, 10000);
		if (msg == null) throw new AssertionError("nessun messaggio su " + topic);
		return msg;
	}

	public JSONObject aspettaJSON(String topic) throws InterruptedException {
		return new JSONObject(aspetta(topic));
	}

	/*
	 * Il primo messaggio arrivato sul topic, entro ms millisecondi; null se non arriva
	 */
	public synchronized String aspetta(String topic, long ms) throws InterruptedException {
		long fine = System.currentTimeMillis() + ms;
		while (true) {
			// The oldest match is taken, so repeats on one topic come in arrival order. Removing
			// inside the loop works only because the method returns at once.
			for (String[] m : arrivati)
				if (m[0].equals(topic)) {
					arrivati.remove(m);
					return m[1];
				}
			long resta = fine - System.currentTimeMillis();
			if (resta <= 0) return null;
			// wait releases the lock so messageArrived can add. Each wake-up rescans and
			// recomputes the time left.
			wait(resta);
		}
	}

	public synchronized void svuota() {
		arrivati.clear();
	}

	@Override
	public synchronized void messageArrived(String topic, MqttMessage message) {
		// Runs on the MQTT client's thread. notifyAll wakes any aspetta.
		arrivati.add(new String[] { topic, message.toString() });
		notifyAll();
	}

	@Override
	public void connectionLost(Throwable cause) {
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
