package test;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import scenari.Scenari;

/*
 * scenari.Scenari avviato senza scenario scelto e con due scenari: ne riproduce uno a caso, poi
 * passa all'altro e resta pronto per la scelta dell'utente.
 */
public class ScenarioCasualeTest {

	@Test
	public void sceltaDopoUnoScenarioACaso() throws Exception {
		Prova.copiaRes();
		String from = "from/" + Prova.albero, to = "to/" + Prova.albero;
		// Both scenarios drive OUT4, so the first check passes whichever one is picked at random.
		Prova.scenario("sera---2026-12-01.json", 4, "OUT4");
		Prova.scenario("notte---2026-12-02.json", 4, "OUT4");
		Prova prova = new Prova();
		Scenari.main(new String[0]);
		assertEquals("{cmd:1}", prova.aspetta(to + "gpio/OUT4"));
		prova.pubblica(from + "gpio/OUT0", "{\"status\":1}");
		assertEquals(2, prova.aspettaJSON(from + "scenari/description").getInt("stato"));
		// Added after startup, so the user's choice must find a scenario written while Scenari was
		// already running.
		Prova.scenario("giorno---2026-12-03.json", 4, "OUT6");
		prova.pubblica(to + "scenari", "{\"evento\":1,\"nome\":\"giorno\"}");
		prova.aspetta(from + "scenari/attiva");
		assertEquals("{cmd:1}", prova.aspetta(to + "gpio/OUT6"));
	}
}
