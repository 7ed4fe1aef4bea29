/*
 * Reacts to MQTT messages for a scenario recorder and alarm controller, keeping the shared Automa
 * state and the Scenari configuration in step with GPIO lights and triggers. messageArrived routes
 * each topic to a handler: trigger presses drive handleEvent, which moves the Automa between
 * states 0, 1 and 2 and publishes the learn and antifurto flags. While learn is on, each OUT pin
 * event is appended to one scenario file, whose name scenarioNome holds for the whole session.
 * Configuration requests are answered by sendRequested. Naming requests rename the newest
 * unrenamed scenario file. When the connection drops, the program's entry point is rerun for up to
 * ten minutes.
 */
package utility;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scenari.Automa;
import scenari.Scenari;

public class SubscribeCallback implements MqttCallback {

  /**
   * Configuration holder used to build topics, read and set pin names, and publish messages.
   */
  private Scenari scenari;

  /**
   * Gives access to the scenario folder, the file-name helpers and the UserChangeSync used to
   * switch the active scenario.
   */
  private Esecutore esec;

  /**
   * State machine whose learn and antifurto flags and numeric state are read and changed by every
   * handler.
   */
  private Automa automa;

  public SubscribeCallback(Scenari scenari, Esecutore esec, Automa automa) {
    this.scenari = scenari;
    this.esec = esec;
    this.automa = automa;
  }

  @Override
  public void connectionLost(Throwable cause) {
    Helper.print("connessione persa\t" + cause);
    // 10 min e prova a riconnetterti
    Date before = new Date();
    // before minus now is zero or negative, so the loop condition compares its absolute value
    // against 600000 ms, which is ten minutes.
    long diff = before.getTime() - new Date().getTime();
    do {
      try {
        Helper.print("retrying...");
        // Reruns the program's entry point, passing "via" only when printing is currently on; a
        // normal return counts as reconnected and ends the callback.
        Scenari.main(Scenari.shouldPrint ? new String[] { "via" } : new String[0]);
        return;
      } catch (MqttException | JSONException | IOException e) {
        Helper.print("non sono riusciuto");
      }
      diff = before.getTime() - new Date().getTime();
    } while (Math.abs(diff) < 600000);
    if (Math.abs(diff) >= 600000) {
      Helper.print("Tentativo di riconnessione fallito");
      System.exit(1);
    }
  }

  @Override
  public void deliveryComplete(IMqttDeliveryToken token) {
    // quando ha postato il messaggio
    Helper.print("inviato");
  }

