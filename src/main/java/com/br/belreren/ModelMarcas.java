/*
 * Keeps local SQLite copies of brand lists downloaded from the server and reads them back as lists
 * of strings. hasMarcas first runs a dealer download. It then refreshes both brand tables when the
 * stored last-update value is empty or at least Config.INTERVAL_TO_UPDATE_MARCAS hours old. Each
 * download replaces its whole table by deleting every row and inserting the fresh list. setContext
 * must be called before anything else, because every preference and database access goes through
 * the stored context.
 */
package com.br.belreren;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.br.belreren.main_app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelMarcas {
	
	private Context context;
	
	/**
	 * Preference key where downloadList stores today's date string. While it is empty, hasMarcas
	 * treats the cache as never filled and downloads both lists.
	 */
	final String MARCAS_LASTUPDATE = "marcaslastupdate";
	
	/**
	 * Returns false only when an exception escapes this block. Both download methods catch their
	 * own errors and return false, and that result is ignored here, so a failed download still
	 * yields true.
	 */
	public boolean hasMarcas()
	{
		try {
			String lastUpdate = Config.getPreferencesString(this.MARCAS_LASTUPDATE, this.getContext());
			ModelDealer md = new ModelDealer();
			md.setContext(this.getContext());
			// The dealer list is downloaded on every call, before and independent of the brand
			// interval check.
			md.downloadList();
			if(!lastUpdate.equals(""))
			{
				// If the interval were 24 and the last update was 30 hours ago, 30 >= 24 triggers
				// both downloads. At 23 hours nothing is downloaded.
				long hours = Util.howManyHoursFromToday(lastUpdate);
				if(hours >= Config.INTERVAL_TO_UPDATE_MARCAS)
				{
					// fazer update
					this.downloadList();
					this.downloadCompaniesMarcasList();
				}
			}else {
				// fazer update
				this.downloadList();
				this.downloadCompaniesMarcasList();
			}
		}catch(Exception e)
		{
			Log.e("ERRO","Erro update Marcas" + e.getMessage() );
			return false;
		}
		return true;
	}

	/**
	 * Parses dt as dd/MM/yyyy (midnight of that day) and integer-divides the elapsed milliseconds
	 * by one day. A moment 36 hours later gives 1. A parse failure is logged and returns 0.
	 */
	private long howManyDaysFromToday(String dt)
	{
		long days = 0;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			Calendar cal = Calendar.getInstance();
			cal.setTime(formatter.parse(dt));
			Calendar today = Calendar.getInstance();
			days = (today.getTimeInMillis() - cal.getTimeInMillis()) / (1000 * 60 * 60 * 24);
		}catch(Exception e){
			Log.e("HOW MANY DAYS","Erro: " + e.getMessage());
		}
		return days;
	}
	
	public boolean downloadList()
	{
		try {
			String retorno = Config.downloadUrl("/companies/listMarcas2", 
					new String[]{"1"}, new String[]{"1"});
			
			JSONArray json = new JSONArray(retorno);
			// -- save to db
			JSONArray marcas = new JSONArray();
			for(int i = 0 ; i < json.length()	 ; i++)
			{
				JSONObject item = json.getJSONObject(i);
				// Only the idMarca string of each item is kept. A missing key throws and aborts
				// the download before the table is touched.
				marcas.put(item.getString("idMarca"));
			}
			
			// saveMarcasToDb swallows its own errors, so the timestamp below is written even when
			// saving failed. The next hasMarcas call then skips the refresh until the interval
			// passes.
			this.saveMarcasToDb(marcas);
			Config.savePreferencesString(this.MARCAS_LASTUPDATE, 
					Config.hojeString(0,false,true), this.getContext());
			return true;
		}catch(Exception e){
			Log.e("Erro MArcas","Erro: " + e.getMessage());
			return false;
		}
	}
	
	public boolean downloadCompaniesMarcasList()
	{
		try {
			String retorno = Config.downloadUrl("/companies/listEmpresasMarcas", 
					new String[]{"1"}, new String[]{"1"});
			
			JSONArray json = new JSONArray(retorno);
			JSONArray marcas = new JSONArray();
			for(int i = 0 ; i < json.length()	 ; i++)
			{
				JSONObject item = json.getJSONObject(i);
				// Each element's nested Marca object is passed on. saveCompaniesMarcasToDb expects
				// company_id and descricao inside it.
				marcas.put(item.getJSONObject("Marca"));
			}
			this.saveCompaniesMarcasToDb(marcas);
			return true;
		}catch(Exception e){
			Log.e("Erro MArcas","Erro: " + e.getMessage());
			return false;
		}
	}

	private void saveMarcasToDb(JSONArray marcas)
	{
		SQLiteDatabase db = null;
		try {
			
			MyAppDbHelper dbHelper = new MyAppDbHelper(this.getContext());
			db = dbHelper.getWritableDatabase();
			
			// The condition _id >= 0 matches every row with a non-negative id. The delete and the
			// inserts run outside a transaction, so an error midway leaves the table partly
			// filled.
			db.delete("marcas", "_id >= ?", new String[]{String.valueOf(0)});
			
			ContentValues contentValues = new ContentValues();
			int i;
			for (i = 0; i < marcas.length(); i++)
			{
				// The same ContentValues is reused, so it is cleared to keep no column from the
				// previous row.
				contentValues.clear();
				contentValues.put("descricao", marcas.getString(i));
				contentValues.put("created", Config.hojeString());
				contentValues.put("modified", Config.hojeString());
				db.insert("marcas", "NULL", contentValues);
			}
			
		} catch (Exception e) {
			Log.e("ERRO","Erro salveMarcasToDb: " + e.getMessage());
		}
		finally{
			if(db!=null)db.close();
		}
	}
	
	private void saveCompaniesMarcasToDb(JSONArray marcas)
	{
		SQLiteDatabase db = null;
		try {
			
			MyAppDbHelper dbHelper = new MyAppDbHelper(this.getContext());
			db = dbHelper.getWritableDatabase();
			
			db.delete("companies_marcas", "_id >= ?", new String[]{String.valueOf(0)});
			
			ContentValues contentValues = new ContentValues();
			int i;
			for (i = 0; i < marcas.length(); i++)
			{
				JSONObject m = marcas.getJSONObject(i);
				contentValues.clear();
				// The server's company_id is stored as empresa_id. getEmpresasByVeiculo joins this
				// column to companies.empresa_id.
				contentValues.put("empresa_id", m.getLong("company_id"));
				contentValues.put("descricao", m.getString("descricao"));
				contentValues.put("created", Config.hojeString());
				contentValues.put("modified", Config.hojeString());
				
				db.insert("companies_marcas", "NULL", contentValues);
			}
			
		} catch (Exception e) {
			Log.e("ERRO","Erro salveCompaniesMarcasToDb: " + e.getMessage());
		}
		finally{
			if(db!=null)db.close();
		}
	}
	
	/**
	 * Returns brand names sorted ascending. The list is empty when the table has no rows and null
	 * if opening or querying throws.
	 */
	public ArrayList<String> getMarcasArray()
	{
		ArrayList<String> marcas = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			
			MyAppDbHelper dbHelper = new MyAppDbHelper(this.getContext());
			db = dbHelper.getReadableDatabase();
			cursor = db.query("marcas",
                new String[] { BaseColumns._ID, "descricao" }, 
                    null, null, null, null,  "descricao ASC");

			cursor.moveToFirst();
			marcas = new ArrayList<String>();
			// The getCount check is needed because the do-while reads the current row before
			// moveToNext is tested. Without it, an empty cursor would fail on the first read.
			if(cursor != null && cursor.getCount() > 0)
			{
				do
				{
					marcas.add(cursor.getString(cursor.getColumnIndex("descricao")));
				}while(cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e("ERRO","getMarcasArray: " + e.getMessage());
		}
		finally{
			if(db!=null)db.close();
		}
		return marcas;
	}
	
	/**
	 * Reads distinct marca_bandeira values from companies, not from companies_marcas. The
	 * localized R.string.selecione prompt is put at index 0, so real brands start at index 1 and
	 * the list never has fewer than one entry unless an exception occurs.
	 */
	public ArrayList<String> getEmpresasMarcasArray()
	{
		ArrayList<String> marcas = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			
			MyAppDbHelper dbHelper = new MyAppDbHelper(this.getContext());
			db = dbHelper.getReadableDatabase();
			
			
			String query = "SELECT DISTINCT marca_bandeira FROM companies ORDER BY marca_bandeira";
			cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			
			Resources res = CRMApp.getContext().getResources();

			marcas = new ArrayList<String>();
			marcas.add(res.getString(R.string.selecione));
			if(cursor != null && cursor.getCount() > 0)
			{
				do
				{
					marcas.add(cursor.getString(cursor.getColumnIndex("marca_bandeira")));
				}while(cursor.moveToNext());
			}
			else
			{
				Log.w("CompaniesMarcas", "Nenhum dado ? ");
			}
			cursor.close();
			
		} catch (Exception e) {
			Log.e("ERRO","getEmpresasMarcasArray: " + e.getMessage());
		}
		finally{
			if(db!=null)db.close();
		}
		return marcas;
	}
	
	/**
	 * Matches the car whose server_id equals car_id to its brand text. It links that brand to
	 * companies_marcas.descricao, then to companies by empresa_id. Each result is {_id,
	 * company_id, empresa_id, name}, and the same company can appear more than once if its brand
	 * is listed repeatedly.
	 */
	public ArrayList<String[]> getEmpresasByVeiculo(Long car_id){
		ArrayList<String[]> array = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			
			MyAppDbHelper dbHelper = new MyAppDbHelper(this.getContext());
			db = dbHelper.getReadableDatabase();
			
			String query = "SELECT t3._id,t3.name,t3.company_id,t3.empresa_id " +
					"FROM cars t1 " +
					" INNER JOIN companies_marcas t2 ON t1.marca = t2.descricao" +
					" INNER JOIN companies t3 ON t2.empresa_id = t3.empresa_id " +
					"WHERE t1.server_id = ? " +
                    " ORDER BY t3.name";
			cursor = db.rawQuery(query, new String[]{ String.valueOf(car_id)});
			cursor.moveToFirst();
			
			array = new ArrayList<String[]>();
			if(cursor != null && cursor.getCount() > 0)
			{
				do
				{
					Long _id 		= cursor.getLong(cursor.getColumnIndex("_id"));
					Long company_id	= cursor.getLong(cursor.getColumnIndex("company_id"));
					
					// NULL empresa_id and name become empty strings, so callers get no null array
					// entries in these two positions.
					String empresa 	= (cursor.isNull(cursor.getColumnIndex("empresa_id")))?"":
						cursor.getString(cursor.getColumnIndex("empresa_id"));
					
					String name 	= (cursor.isNull(cursor.getColumnIndex("name")))?"":
						cursor.getString(cursor.getColumnIndex("name"));
					
					// _id and company_id are converted to text so that all four values fit in one
					// String array.
					array.add(new String[]{_id.toString(),company_id.toString(),
							empresa,name});
					
				}while(cursor.moveToNext());
			}
			else
			{
				Log.w("getEmpresasByVeiculo", "Nenhum dado ? ");
			}
			cursor.close();
			
			
		} catch (Exception e) {
			Log.e("ERRO","getEmpresasByVeiculo: " + e.getMessage());
		}
		finally{
			if(db!=null)db.close();
		}
		return array;
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * @param context the context to set
	 */
	public void setContext(Context context) {
		this.context = context;
	}
	
}
