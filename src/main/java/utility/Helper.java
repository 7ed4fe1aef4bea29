package utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.time.temporal.Temporal;

import org.json.JSONException;
import org.json.JSONObject;

import scenari.Scenari;

public class Helper {


	/**
	 * @param testo
	 * @param confronto
	 * @return se i due parametri sono uguali
	 */
	public static boolean compareText(String testo, String confronto) {
		return testo.compareToIgnoreCase(confronto) == 0;
	}

	/**
	 * @param object
	 * @return se la stringa è un oggetto JSON valido
	 */
	public static boolean checkJSON(String object) {
		// The brace check rejects arrays and scalars before the more costly parse.
		if (!object.startsWith("{") || !object.endsWith("}")) return false;

		try {
			new JSONObject(object);
		} catch (JSONException e) {
			return false;
		}

		return true;
	}

	/**
	 * @param path
	 * @return il contenuto del file
	 * @throws IOException
	 */
	public static String leggiFile (String path) throws IOException {
		StringBuffer stringBuffer = new StringBuffer();
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(path));
			String line;
			while ((line = reader.readLine()) != null) {
				stringBuffer.append(line).append("\n");
			}
		} catch (FileNotFoundException e) {

		} finally {
			if (reader != null) reader.close();
		}

		return stringBuffer.toString();
	}

	public static synchronized void scriviFile (String toWrite, String path) throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(path));

		// Each line is rewritten with the platform line separator, and a trailing newline is
		// always added.
		String[] stringhe = toWrite.split("\n");
		for (String string : stringhe) {
			writer.write(string);
			writer.newLine();
		}

		writer.close();
	}

	/**
	 * @param toWrite
	 * @param path
	 * @throws IOException
	 */
	public static synchronized void scriviFile (JSONObject toWrite, String path) throws IOException {
		Helper.scriviFile(convertiJSON(toWrite), path);
	}

	private static String convertiJSON (JSONObject toWrite) throws IOException {
		// The text is split on every comma, but a newline follows only the commas outside string
		// values, so the output stays valid JSON.
		String[] mappa = toWrite.toString().split(",");
		StringBuffer stringBuffer = new StringBuffer();
		
		int line = 1;
		// quotes not escaped by \ so far: an even count means the comma is outside a string
		int virgolette = 0;
		
		for (String read : mappa) {
			if (mappa.length != line)  {
				virgolette += read.replaceAll("\\\\.|[^\"]", "").length();
				stringBuffer.append(read).append(virgolette % 2 == 0 ? ",\n" : ",");
				line++;
			} else {
				stringBuffer.append(read);
			}
		}
		
		return stringBuffer.toString();
	}

	/**
	 * @param toAppend
	 * @param path del file su cui fare append
	 * @throws IOException
	 */
	public static void appendiFile (String toAppend, String path) throws IOException {
		String contenuto = leggiFile(path);
		
		StringBuffer stringBuffer = new StringBuffer();
		if (!contenuto.isBlank()) stringBuffer.append(contenuto).append("\n");
		stringBuffer.append(toAppend);
		
		scriviFile(stringBuffer.toString(), path);
	}
	
	public static void appendiFile (JSONObject toAppend, String path, boolean shouldHumanRead) throws IOException {
		appendiFile(shouldHumanRead ? convertiJSON(toAppend) : toAppend.toString(), path);
	}
	
	/**
	 * @param toAppend
	 * @param path del file su cui fare append
	 * @throws IOException
	 */
	public static void appendiFile (JSONObject toAppend, String path) throws IOException {
		appendiFile(toAppend, path, true);
	}

	/**
	 * @param start
	 * @param end
	 * @return i secondi di differenza fra @param end e @param start
	 */
	public static long timeDifference(Temporal start, Temporal end) {
		// The difference is truncated to whole seconds and is negative when end is before start.
		return Duration.between(start, end).toSeconds();
	}

	public static void print (String p) {
		if (Scenari.shouldPrint) System.out.println("[Scenari]  " + p);
	}

}
