package code;

import java.io.IOException;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

import utility.Helper;

public class SubscribeCallback implements MqttCallback {

	private Antifurto client;
	private Publisher publisher;
	private String nomeInterruttore;
	private String nomeOutputSuono;
	private String nomeOutputAntifurto;
	private Esecutore esec;
	private Automa automa;
	
	public SubscribeCallback(Antifurto mqttClient, Publisher publisher, String nomeInterruttore, String nomeOutputSuono, Esecutore esec, Automa automa, String nomeOutputAntifurto) {
		this.client = mqttClient;
		this.publisher = publisher;
		this.nomeInterruttore = nomeInterruttore;
		this.nomeOutputSuono = nomeOutputSuono;
		this.nomeOutputAntifurto = nomeOutputAntifurto;
		this.esec = esec;
		this.automa = automa;
	}
	
	@Override
	public void connectionLost(Throwable cause)	{
		boolean tentativo = true;	
		Date dt = new Date();
		long diff = Math.abs(new Date().getTime() - dt.getTime());
		while(tentativo & diff < 600000) { //provo per 10 minuti
			try {
				client.startClient(esec , publisher);
				tentativo = false;
			}catch(MqttException me) {
				diff = Math.abs(new Date().getTime() - dt.getTime());
			}
		}
		if(diff >= 600000) {	
			System.out.println("Tentativo di riconnessione fallito");
			System.exit(1);
		}		
	}

