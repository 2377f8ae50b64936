/*
 * Saves and reads strings in the private SharedPreferences file "downloaded", and a missing key
 * reads as "". Saving uses commit(), which writes to disk synchronously and blocks the calling
 * thread until the write finishes.
 */
package com.br.belreren.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class DownloadHandler {
    public static String appPreferences = "downloaded";

    public static void savePreferencesString(String key, String value, Context ctx){
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(appPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getPreferencesString(String key, Context ctx){
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(appPreferences, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }
}
