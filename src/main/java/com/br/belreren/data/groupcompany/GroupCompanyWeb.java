/*
 * Requests the group company list from the server and turns it into GroupCompany objects. Each
 * array element wraps its fields in a "GrupoEmpresa" object. Only the first company is returned.
 */
package com.br.belreren.data.groupcompany;

import android.util.Log;

import com.br.belreren.Config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupCompanyWeb {

	private static final String LIST_REQUEST = "/grupo_empresas/retornaLista/";

	public static GroupCompany getGroupCompany(){
		List<GroupCompany> groupCompanies = new ArrayList<GroupCompany>();
		try{
			JSONArray jsonArray = new JSONArray(Config.sendGet(LIST_REQUEST));
			for (int i = 0; i < jsonArray.length(); i++) {
				// Elements are parsed in order; if one fails, the loop stops and the companies
				// parsed before it remain in the list.
				groupCompanies.add(getItemFromJson(jsonArray.getJSONObject(i).getJSONObject("GrupoEmpresa")));
			}
		}catch (Exception e){
			Log.e("ERRO", "GroupCompany get: " + e.getMessage());
		}
		return groupCompanies.get(0);
	}

	public static GroupCompany getItemFromJson(JSONObject json) throws JSONException{
		GroupCompany groupCompanyItem = new GroupCompany();
		// Only the exact text "true" sets the flag, so "1" or "TRUE" give false.
		groupCompanyItem.setUsePlate(json.getString("car_use_plate").equals("true"));
		groupCompanyItem.setName(json.getString("name"));
		// getLong throws a JSONException when "id" is missing or not a number, and getString does
		// the same for a missing key.
		groupCompanyItem.setGroupCompanyId(json.getLong("id"));

		return groupCompanyItem;
	}
}
