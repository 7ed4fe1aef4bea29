package scenari;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utility.Helper;

/**
 * Three-state machine: 0 means both learn and antifurto are off, 1 means learn on, 2 means
 * antifurto on; learn and antifurto are never both true.
 */
public class Automa {
	private Integer stato = null;
	private final JSONObject jsonObject;

	private boolean learn;
	private boolean antifurto;

	private final String DATABASE_PATH = "../res/scenari.json";

	public boolean unreadStatus = false;

	/**
	 * Questo serve a mantenere traccia del precedente stato
	 */
	public Integer ultimoStato = null;

	public Automa() throws JSONException, IOException {
		jsonObject = new JSONObject(Helper.leggiFile(DATABASE_PATH));
		// The constructor restores the persisted state but does not write it back, since
		// setCollaterals(int) never saves.
		setCollaterals(jsonObject.getInt("stato-attuale"));
	}

	//-------- GESTIONE STATI

	/**
	 * @param comando  il comando da dare all'automa, un oggetto JSON sotto forma di stringa
	 * @return se l'operazione è andata a buon fine
	 * @throws JSONException
	 * @throws IOException
	 */
	public synchronized Boolean setStato(String comando) throws JSONException, IOException {
		return setStato(comando, false);
	}

	/**
	 * @param comando  il comando da dare all'automa, un oggetto JSON sotto forma di stringa
	 * @param esecutorePublishing true se il processo si trova da un Esecutore o false se dal programma 'classico'
	 * @return se l'operazione è andata a buon fine
	 * @throws JSONException
	 * @throws IOException
	 */
	public synchronized Boolean setStato(String comando, boolean esecutorePublishing) throws JSONException, IOException {
		// The filter matches raw substrings, so a command passes only when the key is "learn" or
		// "antifurto" and the value is the quoted string "on" or "off"; null is returned
		// otherwise, and a boolean value such as true is rejected.
		if (comando == null || !Helper.checkJSON(comando) || (!comando.contains("\"learn\":") && !comando.contains("\"antifurto\":")) || (!comando.contains(":\"on\"") && !comando.contains(":\"off\""))) return null;
		// This parsing assumes a single key/value pair: the key is the first quoted token before
		// the first colon, and the value is the first quoted token after it.
		String[] stringhe = comando.split(":");
		String tipo = stringhe[0].split("\"", 3)[1];
		String stato = stringhe[1].split("\"", 3)[1];

		if (Helper.compareText(tipo, "learn")) {
			if (Helper.compareText(stato, "on") ) {
				// With antifurto on (stato 2), learn on still switches to 1; learn off in state 2
				// returns null because stato is not 1... it only checks != 0, so state 2 drops to
				// 0.
				if (this.stato != 1) {
					setCollaterals(1, !esecutorePublishing);
					// True only when the machine came from 0. Switching directly from 2 to 1
					// returns false, while an unchanged state falls through and returns null.
					return ultimoStato == 0; // ritorna prima se era a 0 a prima
				}
			} else if (Helper.compareText(stato, "off")) {
				if (this.stato != 0) {
					setCollaterals(0, !esecutorePublishing);
					return true;
				}
			}
		}

		if (Helper.compareText(tipo, "antifurto")) {
			if (Helper.compareText(stato, "on")) {
				if (this.stato != 2) {
					setCollaterals(2, !esecutorePublishing);
					return ultimoStato == 0; // ritorna prima se era a 0 a prima
				}
			} else if (Helper.compareText(stato, "off")) {
				if (this.stato != 0) {
					setCollaterals(0, !esecutorePublishing);
					return true;
				}
			}
		}
		// Null means no state change, either because the command was rejected or because the
		// machine was already in the requested state.
		return null;
	}

	/**
	 * @param tipo se il messaggio ricevuto riguarda il learn o l'antifurto
	 * @return se lo stato era da accendere sarà "on" se da spegnere "off", null altrimenti
	 * @throws JSONException
	 */
	public String findPossibleCommand(String tipo) throws JSONException {
		boolean learn;
		// Assigns learn inside the condition; any value other than "learn" or "antifurto"
		// returns null.
		if (!(learn = Helper.compareText(tipo, "learn")) && !Helper.compareText(tipo, "antifurto")) return null;

		Iterator<String> iterator = jsonObject.keys();
		while (iterator.hasNext()) {
			String scenarioNome = iterator.next();
			try {
    			JSONArray array = jsonObject.getJSONArray(scenarioNome);
        		for (int i = 0; i < array.length(); i++) {
        			JSONObject object = array.getJSONObject(i);

        			int scenarioStato = object.getInt("stato");
        			// The scan returns the direction of the first entry for the current state
        			// whose off or on target differs from that state; "off" is checked before
        			// "on".
        			if (scenarioStato == this.stato) {
    					if (learn) {
    						if ( object.getInt("learn-off") != scenarioStato) {
    							return "off";
    						}
    						if ( object.getInt("learn-on") != scenarioStato) {
    							return "on";
    						}
    					} else {
    						if ( object.getInt("antifurto-off") != scenarioStato) {
    							return "off";
    						}
    						if ( object.getInt("antifurto-on") != scenarioStato) {
    							return "on";
    						}
    					}
					}
    			}
			} catch (JSONException e) {
				// The "stato-attuale" key holds an int rather than an array, so its expected
				// getJSONArray failure is not printed.
				if (!e.getMessage().contains("stato-attuale")) System.out.println(e.getMessage());
			}
		}

		return null;
	}

	/**
	 * @param attivo se il nuovo stato dell'antifurto è attivo oppure no
	 * @throws IOException
	 * @throws JSONException
	 */
	public synchronized void setAntifurtoStatus (boolean attivo) throws JSONException, IOException {
		// This method never persists the state, unlike setStato, and it compares only against the
		// antifurto flag.
		if (attivo == antifurto) return;

		if (attivo) {
			setCollaterals(2);
		} else {
			setCollaterals(0);
		}
	}




	private synchronized void setCollaterals(int stato) throws JSONException, IOException {
		setCollaterals(stato, false);
	}


	private synchronized void setCollaterals(int stato, boolean salva) throws JSONException, IOException {
		// The previous state must be captured before the switch overwrites stato; it is null only
		// on the first call from the constructor.
		ultimoStato = this.stato;
		switch (stato) {
			case 0:
				this.stato = 0;
				this.learn = false;
				this.antifurto = false;
				break;
			case 1:
				this.stato  = 1;
				this.learn = true;
				this.antifurto = false;
				break;
			case 2:
				this.stato = 2;
				this.learn = false;
				this.antifurto = true;
				break;
		}
		// Esecutore reads this flag to detect a change it has not yet observed; any getter clears
		// it.
		unreadStatus = true;
		if (salva) {
			jsonObject.put("stato-attuale", this.stato);
			Helper.scriviFile(jsonObject, DATABASE_PATH);
		}
	}

	public synchronized int getStato () {
		unreadStatus = false;
		// This unboxes stato, which the constructor has always set, as long as the file holds 0, 1
		// or 2.
		return stato;
	}

	public synchronized boolean getLearn() {
		unreadStatus = false;
		return learn;
	}

	public synchronized boolean getAntifurto () {
		unreadStatus = false;
		return antifurto;
	}
	
}
