/*
 * Serves the group company from the local table and falls back to the web only when needed. The
 * company is fetched from the web when the table holds no usable row, or when the stored refresh
 * stamp is missing or 72 or more hours old. After each fetch the table is emptied, the new company
 * is stored and the stamp is rewritten, so the next call reads the local copy until the interval
 * passes again.
 */
package com.br.belreren.data.groupcompany;

import android.content.Context;
import android.util.Log;

import com.br.belreren.Config;
import com.br.belreren.Util;

public class GroupCompanyProxy {
	private final String LASTUPDATE = "groupCompanylastupdate";
	private Context context;
		
	public GroupCompanyProxy(Context context) {
		setContext(context);
	}
	
	public GroupCompany getCompany(){
		GroupCompanySQLite sqLiteHelper = new GroupCompanySQLite(getContext());
		GroupCompany company = sqLiteHelper.getCompany();
		// The local table gives an empty company (no id) rather than null when it holds no row.
		if(company == null || company.getGroupCompanyId() == null){
			company = GroupCompanyWeb.getGroupCompany();
			saveAndUpdate(company, sqLiteHelper);
		}
		
		else if(isToUpdate()){
			company = GroupCompanyWeb.getGroupCompany();
			saveAndUpdate(company, sqLiteHelper);
		}
		return company;
	}

	/**
	 * Clearing first keeps one row in the table. The stamp is written even if save returns false.
	 */
	private void saveAndUpdate(GroupCompany company, GroupCompanySQLite sqLiteHelper){
		sqLiteHelper.clear();
		sqLiteHelper.save(company);
		// LASTUPDATE holds the value that isToUpdate reads back to measure elapsed hours.
		Config.savePreferencesString(LASTUPDATE, Config.hojeString(0, false, true), getContext());
	}
	
	public void clear(){
		GroupCompanySQLite sqLite = new GroupCompanySQLite(getContext());
		sqLite.clear();
	}

	private boolean isToUpdate() {
		boolean retorno = false;

		try{
			String lastdate = Config.getPreferencesString(LASTUPDATE, getContext());
			// A missing stamp, stored as an empty string, forces a refresh at once.
			if(!lastdate.equals("")){
				// With the stamp 80 hours old this returns true; with it 10 hours old it returns
				// false.
				if(Util.howManyHoursFromToday(lastdate) >= 72){ //verificar de quanto em quanto tempo realmente atualizar a lista
					retorno = true;
				}
			}else{
				return true;
			}			
		}catch(Exception e){
			Log.e("ERRO", "Erro isToUpdate GroupCompany: " + e.getMessage());
		}
		
		return retorno;		
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
