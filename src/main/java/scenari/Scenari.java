/*
 * Reads broker and zone settings from JSON files, builds the MQTT topic list and client, and
 * starts the program by wiring an Automa, this class and an Esecutore thread. The static topic
 * prefix is set in the constructor, so getMqttTree gives usable topics only after one instance
 * exists. startClient then connects, subscribes to every collected topic and asks for the
 * antifurto light output. The zone setters check the pin name, rewrite the zone file, then update
 * the field.
 */
package scenari;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import utility.Esecutore;
import utility.Helper;
import utility.SubscribeCallback;

public class Scenari {
	public static boolean shouldPrint = false;

	private String learnTrigger;
	private String attivaScenari;
	private String luceAntifurto;

	private static ArrayList<String> topicsSub;
	private Automa automa;
	private static String mqttTree;

	public static final String RES_FOLDER = "../res/";
	public static final String CONF_FOLDER = RES_FOLDER + "CONF/";

	// file di configurazione
	private final String FILE_CONF = CONF_FOLDER + "conf.json";
	private final String FILE_ZONA = CONF_FOLDER + "zona.json";

	public MqttClient mqttClient;

	public Scenari(Automa automa) throws JSONException, IOException, MqttException {
		this.automa = automa;
		JSONObject conf = new JSONObject(Helper.leggiFile(FILE_CONF));
		String url = conf.getString("protocol") + "://" + conf.getString("broker") + ":" + conf.getInt("port");

		// Must be set before the getMqttTree calls below; mqttDomain "a" and mqttSubdomain "b"
		// give "a/b/".
		mqttTree = conf.getString("mqttDomain") + "/" + conf.getString("mqttSubdomain") + "/";
		topicsSub = new ArrayList<>();
		topicsSub.add("to/all");
		topicsSub.add(getMqttTree("rpc/", "scenari"));

		JSONObject zona = new JSONObject(Helper.leggiFile(FILE_ZONA));
		learnTrigger = zona.getString("learn-trigger");
		attivaScenari = zona.getString("attiva-scenari");
		luceAntifurto = zona.getString("luce-antifurto");

		topicsSub.add(getMqttTree("from/", "gpio/#"));
		topicsSub.add(getMqttTree("to/", "scenari/#"));

		String clientId = Long.toString(new Date().getTime()) + "-scenari";
		mqttClient = new MqttClient(url, clientId, new MemoryPersistence());
	}

	/**
	 * @param esecutore il thread riceve i json che vengono forniti agli scenari
	 * @throws MqttException
	 */
	public void startClient(Esecutore esecutore) throws MqttException {
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName("mqtt-user");
		options.setPassword("<MQTT_PASSWORD>".toCharArray());
		// Without a clean session the broker keeps this client id's subscriptions and queued
		// messages between connections.
		options.setCleanSession(false);

		// The callback is set before connecting so messages that arrive right after subscribing
		// already reach it.
		mqttClient.setCallback(new SubscribeCallback(this, esecutore, automa));
		mqttClient.connect(options);
		
		for (String topic : topicsSub) mqttClient.subscribe(topic);

		// getMqttTree adds the missing slash after "to".
		sendMqttMessage(getMqttTree("to", "antifurto/luceAntifurto"), "{\"request\":\"out\"}");
	}


	public void sendMqttMessage(String topic, String message) throws MqttException {
		mqttClient.getTopic(topic).publish(new MqttMessage(message.getBytes()));
	}

	/**
	 * @param inizio
	 * @param fine
	 * @return il topic dato il formato del mondo scenari
	 */
	public static String getMqttTree(String inizio, String fine) {
		// With tree "a/b/", ("rpc/", "scenari") gives "rpc/a/b/scenari", and a leading slash on
		// fine is dropped so "/x" never yields a double slash.
		return (inizio.endsWith("/") ? inizio : inizio + "/") + mqttTree + (fine.startsWith("/") ? fine.substring(1) : fine);
	}

	public static void main(String[] args) throws JSONException, IOException, MqttException {
		// Any argument at all turns printing on.
		if (args.length > 0) shouldPrint = true;
		if (shouldPrint) Helper.print("scenari started");

		startSystem();
	}

	/**
	 * The client is connected before the thread starts, since Esecutore publishes through this
	 * instance's mqttClient.
	 */
	private static void startSystem() throws JSONException, IOException, MqttException {
		Automa automa = new Automa();
		Scenari scenari = new Scenari(automa);
		Esecutore esecutore = new Esecutore(automa, scenari);
		scenari.startClient(esecutore);
		esecutore.start();
	}

	public String getLearnTrigger() {
		return learnTrigger;
	}

	public String getAttivaScenari() {
		return attivaScenari;
	}

	public void setAttivaScenari(String attivaScenari) throws JSONException, IOException {
		// Only "IN0" to "IN7" or "in0" to "in7" pass; mixed case such as "In3" is rejected.
		if (!attivaScenari.matches("(IN|in)[0-7]")) throw new IllegalArgumentException("attivaScenari non corretto");

		// The file is read again so that other keys already in it are written back unchanged.
		JSONObject zona = new JSONObject(Helper.leggiFile(FILE_ZONA));
		zona.put("attiva-scenari", attivaScenari);
		Helper.scriviFile(zona, FILE_ZONA);

		this.attivaScenari = attivaScenari;
	}

	public String getLuceAntifurto() {
		return luceAntifurto;
	}

	public void setLuceAntifurto(String luceAntifurto) throws JSONException, IOException {
		// Only "OUT0" to "OUT7" or "out0" to "out7" pass, as for attivaScenari.
		if (!luceAntifurto.matches("(OUT|out)[0-7]")) throw new IllegalArgumentException("luceAntifurto non corretta");

		JSONObject zona = new JSONObject(Helper.leggiFile(FILE_ZONA));
		zona.put("luce-antifurto", luceAntifurto);
		Helper.scriviFile(zona, FILE_ZONA);
		
		this.luceAntifurto = luceAntifurto;
	}
}
