/*
 * Runs scenari.Scenari.main once for the class on fresh copies of the resources, with one scenario
 * seeded before it starts, and acts as the board and the user over MQTT. Tests check replies under
 * from/.../scenari, gpio commands on to/ topics, and the files in db-scenari, scenari.json and
 * zona.json. The program is shared, so most tests first set the alarm state with antifurto.
 * Scenario lines carry a time of day that Prova.riga places a few seconds from now, and each wait
 * lasts at most ten seconds.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import scenari.Scenari;

/*
 * Un test per ogni lavoro di scenari.Scenari, avviato con il suo main contro il broker su localhost;
 * il test fa la scheda (IN6 learn, IN7 attiva-scenari, OUT0 luce antifurto) e l'utente.
 */
public class ScenariTest {
	private static final String DB = "db-scenari/";
	private static Prova prova;
	private static String from, to;

	@BeforeClass
	public static void avvia() throws Exception {
		Prova.copiaRes();
		from = "from/" + Prova.albero;
		to = "to/" + Prova.albero;
		// il thread che riproduce prende il primo scenario che trova: questo
		Prova.scrivi(DB + "cena---2026-01-01.json", "{\"tempo\":\"00-00-01\",\"luce\":\"OUT3\",\"cmd\":1}\n");
		prova = new Prova();
		Scenari.main(new String[0]);
		// Readiness is checked with the to/all broadcast, repeated until the description reply
		// comes.
		prova.pronto("to/all", "{request:description}", from + "scenari/description");
	}

	@Before
	public void svuota() {
		prova.svuota();
	}

	/*
	 * Imposta l'antifurto con lo stato della sua luce
	 */
	private void antifurto(boolean acceso) throws Exception {
		prova.pubblica(from + "gpio/OUT0", "{\"status\":" + (acceso ? 1 : 0) + "}");
		// A status report of the light, not an event, is expected to set the mode and to bring a
		// description reply with stato 2 for on and 0 for off.
		assertEquals(acceso ? 2 : 0, prova.aspettaJSON(from + "scenari/description").getInt("stato"));
	}

	private boolean premiLearn() throws Exception {
		prova.pubblica(from + "gpio/IN6", "{\"event\":1}");
		// Each IN6 press toggles learn; the reply gives the new value.
		return prova.aspettaJSON(from + "scenari/learn").getBoolean("event");
	}

	/*
	 * Registra l'evento di una luce e da' il nome del file nuovo
	 */
	private String registra(String luce) throws Exception {
		// Learn needs the alarm off, since the two modes exclude each other.
		antifurto(false);
		assertTrue(premiLearn());
		prova.pubblica(from + "gpio/" + luce, "{\"event\":1}");
		assertFalse(premiLearn());
		String[] nomi = new File(Prova.RES + DB).list((cartella, nome) -> nome.startsWith("scenario-"));
		// The timestamp in the names has a fixed width, so sorting the strings puts the newest
		// recording last; at least one recording is assumed.
		Arrays.sort(nomi);
		return nomi[nomi.length - 1];
	}

	private JSONObject rpc() throws Exception {
		prova.pubblica("rpc/" + Prova.albero + "scenari", "{}");
		return prova.aspettaJSON(from + "scenari");
	}

	private String scegli(String nome) throws Exception {
		prova.pubblica(to + "scenari", "{\"evento\":1,\"nome\":\"" + nome + "\"}");
		// The reply gives the whole file base name, date included, not just the chosen name.
		return prova.aspettaJSON(from + "scenari/attiva").getString("nome");
	}

	@Test
	public void richiestaATutti() throws Exception {
		antifurto(true);
		prova.pubblica("to/all", "{request:description}");
		assertEquals(2, prova.aspettaJSON(from + "scenari/description").getInt("stato"));
	}

	@Test
	public void configurazioneEScenari() throws Exception {
		antifurto(false);
		JSONObject risposta = rpc();
		assertEquals(0, risposta.getInt("stato"));
		assertEquals("IN6", risposta.getString("learn-trigger"));
		assertEquals("IN7", risposta.getString("attiva-scenari"));
		assertEquals("OUT0", risposta.getString("luce-antifurto"));
		assertTrue(risposta.getJSONArray("scenari-disponibili").toList().contains(Map.of("nome", "cena", "data", "2026-01-01")));
		assertFalse(risposta.has("scenario-attivo"));
	}

