package test;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

import scenari.Automa;

/**
 * This test writes to scenari.json, because setStato saves, so it runs on a fresh copy of res/ and
 * restores the starting state at the end.
 */
public class AutomaTest {
	/**
	 * Il test setStato ha successo
	 * @throws IOException
	 * @throws JSONException
	 */
	@Test
	public void test01() throws JSONException, IOException, InterruptedException {
		Prova.copiaRes();
		Automa automa = new Automa();
		
		JSONObject loff = new JSONObject().put("learn", "off");
		JSONObject lon = new JSONObject().put("learn", "on");
		JSONObject aoff = new JSONObject().put("antifurto", "off");
		JSONObject aon = new JSONObject().put("antifurto", "on");
		
		// The initial state is remembered so resetStato can restore it.
		int stato = automa.getStato();
		
		automa.setStato(loff.toString());
		automa.setStato(aoff.toString());
		
		// Learn | antifurto - 0/0/0
		Assert.assertEquals(0, automa.getStato());
		
		// Learn | antifurto - 1/0/0
		automa.setStato(lon.toString());
		Assert.assertEquals(1, automa.getStato());
		
//		 Learn | antifurto - 0/0/0
		automa.setStato(loff.toString());
		Assert.assertEquals(0, automa.getStato());
		
//		 Learn | antifurto - 0/1/0
		automa.setStato(aon.toString());
		Assert.assertEquals(2, automa.getStato());
		
//		 Learn | antifurto - 0/0/0
		automa.setStato(aoff.toString());
		Assert.assertEquals(0, automa.getStato());
		
		
		automa.setStato(loff.toString());
		Assert.assertEquals(0, automa.getStato());
		automa.setStato(aoff.toString());
		Assert.assertEquals(0, automa.getStato());
		
//		 Learn | antifurto - 1/0/0
		automa.setStato(lon.toString());
		Assert.assertEquals(1, automa.getStato());
		
		automa.setStato(lon.toString()); // check setStato -> istanza
		Assert.assertEquals(1, automa.getStato());
		
//		 Learn | antifurto - 0/0/0
		automa.setStato(aoff.toString());
		// Antifurto off leaves every state other than 0 toward 0, learn included.
		Assert.assertEquals(0, automa.getStato());
		
//		 Learn | antifurto - 0/1/0
		automa.setStato(aon.toString());
		Assert.assertEquals(2, automa.getStato());
		
//		 Learn | antifurto - 0/1/0
		automa.setStato(loff.toString());
		automa.setStato(aon.toString());
		Assert.assertEquals(2, automa.getStato());
		
//		 Learn | antifurto - 1/0/0
		automa.setStato(lon.toString());
		// In state 2, learn on moves to 1.
		Assert.assertEquals(1, automa.getStato());
		
//		 Learn | antifurto - 0/0/0
		automa.setStato(loff.toString());
		Assert.assertEquals(0, automa.getStato());
		
//		 Learn | antifurto - 0/1/0
		automa.setStato(aon.toString());
		Assert.assertEquals(2, automa.getStato());
		
		automa.setStato(null);
		Assert.assertEquals(2, automa.getStato());
		// This input lacks braces, so checkJSON rejects it and the state stays unchanged.
		automa.setStato("\"antifurto\":\"on\"");
		Assert.assertEquals(2, automa.getStato());
		automa.setStato("{\"dati\":\"on\"}");
		Assert.assertEquals(2, automa.getStato());
		automa.setStato("{\"antifurto\":true}");
		Assert.assertEquals(2, automa.getStato());
		
		resetStato(stato, automa, loff, aoff, lon, aon);
	}
	
	private void resetStato (int statoDesiderato, Automa automa, JSONObject loff, JSONObject aoff, JSONObject lon, JSONObject aon) throws JSONException, IOException {
		switch (statoDesiderato) {
			case 0:
				automa.setStato(loff.toString());
				automa.setStato(aoff.toString());
				break;
			case 1:
				resetStato(0, automa, loff, aoff, lon, aon);
				automa.setStato(lon.toString());
				break;
			case 2:
				resetStato(0, automa, loff, aoff, lon, aon);
				automa.setStato(aon.toString());
				break;
		}
	}
}
