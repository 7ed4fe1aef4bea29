/*
 * Drives the alarm program end to end over MQTT on fresh copies of the resources. avvia copies
 * res/ under a new subdomain, starts Antifurto.main in this JVM and repeats a description request
 * until the program answers. Each test then publishes board events on from/ topics and waits for
 * commands on to/ topics, for reports under from/.../antifurto, or for values saved in stato.json.
 * One program and one Prova client serve every test, so the threshold and the alarm state carry
 * over between tests: the helpers antifurto and soglia set them first, and svuota drops messages
 * left by earlier tests.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import code.Antifurto;

/*
 * Un test per ogni lavoro di code.Antifurto, avviato con il suo main contro il broker su localhost;
 * il test fa la scheda (IN0 interruttore, IN1/IN2 sensori, OUT0 luce antifurto, OUT1 suono).
 */
public class AntifurtoTest {
	private static Prova prova;
	private static String from, to;

	@BeforeClass
	public static void avvia() throws Exception {
		// Must come first: it sets albero and writes the new subdomain into conf.json, which the
		// topic prefixes, the Prova client and the program all read.
		Prova.copiaRes();
		from = "from/" + Prova.albero;
		to = "to/" + Prova.albero;
		prova = new Prova();
		Antifurto.main(new String[0]);
		// Up to 40 tries with 500 ms waits each, so the program has about 20 seconds to connect
		// and subscribe before the class fails.
		prova.pronto("rpc/" + Prova.albero + "antifurto", "{\"request\":\"description\"}", from + "antifurto");
	}

	@Before
	public void svuota() {
		prova.svuota();
	}

	/*
	 * Porta l'antifurto acceso o spento con l'evento della sua luce
	 */
	private void antifurto(boolean acceso) throws Exception {
		// Any nonzero stato counts as on, so with stato 2 and acceso true nothing is published;
		// the light event is sent only when the saved state differs from the one wanted.
		if ((Prova.leggi("stato.json").getInt("stato") != 0) != acceso) {
			prova.pubblica(from + "gpio/OUT0", "{\"event\":" + (acceso ? 1 : 0) + "}");
			assertEquals(acceso, prova.aspettaJSON(from + "antifurto/antifurto").getBoolean("event"));
		}
		// Drops the confirmation and any gpio commands the change produced, so the caller waits
		// only for its own replies.
		prova.svuota();
	}

	private void soglia(int soglia) throws Exception {
		prova.pubblica(to + "antifurto/soglia", "{\"soglia\":" + soglia + "}");
		assertEquals(soglia, prova.aspettaJSON(from + "antifurto/soglia").getInt("soglia"));
	}

	@Test
	public void interruttoreComandaLaLuce() throws Exception {
		antifurto(false);
		prova.pubblica(from + "gpio/IN0", "{\"event\":1}");
		// With the alarm off a switch press is expected to turn its light on, and with it on to
		// turn it off; the replies use an unquoted key.
		assertEquals("{cmd:1}", prova.aspetta(to + "gpio/OUT0"));
		antifurto(true);
		prova.pubblica(from + "gpio/IN0", "{\"event\":1}");
		assertEquals("{cmd:0}", prova.aspetta(to + "gpio/OUT0"));
	}

	@Test
	public void luceCambiaLoStato() throws Exception {
		antifurto(false);
		prova.pubblica(from + "gpio/OUT0", "{\"event\":1}");
		assertTrue(prova.aspettaJSON(from + "antifurto/antifurto").getBoolean("event"));
		assertEquals(1, Prova.leggi("stato.json").getInt("stato"));
		prova.pubblica(from + "gpio/OUT0", "{\"event\":0}");
		assertFalse(prova.aspettaJSON(from + "antifurto/antifurto").getBoolean("event"));
		assertEquals("{cmd:0}", prova.aspetta(to + "gpio/OUT1"));
		assertEquals(0, Prova.leggi("stato.json").getInt("stato"));
	}

	@Test
	public void movimentoFaScattareIlSuono() throws Exception {
		soglia(50);
		antifurto(false);
		prova.pubblica(from + "gpio/IN2", "{\"event\":1}");
		assertNull(prova.aspetta(from + "antifurto/valore", 1000));
		antifurto(true);
		// un rapporto di stato del sensore non e' un movimento
		prova.pubblica(from + "gpio/IN2", "{\"status\":0}");
		prova.pubblica(from + "gpio/IN2", "{\"event\":1}");
		// The first event is expected to add 30; the second brings the value to 60, above the
		// threshold of 50 set at the start, which sounds OUT1.
		assertEquals(30, prova.aspettaJSON(from + "antifurto/valore").getInt("event"));
		prova.pubblica(from + "gpio/IN2", "{\"event\":1}");
		assertEquals("{cmd:1}", prova.aspetta(to + "gpio/OUT1"));
	}

