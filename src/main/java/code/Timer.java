package code;

/*
 * Timer: ogni intervallo (ms), con l'antifurto attivo, passa il valore all'esecutore
 * (con -1 il valore del sistema decade)
 */
public class Timer extends Thread {

	private int intervallo;
	private int valore;
	private Esecutore esec;
	private Automa automa;

	public Timer(int intervallo, int valore, Esecutore esec, Automa automa) {
		this.intervallo = intervallo;
		this.valore = valore;
		this.esec = esec;
		this.automa = automa;
	}

	public void run() {
		while(true) {
			try {
				// An interrupted sleep is only printed, so the value can be passed early.
				sleep(intervallo);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// While the antifurto is off, the tick is skipped, not saved for later.
			if(automa.antifurtoAttivo())
				esec.aggiungiVal(valore);
		}
	}

}