	@Override
	public void deliveryComplete (IMqttDeliveryToken deliveryToken){ }

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		if(topic.equals("to/all")) {
			System.out.println("MESSAGGIO MQTT = " + message.toString());
			if(message.toString().equals("{request:description}")) {
				sendDescription("from/" + Antifurto.getMqttTree() + "/antifurto/description");
			}
			if(message.toString().equals("{request:status}")) {
				sendMyStateToAll("from/" + Antifurto.getMqttTree() + "/antifurto");
			}
		}else {
			JSONObject json = new JSONObject(message.toString());
			if(topic.equals("conf/" + Antifurto.getMqttTree() + "/antifurto/sensore")) {
				if(json.has("in") && json.has("delta")) {
					handleConfSensoreMovimento(json);
				}
			}else if(topic.equals("to/" + Antifurto.getMqttTree() + "/antifurto/soglia") && json.has("soglia")) {
				handleSetSoglia(json);
			}else if(topic.equals("rpc/" +  Antifurto.getMqttTree() + "/antifurto") && (message.toString().equals("{\"request\":\"description\"}"))) {
				sendMyState("from/" + Antifurto.getMqttTree() + "/antifurto");		
			}else if(topic.equals("from/" + Antifurto.getMqttTree() + "/gpio/" + nomeOutputSuono)){
				//stato dell'output del suono: 1 -> allarme / 0 -> tutto ok
				int cmd = -1;
				if(json.has("status"))
					cmd = json.getInt("status");
				else if(json.has("event")) 
					cmd = json.getInt("event");
				handleStateMsgFromOutputSuono(cmd);
			}else if(topic.equals("from/" + Antifurto.getMqttTree() + "/gpio/" + nomeOutputAntifurto)){
				//e' stata premuta la luce
				if(json.has("event")) {
					handleLuceAntifurto();
				}
			}else if(json.optInt("event") == 1){ //controllo dei sensori di movimento
				if(topic.equals("from/" + Antifurto.getMqttTree() + "/gpio/" + nomeInterruttore)) {
					
					handleStateMsgFromInterruttore();
				}else {
					System.out.println("TOPIC = " + topic);
					handleMovimento(topic.split("/")[4]);
				}
			}
		}
	}

	/*
	 * Simula l'accensione della luce di antifurto
	 */
	private synchronized void handleStateMsgFromInterruttore() throws JSONException, IOException {
		if(automa.getStatoInterruttore().equals("on")) //se l'interruttore è on...
			//...spegni la luce
			publisher.aggiungiComando("to/" + Antifurto.getMqttTree() + "/gpio/" + nomeOutputAntifurto, "{cmd:0}");
		else
			//..altrimenti accendi la luce
			publisher.aggiungiComando("to/" + Antifurto.getMqttTree() + "/gpio/" + nomeOutputAntifurto, "{cmd:1}");
	}
	
	/*
	 * se la luce viene premuta il sistema setta lo stato
	 * gestisce lo stato del subscribe
	 */
	private synchronized void handleLuceAntifurto() throws JSONException {
		try {
			automa.changeStatoInterruttore();
			if(automa.getStatoInterruttore().equals("off")) { //se l'interruttore è off...
				//...spegni il suono
				publisher.aggiungiComando("to/" + Antifurto.getMqttTree() + "/gpio/" + nomeOutputSuono, "{cmd:0}");
				esec.reset();
			}
			JSONObject msg = new JSONObject();
			msg.put("event", automa.getStatoInterrutoreTrueFalse());
			publisher.aggiungiComando("from/" + Antifurto.getMqttTree() + "/antifurto/antifurto", msg.toString());
		} catch (IOException e) {
			JSONObject msg = new JSONObject();
			msg.put("error", e.getMessage());
			publisher.aggiungiComando("from/" + Antifurto.getMqttTree() + "/antifurto/antifurto", msg.toString());
		}
	}
	
	/*
	 * gestisce lo stato del subscribe
	 */
	private synchronized void handleStateMsgFromOutputSuono(int val) throws JSONException, IOException {
		//dice se l'allarme e' acceso o spento
		if(val != -1) {
			String daAggiornare = automa.converter(val);
			if(!daAggiornare.equals(automa.getStatoSuono())) {
				automa.aggiornaStatoSuono(daAggiornare);
				JSONObject msg = new JSONObject();
				msg.put("event", automa.getStatoSuonoTrueFalse());
				publisher.aggiungiComando("from/" + Antifurto.getMqttTree() + "/antifurto/allarme", msg.toString());
			}
		}
	}

	/*
	 * gestisce lo stato del subscribe
	 */
	private void handleMovimento(String nomeSensore) {		
		if(automa.getStatoInterruttore().equals("on")) //se il sistema è on..
			esec.aggiungiVal(automa.getDelta(nomeSensore)); //...aggiungi il valore nella coda		
	}
	
	/*
	 * - riceve { in: "nome sensore" , delta: "quanto incrementare il valore quando percepisce un movimento"}.
	 * - salva il delta del sensore e lo aggiunge ai sensori della zona
	 */
	private void handleConfSensoreMovimento(JSONObject json) throws JSONException {
		try {
			JSONObject jo = new JSONObject(Helper.leggiFile(Automa.FILE_DELTA_SENSORI));
			String in = json.getString("in").toUpperCase();
			int delta = json.getInt("delta");
			if(!nomeSensoreValido(in)) {
				JSONObject msg = new JSONObject();
				msg.put("error", "nome sensore non valido");
				publisher.aggiungiComando("from/" + Antifurto.getMqttTree() + "/antifurto/sensore", msg.toString());
				return;
			}
			//aggiunge chiave e valore
			jo.put(in, delta);
			Helper.scriviFile(jo, Automa.FILE_DELTA_SENSORI);
			JSONObject zona = new JSONObject(Helper.leggiFile(Antifurto.CONF_ZONA));
			zona.getJSONArray("sensoriMovimento").put(in);
			Helper.scriviFile(zona, Antifurto.CONF_ZONA);
			//aggiunge il sensore nella lista di quelli che l'antifurto conosce
			Antifurto.addSensore(in);	
			//aggiunge il sensore alla hashtable
			automa.addDeltaSensori(in, delta);
			client.addTopicToSubscribe("from/" + Antifurto.getMqttTree() + "/gpio/" + in);
			System.out.println("from/" + Antifurto.getMqttTree() + "/gpio/" + in);
			//invia messaggio atteso
			publisher.aggiungiComando("from/" + Antifurto.getMqttTree() + "/antifurto/sensore", json.toString());
		} catch (IOException | MqttException e) {
			JSONObject msg = new JSONObject();
			msg.put("error", e.getMessage());
			publisher.aggiungiComando("from/" + Antifurto.getMqttTree() + "/antifurto/sensore", msg.toString());
		}
	}
	
	/*
	 * Il nome del sensore diventa un livello del topic: non puo' essere vuoto
	 * ne' contenere separatori o caratteri jolly MQTT
	 */
	private static boolean nomeSensoreValido(String nome) {
		return !nome.isEmpty() && nome.indexOf('/') < 0 && nome.indexOf('#') < 0
				&& nome.indexOf('+') < 0 && nome.indexOf('\u0000') < 0;
	}
	
	/*
	 * Setta la soglia
	 */
	private void handleSetSoglia(JSONObject json) throws JSONException {
		try {
			Esecutore.setSoglia(json.getInt("soglia"));
			JSONObject msg = new JSONObject();
			msg.put("soglia", Esecutore.getSoglia());
			publisher.aggiungiComando("from/" + Antifurto.getMqttTree() + "/antifurto/soglia", msg.toString());
		} catch (IOException e) {
			JSONObject msg = new JSONObject();
			msg.put("error", e.getMessage());
			publisher.aggiungiComando("from/" + Antifurto.getMqttTree() + "/antifurto/soglia", msg.toString());
		}
	
	}
	
	/*
	 * Richiesta dello stato del sistema alla luce di antifurto
	 */
	private void sendMyState(String topic) throws MqttException, NumberFormatException, JSONException {
		JSONObject msg = new JSONObject();
		msg.put("stato", automa.getStatoAutoma());
		msg.put("interruttore", nomeInterruttore);
		msg.put("sensori-movimento", Antifurto.getSensori());
		msg.put("output-suono", nomeOutputSuono);
		msg.put("output-antifurto", nomeOutputAntifurto);
		msg.put("soglia", Esecutore.getSoglia());
		msg.put("allarme", automa.getStatoSuonoTrueFalse());
		msg.put("valore-attuale", esec.getValore());
		msg.put("antifurto", automa.getStatoInterrutoreTrueFalse());
		long allarmeTimeout = Esecutore.getAllarmeTimeout();
		if(automa.getStatoAutoma() == 2)
			if(allarmeTimeout > 0)
				msg.put("allarme-timeout", allarmeTimeout);
		publisher.aggiungiComando(topic, msg.toString());
	}
	
	private void sendDescription(String topic) {
		String payload = "{\"" + topic.replaceFirst("/description", "") + "\":{\"statoAntifurto\":\"" + automa.getStatoInterruttore() + "\"}}";
		publisher.aggiungiComando(topic, payload);
	}
		
	private void sendMyStateToAll(String topic) throws MqttException, JSONException {
		sendMyState(topic);
	}
	

}