  @Override
  public void messageArrived(String topic, MqttMessage message) throws MqttException, JSONException, IOException {
    if (topic.equals("to/all")) {
      Helper.print("invio lo stato dell'automa");
      // A broadcast gets the short reply, which holds only the numeric state.
      sendRequested(Scenari.getMqttTree("from/", "scenari/description"), false);
      return;
    }
    if (topic.equals(Scenari.getMqttTree("rpc/", "scenari"))) {
      Helper.print("invio la mia configurazione");
      // A request on this device's rpc topic gets the full configuration and the list of
      // scenarios.
      sendRequested(Scenari.getMqttTree("from/", "scenari"), true);
      return;
    }
    // Both earlier topics are answered without reading the payload; from here on, a payload that
    // is not JSON throws JSONException out of the callback.
    JSONObject obj = new JSONObject(message.toString());
    if (topic.startsWith("from/")) {
      // The exact-match checks for the learn trigger and the alarm trigger run before the gpio/IN
      // prefix test, so a trigger on an IN pin is still handled.
      if (topic.equals(Scenari.getMqttTree("from/", "gpio/" + scenari.getLearnTrigger()))) {
        Helper.print("trigger per learn");
        if (!obj.has("event"))
          return;
        // Only event 1 counts as a press; any other value is ignored.
        if (obj.getInt("event") != 1)
          return;
        Helper.print("cambio lo stato di learn");
        handleEvent(scenari.getLearnTrigger());
        return;
      }
      if (topic.equals(Scenari.getMqttTree("from/", "gpio/" + scenari.getAttivaScenari()))) {
        Helper.print("trigger per antifurto");
        if (!obj.has("event"))
          return;
        if (obj.getInt("event") != 1)
          return;
        Helper.print("richiedo il cambio di stato dell'antifurto alla luce");
        toggleAntifurtoLight();
        return;
      }
      if (topic.startsWith(Scenari.getMqttTree("from/", "gpio/IN"))) {
        Helper.print("totalmente inutile per me!");
        return;
      }
      // This check precedes the gpio/OUT prefix test, so events from the alarm light are never
      // recorded as learn data.
      if (topic.equals(Scenari.getMqttTree("from/", "gpio/" + scenari.getLuceAntifurto()))) {
        if (obj.has("status")) {
          Helper.print("controllo lo stato antifurto");
          // A status reply, such as the one requested by changeSensor, sets the alarm flag
          // directly.
          setAntifurtoStatus(obj.getInt("status") == 1);
        } else if (obj.has("event")) {
          Helper.print("luce che indica il cambio di stato antifurto" + "\t" + "learn: " + automa.getLearn());
          // Each command sent by toggleAntifurtoLight adds one to the counter, and each event
          // echoed by the light takes one away. Example: one toggle gives 1, and the light's event
          // brings it to 0 and changes state. A second event would give -1, so the counter is
          // reset to 0 and the event is ignored.
          contatoreMessaggiBB--;
          if (contatoreMessaggiBB < 0) {
            contatoreMessaggiBB = 0;
            Helper.print("ricevuto un messaggio in piu");
            return;
          }
          Helper.print("posso cambiare lo stato antifurto");
          handleEvent(scenari.getAttivaScenari());
        }
        return;
      }
      if (topic.startsWith(Scenari.getMqttTree("from/", "gpio/OUT"))) {
        if (obj.has("event")) {
          Helper.print("se learn==true, salvo questo event!");
          Helper.print(automa.getLearn() + "\t" + obj.toString());
        }
        if (!automa.getLearn() || !obj.has("event"))
          return;
        // A learn session may be on with no file name yet; handleLearn(true) creates one before
        // the first record is appended.
        if (scenarioNome == null) {
          handleLearn(true);
        }
        int luceLearn = obj.getInt("event");
        // The light name follows the prefix from/<domain>/<subdomain>/gpio/.
        handleLearnData(topic.substring(Scenari.getMqttTree("from/", "gpio/").length()), luceLearn);
        return;
      }
      return;
    } else if (topic.equals(Scenari.getMqttTree("to/", "scenari"))) {
        Helper.print("Cambio quale scenario e' attivo, se antifurto attivo" + "\t" + automa.getAntifurto());
        if (!automa.getAntifurto())
          return;
        // if scenario != null ... -> controllare se nome esiste
        if (!obj.has("evento") || !obj.has("nome"))
          return;
        changeActiveScenario(obj);
        return;
      } else if (topic.equals(Scenari.getMqttTree("to/", "scenari/salva"))) {
        Helper.print("rinomino l'ultimo scenario salvato");
        if (!obj.has("nome"))
          return;
        renameLastScenario(obj);
        return;
      } else if (topic.equals(Scenari.getMqttTree("to", "scenari/sensoreAntifurto"))) {
        Helper.print("messaggio per cambiare il sensore che imposta l'antifurto");
        if (!obj.has("attiva-scenari"))
          return;
        changeSensor(obj.getString("attiva-scenari"));
        return;
      } else if (topic.equals(Scenari.getMqttTree("to", "scenari/luceAntifurto"))) {
        Helper.print("messaggio per cambiare la luce che indica lo stato dell'antifurto");
        if (!obj.has("attiva-scenari"))
          return;
        changeLight(obj.getString("attiva-scenari"));
        return;
      } else
      Helper.print("Impossibile");
  }

  private void changeSensor(String sensore) throws JSONException, IOException, MqttException {
    scenari.setAttivaScenari(sensore);
    Helper.print("sensore cambiato in " + scenari.getAttivaScenari());
    // After the change, the alarm light's status is requested; its reply arrives on the light's
    // topic with a status key.
    scenari.sendMqttMessage(
        Scenari.getMqttTree("to",
            "gpio/" + scenari.getLuceAntifurto()),
        "{request:status}");
  }

