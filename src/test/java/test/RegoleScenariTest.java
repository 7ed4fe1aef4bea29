/*
 * Checks scenari.Automa, utility.Esecutore, SubscribeCallback and Helper by calling them directly
 * in this JVM, each test on a fresh copy of the resources.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import scenari.Automa;
import scenari.Scenari;
import utility.Esecutore;
import utility.Helper;
import utility.SubscribeCallback;

/*
 * Le regole su cui poggia scenari.Scenari: gli stati di scenari.Automa e i nomi degli scenari
 */
public class RegoleScenariTest {

	@Before
	public void copia() throws Exception {
		Prova.copiaRes();
	}

	@Test
	public void setStato() throws Exception {
		Automa automa = new Automa();
		// setStato is expected to answer true for an accepted change, false when turning the alarm
		// on ends learn, and null for a repeat, a non-string value, an unknown key or null input.
		assertTrue(automa.setStato("{\"learn\":\"on\"}"));
		assertNull(automa.setStato("{\"learn\":\"on\"}"));
		// Learn is saved as stato-attuale 1 in scenari.json.
		assertEquals(1, Prova.leggi("scenari.json").getInt("stato-attuale"));
		assertFalse(automa.setStato("{\"antifurto\":\"on\"}"));
		assertTrue(automa.getAntifurto() && !automa.getLearn());
		assertTrue(automa.setStato("{\"antifurto\":\"off\"}"));
		assertEquals(0, automa.getStato());
		assertNull(automa.setStato("{\"antifurto\":true}"));
		assertNull(automa.setStato("{\"dati\":\"on\"}"));
		assertNull(automa.setStato(null));
		assertEquals(0, new Automa().getStato());
	}

	@Test
	public void comandiPossibili() throws Exception {
		Automa automa = new Automa();
		// Gives the command that would change learn or antifurto from the current state, or null
		// for other names and for a mode that the active one excludes.
		assertEquals("on", automa.findPossibleCommand("learn"));
		assertEquals("on", automa.findPossibleCommand("antifurto"));
		assertNull(automa.findPossibleCommand("luce"));
		automa.setStato("{\"learn\":\"on\"}");
		assertEquals("off", automa.findPossibleCommand("learn"));
		assertNull("learn e antifurto si escludono", automa.findPossibleCommand("antifurto"));
		automa.setAntifurtoStatus(true);
		assertNull(automa.findPossibleCommand("learn"));
		assertEquals("off", automa.findPossibleCommand("antifurto"));
	}

	@Test
	public void nomiEDateDegliScenari() throws Exception {
		Automa automa = new Automa();
		Esecutore esec = new Esecutore(automa, new Scenari(automa));
		File registrato = new File("../res/db-scenari/scenario-2026-12-12T06-35-46.859756.json");
		File rinominato = new File("../res/db-scenari/sera---2026-12-11.json");
		// Only the names are parsed, so the files need not exist: recorded names start with
		// scenario- and a timestamp, while renamed ones are a name, three dashes and a date.
		assertFalse(esec.isFileRenamed(registrato));
		assertTrue(esec.isFileRenamed(rinominato));
		assertEquals("2026-12-12", esec.getScenarioData(registrato));
		assertEquals("2026-12-11", esec.getScenarioData(rinominato));
		assertEquals("sera", esec.removeData(esec.getScenarioNome(rinominato)));
	}

	@Test
	public void salvaSenzaScenariRegistrati() throws Exception {
		Automa automa = new Automa();
		Scenari scenari = new Scenari(automa);
		// Saving a name with nothing recorded must leave a single entry in db-scenari, so no file
		// is created or renamed.
		new SubscribeCallback(scenari, new Esecutore(automa, scenari), automa)
				.messageArrived(Scenari.getMqttTree("to/", "scenari/salva"), new MqttMessage("{\"nome\":\"sera\"}".getBytes()));
		assertEquals(1, new File("../res/db-scenari").list().length);
	}

	@Test
	public void virgolaInUnValoreSalvato() throws Exception {
		// A value holding commas and quotes must come back unchanged when written by
		// Helper.scriviFile and read by org.json, along with the other key.
		Helper.scriviFile(new JSONObject().put("nome", "sera, \"tardi\",").put("stato", 2), "../res/prova.json");
		JSONObject letto = Prova.leggi("prova.json");
		assertEquals("sera, \"tardi\",", letto.getString("nome"));
		assertEquals(2, letto.getInt("stato"));
	}
}