	@Test
	public void learnAccesoESpento() throws Exception {
		antifurto(false);
		assertTrue(premiLearn());
		assertEquals(1, Prova.leggi("scenari.json").getInt("stato-attuale"));
		assertFalse(premiLearn());
		assertEquals(0, Prova.leggi("scenari.json").getInt("stato-attuale"));
	}

	@Test
	public void registrazione() throws Exception {
		String nome = registra("OUT5");
		assertTrue(nome, nome.matches("scenario-\\d{4}-\\d\\d-\\d\\dT\\d\\d-\\d\\d-\\d\\d\\.\\d{6}\\.json"));
		JSONObject riga = new JSONObject(Prova.leggi(DB + nome).toString());
		assertEquals("OUT5", riga.getString("luce"));
		assertEquals(1, riga.getInt("cmd"));
		// The first 28 characters are scenario- and the timestamp up to the seconds, without the
		// fraction or the extension.
		assertTrue(rpc().getJSONArray("scenari-disponibili").toString().contains(nome.substring(0, 28)));
	}

	@Test
	public void salvaConNome() throws Exception {
		String nome = registra("OUT5");
		String oggi = LocalDate.now().toString();
		prova.pubblica(to + "scenari/salva", "{\"nome\":\"sera\"}");
		JSONObject risposta = prova.aspettaJSON(from + "scenari/salva");
		assertEquals("sera", risposta.getString("nome"));
		assertEquals(oggi, risposta.getString("data"));
		assertTrue(new File(Prova.RES + DB + "sera---" + oggi + ".json").exists());
		// Salva is expected to rename the newest recording to the name, three dashes and today's
		// date, leaving the seeded scenario in place.
		assertFalse(new File(Prova.RES + DB + nome).exists());
		assertTrue(new File(Prova.RES + DB + "cena---2026-01-01.json").exists());
	}

	@Test
	public void triggerAntifurto() throws Exception {
		antifurto(false);
		prova.pubblica(from + "gpio/IN7", "{\"event\":1}");
		// With the alarm off, IN7 is expected to switch on the alarm light; only the light's own
		// event then sets state 2.
		assertEquals("{cmd:1}", prova.aspetta(to + "gpio/OUT0"));
		prova.pubblica(from + "gpio/OUT0", "{\"event\":1}");
		assertTrue(prova.aspettaJSON(from + "scenari/antifurto").getBoolean("event"));
		assertEquals(2, Prova.leggi("scenari.json").getInt("stato-attuale"));
		antifurto(false);
	}

	@Test
	public void sceltaDelloScenario() throws Exception {
		// una riga fra un minuto: il thread la attende, come di solito fra una riga e l'altra
		Prova.scenario("pranzo---2026-01-02.json", 60, "OUT3");
		antifurto(false);
		prova.pubblica(to + "scenari", "{\"evento\":1,\"nome\":\"pranzo\"}");
		// With the alarm off a choice gets no reply within one second.
		assertNull(prova.aspetta(from + "scenari/attiva", 1000));
		antifurto(true);
		assertEquals("pranzo---2026-01-02", scegli("pranzo"));
		JSONObject attivo = rpc().getJSONObject("scenario-attivo");
		assertEquals("pranzo", attivo.getString("nome"));
		assertEquals("2026-01-02", attivo.getString("data"));
	}

	@Test
	public void scenarioAttivoInOgniRisposta() throws Exception {
		antifurto(true);
		// l'unica riga e' passata: il thread rilegge lo scenario da capo senza fermarsi
		Prova.scenario("vespro---2026-01-07.json", -60, "OUT2");
		scegli("vespro");
		// Each of the 50 rpc replies must carry the active scenario while the thread keeps
		// rereading it.
		for (int i = 0; i < 50; i++)
			assertEquals("vespro", rpc().getJSONObject("scenario-attivo").getString("nome"));
	}

