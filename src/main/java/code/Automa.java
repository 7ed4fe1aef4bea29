package code;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import utility.Helper;

/*
 * Automa classe che gestisce lo stato dell'antifurto
 * Legge dal file automa.json quando cambiare stato
 */
public class Automa {

	//stati dell'antifurto
	private JSONObject jsonObject;
	private Hashtable<String,Integer> deltaSensori;
	private int statoAttuale; 
	private String statoInterruttore;
	private String statoSuono;
	
	private static final String FILE_AUTOMA = "../res/automa.json";
	public static final String FILE_STATO = "../res/stato.json";	
	public static final String FILE_DELTA_SENSORI = "../res/CONF/deltaSensoriMovimento.json";	
	
	public Automa() throws JSONException, IOException {
		// The transition table is read once; changes to automa.json need a restart.
		jsonObject = new JSONObject(Helper.leggiFile(FILE_AUTOMA));
		setStati(false);
		riempiHashTable();
	}
	
	/*
	 * Salva lo stato attuale su file oppure lo carica dal file
	 */
	private synchronized void setStati(boolean salva) throws JSONException, IOException {
		// The state file is read even when saving, so that other keys such as "valore" and
		// "soglia" are kept when only "stato" is rewritten.
		JSONObject jo  = new JSONObject(Helper.leggiFile(FILE_STATO));
		if(salva) {
			jo.put("stato", statoAttuale);
			Helper.scriviFile(jo, FILE_STATO);
		}else {
			statoAttuale = jo.getInt("stato");
		}
		// The outputs are derived again after every load or save, so they always follow
		// statoAttuale.
		aggiornaInterruttoreESuono();
	}

	
	// riempie la hashtable con il nome e il relativo delta
	private void riempiHashTable() throws JSONException, IOException {
		deltaSensori = new Hashtable<String,Integer>();
		JSONObject jo = new JSONObject(Helper.leggiFile(FILE_DELTA_SENSORI));
		Iterator<String> iterator = jo.keys();
		while(iterator.hasNext()) {
			String key = iterator.next();
			int val = jo.getInt(key);
			deltaSensori.put(key, val);
		}
	}
	
	public void addDeltaSensori(String nome, int delta) {
		deltaSensori.put(nome, delta);
	}

	public int getDelta(String nome) {
		// An unknown sensor name makes get return null, and unboxing it throws
		// NullPointerException.
		return deltaSensori.get(nome);
	}
	
	/**
	 * Only the first entry of the table whose "stato" matches is applied: after it the search
	 * stops, so the new state is not matched again in the same call.
	 */
	private synchronized void calcolaNuovoStatoMsgFromInterruttore(String cmd) throws JSONException, IOException {
		//cerca nel JSON lo stato in cui si trova ora
		Iterator<String> iterator = jsonObject.keys(); 
		while(iterator.hasNext()) {
			String key = iterator.next();
			JSONObject tmp = jsonObject.getJSONObject(key);
		
			//se trovato...
			if(tmp.getInt("stato") == statoAttuale) {
				//...cambia lo stato in base al comando letto
				statoAttuale = tmp.getInt("cmd" + cmd);
				// Each transition is saved to the state file at once, so a restart resumes in the
				// same state.
				setStati(true);
				break;
			}
		}
	}
	
	/*
	 * Aggiorna lo stato interruttore e suono in base allo stato attuale
	 */
	private synchronized void aggiornaInterruttoreESuono() throws JSONException {
		Iterator<String> iterator = jsonObject.keys(); 
		while(iterator.hasNext()) {
			String key = iterator.next();
			JSONObject tmp = jsonObject.getJSONObject(key);
		
			//se trovato...
			if(tmp.getInt("stato") == statoAttuale) {
				//...legge le uscite dello stato
				statoInterruttore = tmp.getString("out0");
				statoSuono = tmp.getString("out1");
			}
		}
	}
	
	private synchronized void calcolaNuovoStatoMsgFromSuono(String cmd) throws JSONException, IOException {
		String cmd2 = "";
		String eventValMaggioreSoglia;
		// Any value other than "on" is treated as a drop below the threshold.
		if(cmd.equals("on")) {
			eventValMaggioreSoglia = "eventValMaggioreSoglia";
		}else {
			eventValMaggioreSoglia = "eventValMinoreSoglia";
		}
		//cerca nel JSON lo stato in cui si trova ora
		Iterator<String> iterator = jsonObject.keys(); 
		while(iterator.hasNext()) {
			String key = iterator.next();
			JSONObject tmp = jsonObject.getJSONObject(key);
		
			//se trovato...
			if(tmp.getInt("stato") == statoAttuale) {
				//...cambia lo stato in base al comando letto
				statoAttuale = tmp.getInt(eventValMaggioreSoglia);
				setStati(true);
				break;
			}
		}
	}

	
	//====================================================
	// SETTER
	//====================================================
	
	public synchronized void changeStatoInterruttore() throws JSONException, IOException {
		if(statoInterruttore.equals("on")) { //è acceso
			calcolaNuovoStatoMsgFromInterruttore("off");
		}else {
			calcolaNuovoStatoMsgFromInterruttore("on");
		}
	}
	
	/*
	 * Il parametro in ingresso e' on o off
	 */
	public synchronized void aggiornaStatoSuono(String statoSuono) throws JSONException, IOException {
		calcolaNuovoStatoMsgFromSuono(statoSuono);
	}
	
	//====================================================
	// GETTER
	//====================================================
	
	public synchronized int getStatoAutoma() {
		return statoAttuale;
	}
	
	/*
	 * È on oppure off.
	 */
	public synchronized String getStatoInterruttore() {
		return statoInterruttore;
	}
	
	/*
	 * È on oppure off.
	 */
	public synchronized String getStatoSuono() {
		return statoSuono;
	}
	
	public synchronized boolean getStatoSuonoTrueFalse() {
		return statoSuono.equals("on");
	}
	
	public synchronized boolean getStatoInterrutoreTrueFalse() {
		return statoInterruttore.equals("on");
	}
	
	public synchronized boolean antifurtoAttivo() {
		if(statoInterruttore.equals("on"))
			return true;
		return false;
	}
	
	public synchronized boolean allarme() {
		if(statoSuono.equals("on"))
			return true;
		return false;
	}
	
	/**
	 * Only 0 maps to "off"; every other number, negative ones included, maps to "on".
	 */
	public String converter(int valore) {
		if(valore == 0)
			return "off";
		return "on";
	}
	
}
