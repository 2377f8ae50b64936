package com.br.belreren.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.br.belreren.CRMApp;

import java.util.HashMap;

/**
 * 
 * Classe que fornece por meio de métodos estáticos uma forma de acessar e gravar valores no arquivo
 * de preferências do app.
 * 
 *
 */
public class PreferenceUtil {
	private static String PREFERENCES_FILE_NAME = "appPreferences";
	/**
	 * Method that returns the shared preferences file of the app.
	 */
	private static SharedPreferences getDefaultAppPreferences() {
	
		// This always uses the application context from CRMApp, so the context arguments of
		// savePreferences and clear are not used.
		Context context = CRMApp.getContext();
		
		return context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Save a list of preferences into the file.
	 */
	public static void savePreferences(HashMap<String, String> preferences, Context context) {
		
		SharedPreferences preference = getDefaultAppPreferences();
		SharedPreferences.Editor editor = preference.edit();
		
		for (Object key : preferences.keySet()) {
			editor.putString(key.toString(), preferences.get(key));
		}
		
		// apply() updates memory at once and writes to disk asynchronously. All entries go in one
		// edit.
		editor.apply();
	}
	
	/**
	 * Save a single value into the file.
	 */
	public static void saveString(String key, String value) {
		
		SharedPreferences preferences = getDefaultAppPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString(key, value);
		
		editor.apply();
		
	}

	public static void saveBoolean(String key, Boolean value) {

		SharedPreferences preferences = getDefaultAppPreferences();
		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean(key, value);

		editor.apply();

	}
	
	/**
	 * Get the string value stored into the file for the specified key.
	 */
	public static String getString(String key) {
		
		SharedPreferences preferences = getDefaultAppPreferences();
		// A missing key reads as "", which callers treat as no value.
		return preferences.getString(key, "");
	}

	/**
	 * Get the boolean value stored into the file for the specified key.
	 */
	public static boolean getBoolean(String key) {

		SharedPreferences preferences = getDefaultAppPreferences();
		// A missing key reads as false.
		return preferences.getBoolean(key, false);
	}

	/**
	 * Get the long value stored into the file for the specified key.
	 */
	public static long getLong(String key) {
		SharedPreferences preferences = getDefaultAppPreferences();
		// A missing key reads as 0. A stored value must be decimal text, and an empty one throws
		// NumberFormatException.
		return Long.parseLong(preferences.getString(key, "0"));
	}

	public static void clear(Context context){
		SharedPreferences sharedPreferences = getDefaultAppPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Removes every key, including the push token and its sent flag.
		editor.clear();
		editor.apply();
	}

	public static void clearGeoPushes(){
		SharedPreferences sharedPreferences = getDefaultAppPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Blanks the geo-push entries rather than removing them, so getString returns "" for them.
		editor.putString(GlobalConstants.GEOPUSH_PREFSTRING, "");
		editor.putString(GlobalConstants.GEOPUSH_LASTUPDATE, "");
		editor.apply();
	}

}