  private void changeLight(String nomeLuce) throws JSONException, IOException {
    scenari.setLuceAntifurto(nomeLuce);
    Helper.print("luce cambiata in " + scenari.getLuceAntifurto());
  }

  /**
   * Number of light commands still awaiting their echo; kept at zero or above by messageArrived.
   */
  private int contatoreMessaggiBB = 0;

  private void toggleAntifurtoLight() throws JSONException, IOException, MqttException {
    String luce = scenari.getLuceAntifurto();
    if (luce == null)
      return;
    String topic = Scenari.getMqttTree("to/",
        "gpio/" + luce);
    // Asks the light for the opposite of the current alarm flag: 0 when the alarm is on, 1 when it
    // is off.
    String msg = "{cmd:" + (automa.getAntifurto() ? 0 : 1) + "}";
    contatoreMessaggiBB++;
    scenari.sendMqttMessage(topic, msg);
  }

  private void handleEvent(String nome) throws JSONException, MqttException, IOException {
    int oldState = automa.getStato();
    // The source is "learn" when nome is the learn-trigger value from scenari, otherwise
    // "antifurto".
    String source = nome == scenari.getLearnTrigger() ? "learn" : "antifurto";
    String command = automa.findPossibleCommand(source);
    // With no command available from the current state, nothing changes and nothing is published.
    if (command == null) {
      return;
    }
    Helper.print("handling event: " + source + "\t" + command);
    // The state is set through a one-key JSON such as {"learn":"on"}.
    automa.setStato(new JSONObject().put(source, command).toString());
    int newState = automa.getStato();
    Helper.print("nuovo stato" + "\t" + automa.getStato());
    // se newState == learn -> handleLearn()
    if (Helper.compareText(source, "learn")) {
      handleLearn(Helper.compareText(command, "on"));
    }
    // se con conciso newState e' l'antifurto -> controllo luci!
    if (newState == oldState) {
      return;
    }
    // Each transition publishes the flag of whichever side changed. A move between 1 and 2
    // publishes both flags, and any state outside 0 to 2 publishes nothing.
    switch (newState) {
      case 0:
        // se nuovo stato e' learn==off
        // e' necessario spegnere (o accendere?) le lucette learn
        switch (oldState) {
          case 1:
            sendEventResponse(Scenari.getMqttTree("from/", "scenari/learn"), true);
            break;
          case 2:
            sendEventResponse(Scenari.getMqttTree("from/", "scenari/antifurto"), false);
            break;
        }
        break;
      case 1:
        // learn: on
        // solita lucetta
        switch (oldState) {
          case 0:
            sendEventResponse(Scenari.getMqttTree("from/", "scenari/learn"), true);
            break;
          case 2:
            sendEventResponse(Scenari.getMqttTree("from/", "scenari/learn"), true);
            sendEventResponse(Scenari.getMqttTree("from/", "scenari/antifurto"), false);
            break;
        }
        break;
      case 2:
        // prima era su learn
        // spegni lucetta learn
        // accendi lucetta antifurto
        switch (oldState) {
          case 0:
            sendEventResponse(Scenari.getMqttTree("from/", "scenari/antifurto"), false);
            break;
          case 1:
            sendEventResponse(Scenari.getMqttTree("from/", "scenari/learn"), true);
            sendEventResponse(Scenari.getMqttTree("from/", "scenari/antifurto"), false);
            break;
        }
        break;
      default:
        return;
    }
  }

  private void sendEventResponse(String topic, boolean shouldBeOn) throws JSONException, MqttException, IOException {
    // boh, e' un mondo complicato! va sincronizzato!
    JSONObject eventJson = new JSONObject();
    // The published value is read from automa, not taken from the argument: true sends getLearn,
    // false sends getAntifurto.
    eventJson.put("event", shouldBeOn ? automa.getLearn() : automa.getAntifurto());
    scenari.sendMqttMessage(topic, eventJson.toString());
  }

  /**
   * Name of the file that records the current learn session; null whenever learn is off.
   */
  private String scenarioNome = null;

