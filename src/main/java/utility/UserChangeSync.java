package utility;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * gestisce il vari cursori
 */
public class UserChangeSync {

    public UserChangeSync(Esecutore esec) {
        this.esec = esec;
    }

    // soglia per avviare i threads
    private boolean userWantsToChange = false;

    private Esecutore esec;

    public synchronized boolean getUserWantsToChange() {
        return userWantsToChange;
    }

    /**
     * This is synchronized with notifyAll, so threads waiting on this object wake on every exit
     * path, whether or not a change was made.
     */
    public synchronized String requestToChange(JSONObject obj) throws IOException, JSONException {
        userWantsToChange = true;
        esec.setLoopCondition(true);
        esec.updateAvailableScenari();
        // topic: 2) ottieni lo scenario
        String nome = obj.getString("nome");
        Helper.print(nome);
        // controlla che sia !=null; se si e' refreshato ed esiste ancora, non sara'
        // null
        File scenario = esec.getScenarioFile(nome);
        // An unknown name clears the flag and returns null, leaving the active scenario unchanged.
        if (scenario == null) {
          userWantsToChange = false;
          notifyAll();
          return null;
        }
        Helper.print(scenario.toString());
        // se quello attivo != di quello scelto, viceversa
        String prec = esec.getScenarioAttivo();
        String scelto = esec.getScenarioNome(scenario);
        // Choosing the scenario that is already active turns it off: the loop stops and "none"
        // becomes the active scenario.
        if (prec != null && prec.equals(scelto)) {
          esec.setLoopCondition(false);
          esec.setScenarioAttivo(new File(esec.DB_FOLDER + "none"));
        } else
          esec.setScenarioAttivo(scenario);
        // il thread che riproduce puo' dormire fino a una riga dello scenario precedente
        esec.interrupt();
        // 3) spargi messaggio a schermo (anche nuovo nome)
        userWantsToChange = false;
        notifyAll();
        return scelto;
      }
    
}
