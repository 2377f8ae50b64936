/*
 * Fetches the points statement for one fidelity id as a JSON array. Any failure, in the request or
 * the parsing, is logged and yields null, so callers must check for null.
 */
package com.br.belreren.data.fidelitypoint;

import android.util.Log;

import com.br.belreren.Config;

import org.json.JSONArray;

public class FidelityPointsWeb {

    private static final String LIST_REQUEST = "/Fidelidades/getExtrato/";

    public static JSONArray getList(String fidelityId) {
        try {
            // The id is appended straight to the path, so "7" gives "/Fidelidades/getExtrato/7".
            String requestString = LIST_REQUEST + fidelityId;
            return new JSONArray(Config.sendGet(requestString));
        } catch (Exception e) {
            Log.e("ERRO", "FidelityPoints GetList: " + e.getMessage());
            return null;
        }
    }
}