	@Test
	public void statoDelSuono() throws Exception {
		antifurto(false);
		antifurto(true);
		// A sound event is expected to move the saved state to 2, and a status report of 0 on the
		// same output to bring it back to 1.
		prova.pubblica(from + "gpio/OUT1", "{\"event\":1}");
		assertTrue(prova.aspettaJSON(from + "antifurto/allarme").getBoolean("event"));
		assertEquals(2, Prova.leggi("stato.json").getInt("stato"));
		prova.pubblica(from + "gpio/OUT1", "{\"status\":0}");
		assertFalse(prova.aspettaJSON(from + "antifurto/allarme").getBoolean("event"));
		assertEquals(1, Prova.leggi("stato.json").getInt("stato"));
	}

	@Test
	public void suonoSiSpegnaDaSolo() throws Exception {
		soglia(50);
		antifurto(false);
		antifurto(true);
		prova.pubblica(from + "gpio/IN2", "{\"event\":1}");
		prova.pubblica(from + "gpio/IN2", "{\"event\":1}");
		assertEquals("{cmd:1}", prova.aspetta(to + "gpio/OUT1"));
		prova.pubblica(from + "gpio/OUT1", "{\"event\":1}");
		prova.aspetta(from + "antifurto/allarme");
		soglia(80);
		// Raising the threshold to 80 leaves the value of 60 below it, so the sound is expected to
		// stop with no sensor event at all.
		assertEquals("{cmd:0}", prova.aspetta(to + "gpio/OUT1"));
	}

	@Test
	public void sogliaSalvata() throws Exception {
		soglia(70);
		assertEquals(70, Prova.leggi("stato.json").getInt("soglia"));
	}

	@Test
	public void nuovoSensore() throws Exception {
		prova.pubblica("conf/" + Prova.albero + "antifurto/sensore", "{\"in\":\"a/b\",\"delta\":7}");
		// A name with a slash is refused: an error reply, still two motion sensors in zona.json
		// and no key in the delta file. An accepted name is then stored uppercased as the third
		// sensor, with its delta.
		assertTrue(prova.aspettaJSON(from + "antifurto/sensore").has("error"));
		assertEquals(2, Prova.leggi("CONF/zona.json").getJSONArray("sensoriMovimento").length());
		assertFalse(Prova.leggi("CONF/deltaSensoriMovimento.json").has("A/B"));

		prova.pubblica("conf/" + Prova.albero + "antifurto/sensore", "{\"in\":\"in5\",\"delta\":7}");
		assertEquals("in5", prova.aspettaJSON(from + "antifurto/sensore").getString("in"));
		assertEquals("IN5", Prova.leggi("CONF/zona.json").getJSONArray("sensoriMovimento").getString(2));
		assertEquals(7, Prova.leggi("CONF/deltaSensoriMovimento.json").getInt("IN5"));
		antifurto(false);
		antifurto(true);
		prova.pubblica(from + "gpio/IN5", "{\"event\":1}");
		// The off and on cycle is expected to start the value from zero, so the first IN5 event
		// reports exactly its delta of 7.
		assertEquals(7, prova.aspettaJSON(from + "antifurto/valore").getInt("event"));
	}

	@Test
	public void richiestaDiStato() throws Exception {
		antifurto(true);
		prova.pubblica("rpc/" + Prova.albero + "antifurto", "{\"request\":\"description\"}");
		JSONObject stato = prova.aspettaJSON(from + "antifurto");
		assertEquals(1, stato.getInt("stato"));
		assertTrue(stato.getBoolean("antifurto"));
		assertEquals("IN0", stato.getString("interruttore"));
		assertEquals("OUT1", stato.getString("output-suono"));
		assertEquals("OUT0", stato.getString("output-antifurto"));
		assertTrue(stato.has("soglia") && stato.has("valore-attuale") && stato.has("sensori-movimento"));
	}

	@Test
	public void richiesteATutti() throws Exception {
		antifurto(true);
		// Broadcasts use unquoted JSON; the description reply is keyed by the program's full from/
		// topic, while a status request is answered on the same topic as the rpc request.
		prova.pubblica("to/all", "{request:description}");
		JSONObject descrizione = prova.aspettaJSON(from + "antifurto/description");
		assertEquals("on", descrizione.getJSONObject("from/" + Prova.albero + "antifurto").getString("statoAntifurto"));
		prova.pubblica("to/all", "{request:status}");
		JSONObject stato = prova.aspettaJSON(from + "antifurto");
		assertEquals(1, stato.getInt("stato"));
		assertEquals("IN0", stato.getString("interruttore"));
	}
}
