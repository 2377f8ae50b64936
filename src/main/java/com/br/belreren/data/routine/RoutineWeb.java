/*
 * Requests the routine list from the server and maps each element's "Rotina" object to a Routine.
 * On any failure it logs and returns the items parsed so far, possibly an empty list but never
 * null.
 */
package com.br.belreren.data.routine;

import android.util.Log;

import com.br.belreren.Config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutineWeb {
	private static final String LIST_REQUEST = "/rotinas/retornaLista/";
	
	public static List<Routine> getList(){
		List<Routine> retorno = new ArrayList<Routine>();
		
		try{
			JSONArray arrayRotinas = new JSONArray(Config.sendGet(LIST_REQUEST));
			
			for(int i = 0; i < arrayRotinas.length(); i++)
				retorno.add(getItemFromJson(arrayRotinas.getJSONObject(i).getJSONObject("Rotina")));
		}catch(Exception e){
			Log.e("ERRO", "Routine GetList: " + e.getMessage());
		}
		return retorno;	
	}
	
	public static Routine getItemFromJson(JSONObject json) throws JSONException{
		Routine retorno = new Routine();
		
		// id, name and dias are required; a missing one throws a JSONException and ends the whole
		// list parse.
		retorno.setRoutineId(json.getLong("id"));
		retorno.setName(json.getString("name"));
		retorno.setDias(json.getLong("dias"));
		// A missing description leaves it at the Routine default instead of throwing.
		if(json.has("description")) retorno.setDescription(json.getString("description"));
		
		return retorno;
	}
}
