/*
 * Checks code.Automa and code.Esecutore directly in this JVM, with no program running. Each test
 * starts from a fresh copy of the resources, Automa follows the table in automa.json, and
 * Esecutore's reports are read straight from the queue its Publisher would drain.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import code.Automa;
import code.Esecutore;
import code.MyQueue;
import code.Publisher;

/*
 * Le regole su cui poggia code.Antifurto: la tabella di code.Automa e i limiti del valore.
 * I test vanno in ordine di nome: l'Esecutore dell'ultimo resta acceso e riscrive stato.json.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegoleAntifurtoTest {

	@Before
	public void copia() throws Exception {
		// A fresh copy each time, since the tests rewrite automa.json and the Automa saves
		// stato.json.
		Prova.copiaRes();
	}

	@Test
	public void tabellaInterruttoreESuono() throws Exception {
		Automa automa = new Automa();
		automa.aggiornaStatoSuono("on");
		assertEquals("da spento il suono non arma", 0, automa.getStatoAutoma());
		automa.changeStatoInterruttore();
		assertEquals(1, automa.getStatoAutoma());
		assertTrue(automa.antifurtoAttivo());
		automa.aggiornaStatoSuono("on");
		assertEquals(2, automa.getStatoAutoma());
		assertTrue(automa.allarme());
		automa.aggiornaStatoSuono("off");
		assertEquals(1, automa.getStatoAutoma());
		automa.aggiornaStatoSuono("on");
		// From the alarm state 2 the switch is expected to go straight to 0, and the change to be
		// saved.
		automa.changeStatoInterruttore();
		assertEquals(0, automa.getStatoAutoma());
		assertFalse(automa.antifurtoAttivo() || automa.allarme());
		assertEquals(0, Prova.leggi("stato.json").getInt("stato"));
		assertEquals(0, new Automa().getStatoAutoma());
	}

	/*
	 * Un solo passo per evento anche quando il nuovo stato ha un'altra riga piu' avanti nella tabella
	 */
	@Test
	public void unPassoPerEvento() throws Exception {
		JSONObject tabella = Prova.leggi("automa.json");
		// Adds a state 3 row built from the attivo row and retargets attivo and allarme, so the
		// state reached by one event also has a matching row; each event must still move only one
		// step.
		tabella.put("preallarme", new JSONObject(tabella.getJSONObject("attivo").toMap()).put("stato", 3).put("cmdon", 3).put("eventValMaggioreSoglia", 2));
		tabella.getJSONObject("attivo").put("eventValMaggioreSoglia", 3);
		tabella.getJSONObject("allarme").put("cmdoff", 1);
		Prova.scrivi("automa.json", tabella.toString());
		Automa automa = new Automa();
		automa.changeStatoInterruttore();
		automa.aggiornaStatoSuono("on");
		assertEquals(3, automa.getStatoAutoma());
		automa.aggiornaStatoSuono("on");
		automa.changeStatoInterruttore();
		assertEquals(1, automa.getStatoAutoma());
	}

	@Test
	public void valoreFraZeroESogliaPiuVentiPerCento() throws Exception {
		Automa automa = new Automa();
		automa.changeStatoInterruttore();
		MyQueue<String> messaggi = new MyQueue<String>();
		// The Publisher is never started and has no Antifurto, so each report stays in messaggi as
		// a topic followed by its message.
		Esecutore esec = new Esecutore(new Publisher(messaggi, null), new MyQueue<Integer>(), automa, "OUT1");
		esec.start();
		esec.aggiungiVal(-5);
		// Taking -5 from 0 is expected to stop at 0 with no report, since the next message read
		// carries 20.
		esec.aggiungiVal(20);
		messaggi.receive();
		assertEquals(20, new JSONObject(messaggi.receive()).getInt("event"));
		esec.aggiungiVal(100);
		messaggi.receive();
		// 20 + 100 = 120 is expected to be cut to 60, the upper bound, and since 60 is above the
		// threshold OUT1 is also switched on.
		assertEquals(60, new JSONObject(messaggi.receive()).getInt("event"));
		assertTrue(messaggi.receive().endsWith("/gpio/OUT1"));
		assertEquals("{cmd:1}", messaggi.receive());
	}
}
