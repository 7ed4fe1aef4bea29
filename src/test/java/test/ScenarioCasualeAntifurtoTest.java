package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import scenari.Scenari;

/*
 * scenari.Scenari avviato senza scenario scelto e con due scenari, l'antifurto acceso prima che
 * quello scelto a caso mandi la sua riga: dopo, lo scenario scelto dall'utente si riproduce.
 */
public class ScenarioCasualeAntifurtoTest {

	@Test
	public void sceltaDopoLaRiproduzioneConAntifurtoAcceso() throws Exception {
		Prova.copiaRes();
		String from = "from/" + Prova.albero, to = "to/" + Prova.albero;
		// Both scenarios drive OUT4, so the OUT4 check below holds whichever one is picked at
		// random.
		Prova.scenario("sera---2026-12-01.json", 8, "OUT4");
		Prova.scenario("notte---2026-12-02.json", 8, "OUT4");
		Prova prova = new Prova();
		Scenari.main(new String[0]);
		// The antifurto is switched on here, before the randomly chosen scenario sends its line.
		prova.pubblica(from + "gpio/IN7", "{\"event\":1}");
		prova.aspetta(to + "gpio/OUT0");
		prova.pubblica(from + "gpio/OUT0", "{\"event\":1}");
		assertTrue(prova.aspettaJSON(from + "scenari/antifurto").getBoolean("event"));
		assertEquals("{cmd:1}", prova.aspetta(to + "gpio/OUT4"));
		Prova.scenario("giorno---2026-12-03.json", 4, "OUT6");
		prova.pubblica(to + "scenari", "{\"evento\":1,\"nome\":\"giorno\"}");
		// Wait for the activation notice before checking OUT6.
		prova.aspetta(from + "scenari/attiva");
		assertEquals("{cmd:1}", prova.aspetta(to + "gpio/OUT6"));
	}
}