  private void handleLearn(boolean stato) throws JSONException, IOException, MqttException {
    Helper.print("handleLearn " + stato + " ; " + automa.getLearn());
    Boolean cambiato = automa.setStato(new JSONObject().put("learn", stato ? "on" : "off").toString());
    // A null result, or true, skips this branch. False means the state did not change, so the
    // alarm light is told the learn value directly: cmd 1 for on, 0 for off.
    if (cambiato != null && !cambiato) {
      // non e' cambiato -> devo cambiare la lampadina
      String luce = scenari.getLuceAntifurto();
      if (luce == null)
        return;
      String topic = Scenari.getMqttTree("to/",
          "gpio/" + luce);
      String msg = "{cmd:" + (stato ? 1 : 0) + "}";
      scenari.sendMqttMessage(topic, msg);
    }
    Helper.print("learn?" + "\t" + automa.getLearn());
    if (automa.getLearn()) {
      // The name is made only once per session, so later calls keep appending to the same file.
      // The time uses hyphens and six fraction digits, for example
      // scenario-yyyy-MM-ddTHH-mm-ss.SSSSSS.json.
      if (scenarioNome == null) {
        // inizio salvataggio di dati
        scenarioNome = "scenario-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss.SSSSSS")) + ".json";
      }
    } else {
      // se sono stato spento
      scenarioNome = null;
      return;
    }
  }

  private void handleLearnData(String nome, int cmd) throws MqttException, IOException, JSONException {
    JSONObject obj = new JSONObject();
    obj.put("tempo", LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss")));
    obj.put("luce", nome);
    obj.put("cmd", cmd);
    // Each event becomes one record with the time as HH-mm-ss, the light name and the command,
    // written into the DB folder under scenarioNome.
    Helper.appendiFile(obj,
        esec.DB_FOLDER + scenarioNome, false);
  }

  // richiedi di cambiare scenario di default
  private void changeActiveScenario(JSONObject obj) throws IOException, JSONException, MqttException {
    // UserChangeSync returns null when no file matches the name. It returns the chosen name
    // otherwise, and picking the already active scenario switches it to none.
    String scenarioAttivo = esec.getUCS().requestToChange(obj);
    Helper.print(scenarioAttivo);
    // all'esterno
    JSONObject attiva = new JSONObject();
    // Putting a null value in org.json removes the key, so a failed change publishes an object
    // without nome.
    attiva.put("nome", scenarioAttivo);
    scenari.sendMqttMessage(Scenari.getMqttTree("from/", "/scenari/attiva"), attiva.toString());
  }

  // FIXME da sistemare
  private void sendRequested(String topic, boolean rpc/* fatta dalla comanda */) throws MqttException, JSONException,
      IOException {
    // topic: FROM -> ottio lo stato, senza gli scenari disponibili
    // topic: FROM/rpc -> ottii anche gli scenari disponibili
    // configurazione -> ottieni i pin che attivano ("on/off")
    JSONObject json = new JSONObject();
    json.put("stato", automa.getStato());
    // Only the full reply adds flags, pin names, the scenarios on disk and the active scenario.
    if (rpc) {
      json.put("learn", automa.getLearn());
      boolean antifurto = automa.getAntifurto();
      json.put("antifurto", antifurto);
      json.put("learn-trigger", scenari.getLearnTrigger());
      json.put("attiva-scenari", scenari.getAttivaScenari());
      json.put("luce-antifurto", scenari.getLuceAntifurto());
      // a-routine
      ArrayList<File> files = esec.getAllScenariAvailable();
      JSONArray routines = new JSONArray();
      String nomeAll;
      JSONObject scenario;
      for (File f : files) {
        scenario = new JSONObject();
        nomeAll = esec.getScenarioNome(f);
        Helper.print(nomeAll);
        // Renamed files lose their date suffix. Others keep 28 characters: "scenario-" (9) plus
        // yyyy-MM-ddTHH-mm-ss (19) gives 28, which drops the fraction and ".json".
        scenario.put("nome", esec.isFileRenamed(nomeAll) ? esec.removeData(nomeAll) : nomeAll.substring(0, 28));
        scenario.put("data", esec.getScenarioData(f));
        routines.put(scenario);
      }
      json.put("scenari-disponibili", routines);

      // quello attivo
      String nome;
      // The active scenario is reported only while the alarm is on and its name is neither null
      // nor "none".
      if (antifurto && (nome = esec.getScenarioAttivo()) != null && !nome.equals("none")) {
        scenario = new JSONObject();
        scenario.put("nome", esec.isFileRenamed(nome) ? esec.removeData(nome) : nome.substring(0, 28));
        scenario.put("data", esec.getDataScenarioAttivo());
        json.put("scenario-attivo", scenario);
      }

    }
    scenari.sendMqttMessage(topic, json.toString());
  }

  // rinomina l'ultimo salvato
  private void renameLastScenario(JSONObject obj) throws IOException, MqttException, JSONException {
    // nome personalizzato
    String extern = obj.getString("nome");
    // ".json" is appended only when missing: "cucina" becomes "cucina.json", while "cucina.json"
    // is kept as is.
    String finale = extern + (extern.endsWith(".json") ? "" : ".json");

    // prendo l'ultima
    ArrayList<File> disponibili = esec.getAllScenariAvailable();
    // senza scenari registrati non c'e' niente da rinominare
    if (disponibili.isEmpty())
      return;
    File scenario = disponibili.get(0);
    String nomeScenario = scenario.toString();

    for (File f : disponibili) {
      String cf = f.toString();
      // Renamed files are never chosen over unrenamed ones. Among unrenamed files the greatest
      // name, ignoring case, wins, and since names embed their timestamp, that is the newest
      // recording.
      if (!esec.isFileRenamed(f) && (esec.isFileRenamed(scenario) || cf.compareToIgnoreCase(nomeScenario) > 0)) {
        // le rinominate non vengono mai toccate!!
        scenario = f;
        nomeScenario = cf;
      }
    }

    // ottengo il nome del file a caso per controllare il che sia giusto
    String nomeEffettivo = esec.getScenarioNome(scenario);

    // Every path component except the file name is rejoined with '/', giving the folder of the
    // target.
    String componenti[] = scenario.toString().split("/");
    // creo il percorso con nome dove voglio trasferirlo
    StringBuilder daImpostare = new StringBuilder(); // posso fare in locale?
    for (int i = 0; i < componenti.length - 1; i++) {
      daImpostare.append(componenti[i]);
      daImpostare.append('/');
    }
    LocalDateTime data = LocalDateTime.now();
    // Month and day are zero-padded, so March 5 gives -03-05; the target name becomes
    // <nome>---<yyyy-MM-dd>.json.
    String giornoCorrente = data.getYear() + "-"
        + (data.getMonthValue() >= 10 ? data.getMonthValue() : ("0" + data.getMonthValue())) + "-"
        + (data.getDayOfMonth() >= 10 ? data.getDayOfMonth() : ("0" + data.getDayOfMonth()));
    daImpostare.append(esec.removeExtension(finale))
        .append("---")
        .append(giornoCorrente)
        .append(".json");
    File destinazione = new File(daImpostare.toString());
    // The rename is attempted only when both paths share a canonical parent folder. If they do
    // not, or renameTo fails, the reply reports the old name.
    boolean rinominato = stessaCartella(destinazione, scenario) && scenario.renameTo(destinazione);
    // comunica che lo scenario e' stato cambiato in questo e che e' salvato
    JSONObject output = new JSONObject();
    // aggiungi anche il nome in realta' tondo
    output.put("nome", esec.removeData(esec.removeExtension(rinominato ? finale: nomeEffettivo)));
    output.put("data", giornoCorrente);
    scenari.sendMqttMessage(Scenari.getMqttTree("from/", "scenari/salva"), output.toString());
  }

  /**
   * Compares canonical parent folders; a path with no parent gives false.
   */
  private static boolean stessaCartella(File a, File b) throws IOException {
    File cartellaA = a.getCanonicalFile().getParentFile();
    File cartellaB = b.getCanonicalFile().getParentFile();
    return cartellaA != null && cartellaA.equals(cartellaB);
  }

  /**
   * Updates the alarm flag, then publishes the short state so listeners see the new value.
   */
  private void setAntifurtoStatus(boolean isOn) throws MqttException, JSONException, IOException {
    // cambio quello di automa
    automa.setAntifurtoStatus(isOn);
    // richiedi e imposta lo stato
    sendRequested(Scenari.getMqttTree("from/", "scenari/description"), false);
    // TODO -> aggiorna anche il front-end
  }

}
