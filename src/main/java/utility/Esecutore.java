package utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

import scenari.Automa;
import scenari.Scenari;

/**
 * This thread replays scenario files, where each non-blank line is a JSON object with "tempo"
 * ("HH-MM-SS"), "luce" and "cmd", by publishing each command at its time.
 */
public class Esecutore extends Thread{
	private final Automa automa;
	private final Scenari scenari;

	final String DB_FOLDER = "../res/db-scenari/";

	private File scenarioAttivo = null;

	private final ArrayList<File> filesRead = new ArrayList<>();
	private boolean isDonePublishing = false;

	private int retryNum = 0;
	private int filesNum = 0;

	private ArrayList<File> allScenariFiles;

	private UserChangeSync ucs;

	private volatile boolean shouldFindNewScenario  = true;

	private final String ESEC_CONF = Scenari.CONF_FOLDER + "esecutore.json";

	/**
	 * @param automa
	 * @param scenari
	 * @throws IOException
	 * @throws JSONException
	 */
	public Esecutore (Automa automa, Scenari scenari) throws IOException, JSONException {
		this.automa = automa;
		this.scenari = scenari;

		ucs = new UserChangeSync(this);
		setup();
	}

	public UserChangeSync getUCS () {
		return ucs;
	}

	private void setup () throws IOException, JSONException {
		JSONObject esecConf = new JSONObject(Helper.leggiFile(ESEC_CONF));
		scenarioAttivo = getScenarioFile(esecConf.getString("scenario-attivo"));
	}
		@Override
	public void run() {
		LocalTime timeScenario;
		String data;

		while (true) try {
			while (true) {
				if (shouldFindNewScenario) {
					LocalTime oraLocal = LocalTime.now();
					boolean unreadStatus = automa.unreadStatus;
					// The thread plays when no unseen status change is pending, unless antifurto
					// is off, and is idle in antifurto after a completed replay; reading
					// getAntifurto clears unreadStatus.
					if ((!unreadStatus || !automa.getAntifurto())  &&  (unreadStatus || !automa.getAntifurto() || !isDonePublishing)) {

						FileReader lettore;
						if (!ucs.getUserWantsToChange()) {
							if (scenarioAttivo == null) {
								lettore = randomFileScenari();
							} else {
								lettore = new FileReader(scenarioAttivo);
							}
						} else {
							try {
								// the wait is on ucs, whose requestToChange calls notifyAll
								synchronized (ucs) {
									while (ucs.getUserWantsToChange()) ucs.wait();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							lettore = new FileReader(scenarioAttivo);
						}

						if (lettore != null) {
							BufferedReader buffer = new BufferedReader(lettore);
							String line = buffer.readLine();

							while (line != null && line.isBlank()) {
								line = buffer.readLine();
							}

							timeScenario = LocalTime.now();
							boolean shouldWaitAndPost = false;
							while (line != null  &&  (!isDonePublishing || oraLocal.isBefore(timeScenario) )  &&  !ucs.getUserWantsToChange()) {
								oraLocal = LocalTime.now();
								JSONObject scenario = new JSONObject(line);
								
								data = scenario.getString("tempo");
								String[] componenti = data.split("-");
								if (componenti.length != 3) {
									// A malformed "tempo" is skipped, with the blank lines after it.
									do line = buffer.readLine(); while (line != null && line.isBlank());
									continue;
								}
								timeScenario = LocalTime.of(Integer.parseInt(componenti[0]), Integer.parseInt(componenti[1]), Integer.parseInt(componenti[2]));
								
								LocalTime time = LocalTime.now();
								
								try {
									// For a time already past today, the difference is negative
									// and the line is skipped without publishing.
									long timer = Helper.timeDifference(time,  timeScenario) * 1000;

									if (timer > 0) {
										// Delays of up to one second are sent at once instead of
										// sleeping.
										if (timer > 1000) {
											if (Scenari.shouldPrint) Helper.print("will sleep for " + timer / 1000);
											sleep(timer);
										}

										shouldWaitAndPost = true;
										String luce = scenario.getString("luce");

										int cmd = scenario.getInt("cmd");
										scenari.sendMqttMessage(Scenari.getMqttTree("to/", "gpio/" + luce), "{cmd:" + cmd +"}");
									}
								} catch (InterruptedException e) {
									// The user chose another scenario: the pass ends here and does
									// not count as published, so the new choice is read next.
									shouldWaitAndPost = false;
									break;
								} catch (MqttException e) {
									e.printStackTrace();
								}
								
								line = buffer.readLine();

								if (line != null) {
									while (line != null && line.isBlank()) {
										line = buffer.readLine();
									}
								}
							}

							buffer.close();
							lettore.close();

							retryNum++;

							// A new random file is chosen next only if this pass published
							// something and not every file has been tried yet.
							isDonePublishing = shouldWaitAndPost && retryNum < filesNum;
							scenarioAttivo = isDonePublishing ? null : scenarioAttivo;

						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			// The scenario file was renamed or removed: the thread goes on until another one is
			// chosen.
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			return;
		}
	}
	
	synchronized void updateAvailableScenari() throws IOException {
		File file = new File(DB_FOLDER);
		// listFiles returns null if DB_FOLDER is missing, which would make this throw.
		ArrayList<File> files = new ArrayList<>(Arrays.asList(file.listFiles()));
		ArrayList<File> appoggioScenariFiles = new ArrayList<>();
		
		for (File nome : files) {
			if (nome.toString().endsWith(".json")) appoggioScenariFiles.add(nome);
		}
		
		allScenariFiles = appoggioScenariFiles;
	}

	/**
	 * @return un filereader se riuscito, insomma il file da leggere,  null se qualcosa è andato storto o non ci siano file
	 * @throws IOException
	 * @throws JSONException
	 */
	private synchronized FileReader randomFileScenari() throws IOException, JSONException {
		File aux;
		updateAvailableScenari();

		// This also updates filesNum, which bounds the retries in run().
		int n  =  filesNum = allScenariFiles.size();
		if (n == 0) return null;
		if (n == 1) {
			aux = allScenariFiles.get(0);
			setScenarioAttivo(aux);
			return new FileReader(aux);
		}

		File scelto;
		int numero = -1;

		do {
			// Random picks skip files already played; after n+1 attempts it gives up and returns
			// null even if an unread file exists.
			scelto = allScenariFiles.get((int) (Math.random() * n));
			numero++;
			if (numero > n) return null;
		}
		while (scelto == null || filesRead.contains(scelto));

		setScenarioAttivo(scelto);
		return new FileReader(scelto);
	}


	synchronized void setScenarioAttivo(File file) throws IOException, JSONException {
		JSONObject newJson = new JSONObject();
		newJson.put("scenario-attivo", getScenarioNome(file));
		// The active scenario is persisted so setup() can resume it after a restart.
		Helper.scriviFile(newJson.toString(), ESEC_CONF);

		scenarioAttivo = file;
		isDonePublishing = false;
		filesRead.add(file);
	}

	/**
	 * @return il nome dello scenario in esecuzione, null se nessuno
	 */
	public String getScenarioAttivo() {
		return (!isDonePublishing && scenarioAttivo != null) ? getScenarioNome(scenarioAttivo) : null;
	}

	public String getDataScenarioAttivo () {
		return getScenarioData(getScenarioAttivo());
	}

	/**
	 * @param nome
	 * @return se il nome del file non è quello canonico
	 */
	public boolean isFileRenamed(String nome) {
		// Canonical names look like scenario-2020-01-31T12-30-45.123456, with or without .json;
		// the unescaped dot matches any character.
		return !nome.matches("scenario-\\d{4}(-\\d{2}){2}T\\d{2}(-\\d{2}){2}.\\d{6}.json") && !nome.matches("scenario-\\d{4}(-\\d{2}){2}T\\d{2}(-\\d{2}){2}.\\d{6}");
	}

	/**
	 * @param file
	 * @return se il nome del file non è quello canonico
	 */
	public boolean isFileRenamed(File file) {
		return isFileRenamed(file.getName());
	}

	/**
	 * @param nome
	 * @return la data del file di uno scenario, in formato yyyy-mm-dd
	 */
	public String getScenarioData(String nome) {
		if (nome == null) return null;

		if (nome.endsWith(".json")) nome = removeExtension(nome);

		if (isFileRenamed(nome)) return nome.split("---")[1];
		// Characters 9–18 are the date, right after the 9-character "scenario-" prefix.
		return nome.substring(9, 19);
	}

	/**
	 * @param nome
	 * @return il nome del file senza l'estensione .json se presente... anche se non dovrebbe
	 */
	public String removeExtension (String nome) {
		return nome.endsWith(".json") ? nome.substring(0, nome.length() - 5) : nome;
	}

	/**
	 * @param file
	 * @return il nome del file, path esclusa
	 */
	public String getScenarioNome(File file) {
		if (file ==  null) return "";
		// Splitting on "/" assumes Unix path separators.
		String[] stringhe = file.toString().split("/");
		return removeExtension(stringhe[stringhe.length - 1]);
	}

	/**
	 * @param nomeScenario
	 * @return il parametro senza la data
	 */
	public String removeData (String nomeScenario) {
		String[] comp = nomeScenario.split("---");
		return comp.length > 0 ? comp[0] : nomeScenario;
	}

	/**
	 * @param file
	 * @return la data del file di uno scenario, in formato yyyy-mm-dd
	 */
	public String getScenarioData(File file) {
		return getScenarioData(getScenarioNome(file));
	}

	public ArrayList<File> getAllScenariAvailable() throws IOException {
		updateAvailableScenari();
		return allScenariFiles;
	}

	void setLoopCondition(boolean shouldThreadRun) {
		this.shouldFindNewScenario = shouldThreadRun;
	}

	/**
	 * @param nomeScenario
	 * @return il file nel DB_FOLDER il cui nome contiene nomeScenario, null se nessuno
	 * @throws IOException
	 */
	File getScenarioFile(String nomeScenario) throws IOException {
		File toReturn = null;

		if (allScenariFiles ==  null) updateAvailableScenari();
		for (File alcunFile : allScenariFiles) {
			// This is a substring match, so the first file found wins when one name contains
			// another.
			if (alcunFile.toString().contains(nomeScenario)) {
				toReturn = alcunFile;
				break;
			}
		}
		return toReturn;
	}
}