	@Test
	public void riproduzioneDopoIlRinomina() throws Exception {
		String nome = registra("OUT5");
		antifurto(true);
		scegli(nome.replace(".json", ""));
		prova.pubblica(to + "scenari/salva", "{\"nome\":\"notte\"}");
		prova.aspetta(from + "scenari/salva");
		// The leading newline keeps the appended line apart from the recorded one, whatever that
		// line ends with; choosing the renamed file must play it.
		Files.writeString(Paths.get(Prova.RES + DB + "notte---" + LocalDate.now() + ".json"),
				"\n" + Prova.riga(3, "OUT4"), StandardOpenOption.APPEND);
		scegli("notte");
		assertEquals("{cmd:1}", prova.aspetta(to + "gpio/OUT4"));
	}

	@Test
	public void rigaConTempoNonValido() throws Exception {
		antifurto(true);
		// The first line's time uses colons instead of the HH-mm-ss form; it is expected to be
		// skipped so that the OUT6 line four seconds ahead still plays.
		Prova.scrivi(DB + "mattino---2026-01-08.json", "{\"tempo\":\"12:00:00\",\"luce\":\"OUT2\",\"cmd\":1}\n" + Prova.riga(4, "OUT6"));
		scegli("mattino");
		assertEquals("{cmd:1}", prova.aspetta(to + "gpio/OUT6"));
	}

	@Test
	public void sceltaMentreAttendeUnaRiga() throws Exception {
		antifurto(true);
		Prova.scenario("colazione---2026-01-03.json", 7, "OUT2");
		scegli("colazione");
		Prova.scenario("merenda---2026-01-04.json", 4, "OUT6");
		scegli("merenda");
		assertEquals("{cmd:1}", prova.aspetta(to + "gpio/OUT6"));
		// The abandoned line was due seven seconds after its choice; waiting 4.5 seconds after
		// OUT6, which arrives about four seconds in, covers that moment with a margin.
		assertNull("la riga dello scenario lasciato", prova.aspetta(to + "gpio/OUT2", 4500));
	}

	@Test
	public void sceltaDopoLoSpegnimento() throws Exception {
		antifurto(true);
		Prova.scenario("alba---2026-01-05.json", 4, "OUT2");
		scegli("alba");
		prova.aspetta(to + "gpio/OUT2");
		// Choosing the playing scenario again must still get a reply; a later choice must then
		// play its line four seconds ahead.
		scegli("alba");
		// spento, il thread che riproduce gira a vuoto per un po'
		Thread.sleep(1500);
		Prova.scenario("tramonto---2026-01-06.json", 4, "OUT7");
		scegli("tramonto");
		assertEquals("{cmd:1}", prova.aspetta(to + "gpio/OUT7"));
	}

	@Test
	public void sensoreELuceAntifurto() throws Exception {
		prova.pubblica(to + "scenari/sensoreAntifurto", "{\"attiva-scenari\":\"IN5\"}");
		// A new trigger input is expected to be saved in zona.json and to make the program ask the
		// alarm light for its status.
		assertEquals("{request:status}", prova.aspetta(to + "gpio/OUT0"));
		assertEquals("IN5", Prova.leggi("CONF/zona.json").getString("attiva-scenari"));
		prova.pubblica(to + "scenari/luceAntifurto", "{\"attiva-scenari\":\"OUT2\"}");
		// An input name is not accepted as the light, so luce-antifurto stays OUT2; the
		// description reply is awaited before the file is read.
		prova.pubblica(to + "scenari/luceAntifurto", "{\"attiva-scenari\":\"IN2\"}");
		prova.pronto("to/all", "{request:description}", from + "scenari/description");
		assertEquals("OUT2", Prova.leggi("CONF/zona.json").getString("luce-antifurto"));
		// IN7 and OUT0 are restored for the tests that share the program.
		prova.pubblica(to + "scenari/sensoreAntifurto", "{\"attiva-scenari\":\"IN7\"}");
		prova.pubblica(to + "scenari/luceAntifurto", "{\"attiva-scenari\":\"OUT0\"}");
		prova.pronto("to/all", "{request:description}", from + "scenari/description");
		assertEquals("OUT0", Prova.leggi("CONF/zona.json").getString("luce-antifurto"));
	}
}
