package code;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utility.Helper;

public class Antifurto {
	private static String brokerUrl;
	private String interruttore;
	private String interruttoreOutputSuono;
	private String nomeOutputAntifurto;
	private static JSONArray sensori;
	
	//  ========================================================================
	//  constants

	private Date date = new Date();
	/**
	 * The client id is the start time in milliseconds plus "-sub-pub", so two instances started in
	 * the same millisecond get the same id.
	 */
	private String clientId = Long.toString(date.getTime()) + "-sub-pub";
	private Automa automa;

	//  ========================================================================
	//  subscriber data

	private MqttClient mqttClient;

	private static String mqttDomain;
	private static String mqttSubdomain;
	private static ArrayList<String> topicsSub; // lista topics
	
	private final String CONF_FILE = "../res/CONF/conf.json";
	public static final String CONF_ZONA = "../res/CONF/zona.json";

	//  ========================================================================
	//  constructor

	public Antifurto(Automa automa) throws JSONException, IOException, MqttException {
		this.automa = automa;
		//legge il broker indicato nel file json
		JSONObject stato = new JSONObject(Helper.leggiFile(CONF_FILE));
		brokerUrl = stato.getString("protocol") + "://" + stato.getString("broker") + ":" + stato.getInt("port");
		mqttDomain = stato.getString("mqttDomain");
		mqttSubdomain = stato.getString("mqttSubdomain");
		
		topicsSub = new ArrayList<String>();
		topicsSub.add("to/all");
		// Every topic below is built from getMqttTree(), so mqttDomain and mqttSubdomain must be
		// set before this line.
		topicsSub.add("rpc/" +  Antifurto.getMqttTree() + "/antifurto"); // manda la descrizione dell'antifurto
		
		// prendo informazioni sulla zona di cui è responsabile (interruttore, sensori, outpu suono e antifurto
		JSONObject zona = new JSONObject(Helper.leggiFile(CONF_ZONA));

		//monitoraggio interruttore
		interruttore = zona.getString("interruttore");
		// The switch, each sensor, the antifurto output and the sound output are all watched on
		// from/<tree>/gpio/<name>; the callback tells them apart by comparing the full topic.
		topicsSub.add("from/" + Antifurto.getMqttTree() + "/gpio/" + interruttore);

		//monitorag sensori
		sensori = zona.getJSONArray("sensoriMovimento");
		// An empty "sensoriMovimento" array adds no sensor topics; sensors can still be added
		// later through the conf topic.
		for(int i = 0; i < sensori.length(); i++)
			topicsSub.add("from/" + Antifurto.getMqttTree() + "/gpio/" + sensori.get(i));
			
		//monitoraggio output antifurto
		nomeOutputAntifurto = zona.getString("nomeOutputAntifurto");
		topicsSub.add("from/" + Antifurto.getMqttTree() + "/gpio/" + nomeOutputAntifurto);

		//monitoraggio suono
		interruttoreOutputSuono = zona.getString("outputSuono");
		topicsSub.add("from/" + Antifurto.getMqttTree() + "/gpio/" + interruttoreOutputSuono);
		
		//topic per settare soglia
		topicsSub.add("to/" + Antifurto.getMqttTree() + "/antifurto/soglia");

		// Configuration messages for new motion sensors arrive on this topic.
		topicsSub.add("conf/" + Antifurto.getMqttTree() + "/antifurto/sensore");
		
		//crea client mqtt
		this.mqttClient = new MqttClient(brokerUrl, clientId, new MemoryPersistence ());
	}

	//  ========================================================================
	//  connects the client

	public void startClient(Esecutore esec, Publisher publisher) throws MqttException {
		MqttConnectOptions conOpt = new MqttConnectOptions ();
		// With a non-clean session the broker keeps subscriptions and queued messages for this
		// client id between reconnections.
		conOpt.setCleanSession (false);

		// attach call back to receive events from the broker
		// crates a new instance of the class implementing the callback
		this.mqttClient.setCallback (new SubscribeCallback (this, publisher, interruttore, interruttoreOutputSuono, esec, automa, nomeOutputAntifurto));
		// The callback is set before connect so no message that arrives right after connecting is
		// lost.
		this.mqttClient.connect (conOpt);

		// Subscriptions are made again on every call, which is how the reconnect path in the
		// callback restores them.
		for (String t : topicsSub)
			addTopicToSubscribe(t);
	}
	

	//  ========================================================================
	//  subscribes to a topic
	public void addTopicToSubscribe(String topic) throws MqttException {
		this.mqttClient.subscribe(topic);
	}

	//  ========================================================================
	//  publishes a message given a topic and a content
	public void publishMethod(String topic, String content) throws MqttException {
		// The payload uses the platform default charset and the default QoS of MqttMessage.
		this.mqttClient.getTopic(topic).publish(new MqttMessage (content.getBytes ()));
	}

	//  ========================================================================
	//  main function

	public static void main(String[] args) throws JSONException, IOException, MqttException {
		Antifurto.startSystem();
	}

	//  ========================================================================
	//  program start 

	private static void startSystem() throws JSONException, IOException, MqttException {
		MyQueue<Integer> queueValori = new MyQueue<Integer>();
		MyQueue<String> queueComandi = new MyQueue<String>();
		Automa automa = new Automa();
		// Automa must be built before Antifurto and Esecutore, since both read the state file it
		// loads.
		Antifurto antifurto = new Antifurto(automa); // creo il subscriber mqtt
		Publisher publisher = new Publisher(queueComandi, antifurto); // creo il publisher mqtt
		Esecutore esec = new Esecutore(publisher, queueValori, automa, antifurto.interruttoreOutputSuono); // creo il calcolatore del valore
		// The timer is given 6000 and -1 together with the executor and the automaton.
		Timer tim = new Timer(6000, -1, esec, automa);
		// The client connects before the threads start, so the publisher can send as soon as it
		// runs.
		antifurto.startClient(esec, publisher);
		
		publisher.start(); // avvio thread
		esec.start(); // avvio thread
		tim.start(); // avvio threads
	}

	//  ========================================================================
	//  stops the system 
	public static void stopSystem() {
		System.exit(0);
	}

	//====================================================
	// GETTER
	//====================================================

	public static String getMqttTree() {
		return mqttDomain +"/" + mqttSubdomain;
	}
	
	public static JSONArray getSensori() {
		return sensori;
	}
	
	//====================================================
	// SETTER
	//====================================================

	public static void addSensore(String sens) {
		// This changes the shared static array that sendMyState reports, with no synchronization.
		sensori.put(sens);
	}

}
