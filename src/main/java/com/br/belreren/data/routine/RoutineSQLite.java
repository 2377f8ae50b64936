/*
 * Reads and writes routines in the local "server_routines" table through MyAppDbHelper. There is
 * no constructor that takes a Context, so setContext must be called before any other method. The
 * proxy uses clear followed by one save per routine to replace the table, and getList to read it
 * back. Each method opens its own database and closes it before returning.
 */
package com.br.belreren.data.routine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.br.belreren.MyAppDbHelper;

import java.util.ArrayList;
import java.util.List;

public class RoutineSQLite {
	
	private Context context;
	
	public boolean save(Routine routine){
		MyAppDbHelper helper = null;
		SQLiteDatabase db = null;
		boolean retorno = false;
		try{
			helper = new MyAppDbHelper(getContext());
			db = helper.getWritableDatabase();
			// insert returns -1 on failure, which makes the result false; the "NULL" argument is
			// only used when the values are empty.
			retorno = (db.insert("server_routines", "NULL", populateContentValues(routine)) > 0);
		}catch(Exception e){
			Log.e("ERRO", "Erro saveRoutines: " + e.getMessage());
		}finally{
			if(db != null)db.close();
		}
		
		return retorno;
	}
	
	public boolean clear(){
		MyAppDbHelper dbhelper = new MyAppDbHelper(getContext());
		SQLiteDatabase myDB = dbhelper.getReadableDatabase();
		// A null where clause removes every row; the result is false when nothing was there.
		boolean cleared = myDB.delete("server_routines", null, null) > 0;
		myDB.close();
		return cleared;
	}
	
	private ContentValues populateContentValues(Routine routine){
		ContentValues newRegister = new ContentValues();
		// Null fields are left out, so a routine without a description gets the column default.
		if(routine.getRoutineId() != null) 		newRegister.put("routine_id", 	routine.getRoutineId());
		if(routine.getName() != null) 			newRegister.put("name", 		routine.getName());
		if(routine.getDias() != null) 			newRegister.put("dias", 		routine.getDias());
		if(routine.getDescription() != null)	newRegister.put("description", 	routine.getDescription());
		
		return newRegister;
	}
	
	/**
	 * "_id" is selected, but populateFromCursor does not read it.
	 */
	private String[] getProjection(){
		String[] retorno = {
			"_id",
			"routine_id",
			"name", 
			"dias",
			"description"
		};
		return retorno;	
	}
	
	public List<Routine> getList(){
		Routine item = null;
		List<Routine> retorno = new ArrayList<Routine>();
		MyAppDbHelper myAppDbHelper = null;
		SQLiteDatabase database = null;
		try{
			myAppDbHelper = new MyAppDbHelper(getContext());
			database = myAppDbHelper.getReadableDatabase();
			// Sorting by routine_id gives a stable order between calls.
			Cursor cursor = database.query("server_routines",getProjection(),null,null,null,null,"routine_id");
			cursor.moveToFirst();
			if(cursor != null && cursor.getCount() > 0){
				do{
					// A new object for each row keeps the entries in the list separate.
					item = new Routine();
					populateFromCursor(cursor,item);
					retorno.add(item);
				}while(cursor.moveToNext());
			}
			cursor.close();
			
		} catch (Exception e) {
			// On error the routines read so far are returned, and an empty table gives an empty
			// list rather than null.
			Log.e("Erro:","Erro getListSQLITE:" + e.getMessage());
		}finally{
			if (database != null) database.close();
		}
		return retorno;
	}
	
	private void populateFromCursor(Cursor cursor, Routine routine){
		routine.setRoutineId(cursor.getLong(cursor.getColumnIndex("routine_id")));
		routine.setName(cursor.isNull(cursor.getColumnIndex("name")) ? "" : (cursor.getString(cursor.getColumnIndex("name"))));
		// Null text columns become empty strings and a null day count becomes 0, so callers never
		// get nulls for these fields.
		routine.setDias(cursor.isNull(cursor.getColumnIndex("dias")) ? 0 : (cursor.getLong(cursor.getColumnIndex("dias"))));
		routine.setDescription(cursor.isNull(cursor.getColumnIndex("description")) ? "" : (cursor.getString(cursor.getColumnIndex("description"))));
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
