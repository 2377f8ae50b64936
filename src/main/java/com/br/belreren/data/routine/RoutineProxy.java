/*
 * Builds the routine list shown to the user from the local table, refreshing it from the web when
 * it is stale. An empty table triggers a fetch and save, even if the fetch comes back empty.
 * Otherwise, once isToUpdate reports the stored stamp as old enough, a non-empty fetch replaces
 * the table. Every call then puts a fuel routine, taken from a string resource, first in the list.
 */
package com.br.belreren.data.routine;

import android.content.Context;
import android.util.Log;

import com.br.belreren.Config;
import com.br.belreren.Util;
import com.br.belreren.main_app.R;

import java.util.List;

public class RoutineProxy {
	private final String LASTUPDATE = "routineslastupdate";
	private Context context;
	
	public RoutineProxy(Context context){
		setContext(context);
	}
	
	public List<Routine> getList(){
		RoutineSQLite sqlite = new RoutineSQLite();
		sqlite.setContext(getContext());
		List<Routine> lista = sqlite.getList();
		// The fetched list is saved and stamped even when empty, so an offline first run waits for
		// the interval before trying again.
		if(lista.size() == 0){
			lista = RoutineWeb.getList();
			saveAndUpdate(lista, sqlite);
		}
		
		else if(isToUpdate()){
			// An empty fetch (offline, or the server failed) keeps the stored routines.
			List<Routine> web = RoutineWeb.getList();
			if(web.size() != 0){
				lista = web;
				saveAndUpdate(lista, sqlite);
			}
		}
		
		// This routine exists only in the returned list: it has no id, repeats its name as its
		// description and has 15 days.
		Routine abastecimento = new Routine();
		abastecimento.setName(getContext().getString(R.string.abastecimento));
		abastecimento.setDescription(abastecimento.getName());
		abastecimento.setDias(15L);
		// It is added after saving, so it is never written to the table and is not duplicated
		// across calls.
		lista.add(0, abastecimento);
		return lista;
	}
	
	private void saveAndUpdate(List<Routine> lista, RoutineSQLite sqlite){
		sqlite.clear();
		for (Routine i : lista) {
			sqlite.save(i);
		}

		// The stamp is written after the inserts, whatever they return.
		Config.savePreferencesString(LASTUPDATE, Config.hojeString(0, false, true), getContext());
	}
	
	public void clear(){
		RoutineSQLite sqlite = new RoutineSQLite();
		sqlite.setContext(getContext());
		sqlite.clear();
	}

	private boolean isToUpdate() {
		boolean retorno = false;

		try{
			String lastupdate = Config.getPreferencesString(LASTUPDATE, getContext());
			if(!lastupdate.equals("")){
				// The threshold is Config.INTERVAL_TO_UPDATE_ROUTINES hours; an empty stamp
				// instead returns true at once.
				if(Util.howManyHoursFromToday(lastupdate) >= Config.INTERVAL_TO_UPDATE_ROUTINES){ //verificar de quanto em quanto tempo realmente atualizar a lista
					retorno = true;
				}
			}else{
				return true;
			}			
		}catch(Exception e){
			// An error leaves the result false, so the stored routines are used.
			Log.e("ERRO", "Erro ao verificar update Routines: " + e.getMessage());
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
