/*
 * Runs as a thread that adds queued motion deltas into an accumulated value while the alarm system
 * is on, keeping the value between 0 and the threshold plus 20%. Each pass may publish the new
 * value, switch the sound output on or off through the publisher, and write the value, threshold,
 * state and alarm time back to the shared state file. When the system is off, each pass resets the
 * value and empties the queue instead. The threshold is static and shared, so setSoglia changes it
 * for every reader.
 */
package code;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;

import org.json.JSONException;
import org.json.JSONObject;

import utility.Helper;

public class Esecutore extends Thread {

	private MyQueue<Integer> codaVal;
	private int valore; //valore corrente del sistema (accumulatore) 
	private static int soglia; //numero che indica il limite con cui far scattare l'allarme
	private Publisher publisher;
	private Automa automa;
	private String outputSuono;
	private LocalDateTime tempoAllarme;
	private static long allarmeTimeout;

	/*
	 * Costruttore
	 */
	public Esecutore(Publisher p, MyQueue<Integer> codaV, Automa automa, String outputSuono) throws JSONException, IOException {
		this.codaVal = codaV;
		this.automa = automa;
		this.publisher = p;
		this.outputSuono = outputSuono;
		JSONObject jo = new JSONObject(Helper.leggiFile(Automa.FILE_STATO));
		valore = jo.getInt("valore");
		setSoglia(jo.getInt("soglia"));
		// When the saved state is 2, the stored alarm start time is restored, giving the timeout
		// check in run a start point after a restart.
		if(jo.getInt("stato") == 2)
			tempoAllarme = LocalDateTime.parse(jo.getString("tempoAllarme"));
	}
	
	private int getSogliaMax() {
		// Rounded threshold plus 20%: with soglia 50 this gives 60, and with soglia 7 it gives
		// 8.4, rounded to 8.
		return Math.round(soglia + (soglia * 0.2f));
	}
	
	public void run() {
		int valoreOld = valore;
		while(true) {
			if(automa.antifurtoAttivo()) {
				System.out.println("VALORE = " + valore);
				int temp = codaVal.receive();
				valore += temp;
				if(valore < 0)
					valore = 0;
				if(valore > getSogliaMax())
					valore = getSogliaMax();		
				try {
					// The value is published only after a change of 5 or more since the last
					// publish: from 10, a value of 14 is skipped and 15 is sent.
					if(Math.abs(valore - valoreOld) >= 5){
						JSONObject msg = new JSONObject();
						msg.put("event", valore);
						publisher.aggiungiComando("from/" + Antifurto.getMqttTree() + "/antifurto/valore", msg.toString());
						valoreOld = valore;
					}
					// The file is read again on every pass, so keys written by setSoglia or Automa
					// survive the rewrite below.
					JSONObject jo = new JSONObject(Helper.leggiFile(Automa.FILE_STATO));	
					//salva il valore
					jo.put("valore", valore);
					// The sound starts only on a rising delta that reaches the threshold while it
					// is still off.
					if(valore >= soglia && !automa.allarme() && temp > 0) {
						//se l'allarme non e' acceso e sono stati notificati dei movimenti... 
						//...invia comando all'output del suono
						publisher.aggiungiComando("to/" + Antifurto.getMqttTree() + "/gpio/" + outputSuono, "{cmd:1}");	
						tempoAllarme = LocalDateTime.now();
						jo.put("tempoAllarme", tempoAllarme.toString());
					}else if(automa.allarme()) { //se l'allarme è acceso...
						//bisogna controllare se sono passati minuti sufficienti per spegnere l'allarme automaticamente
						LocalDateTime tempo = LocalDateTime.now();
						// toMinutes drops partial minutes, so 59 seconds counts as 0 and the check
						// below fires only after a full minute.
						long tempoFine = Math.abs(Duration.between(tempoAllarme, tempo).toMinutes()); 
						if(valore < soglia || tempoFine >= 1 || !automa.antifurtoAttivo())
							//simula lo "spegnimento"
							publisher.aggiungiComando("to/" + Antifurto.getMqttTree() + "/gpio/" + outputSuono, "{cmd:0}");
					}	
					jo.put("soglia", soglia);
					jo.put("stato", automa.getStatoAutoma());
					Helper.scriviFile(jo, Automa.FILE_STATO);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
				if(!automa.antifurtoAttivo()) {
					reset();
				}
		}
	}
	
	/*
	 * Aggiunge il valore nella variabile condivisa
	 */
	public void aggiungiVal(int val) {
		codaVal.send(val);
	}	
	
	/*
	 * Riporta il sistema allo stato iniziale
	 */
	public void reset() {
		valore = 0;
		codaVal.removeAll();
	}
	
	//====================================================
	// GETTER
	//====================================================
	
	public static int getSoglia() {
		return soglia;
	}
	
	public int getValore() {
		return valore;
	}
	
	public static long getAllarmeTimeout() {
		return allarmeTimeout;
	}
	
	
	//====================================================
	// SETTER
	//====================================================
	
	public static void setSoglia(int soglia) throws JSONException, IOException {
		// The threshold is written to the file first and then to the static field; the constructor
		// also goes through this path.
		JSONObject jo = new JSONObject(Helper.leggiFile(Automa.FILE_STATO));
		jo.put("soglia", soglia);
		Helper.scriviFile(jo, Automa.FILE_STATO);
		Esecutore.soglia = soglia;
	}
	
}
