/*
 * Stores routine verification records in the local SQLite table "routines", matched by car,
 * routine name and client. getLastRoutineForCarId loads the newest matching row (highest _id) into
 * this instance, saveNewItem inserts name, date, car and client, and clear deletes all rows. Every
 * method needs the context set first; last_verified, next_verification and showErrorIcon exist
 * only in memory.
 */
package com.br.belreren;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ModelRoutine {
	 private Long id;
	 private Long carId;
	 private String name;
	 private String date_verified;
	 private String last_verified;
	 private String next_verification;
	 private Long clientServerId;
	 private Context context;
	 
	 
	 /**
	  * Never written to the database; the constructor sets it to false, so it is null only if set
	  * to null explicitly.
	  */
	 private Boolean showErrorIcon;
	 
	 public ModelRoutine(){
		 this.setShowErrorIcon(false);
	 }
		
	/**
	 * carId, name and clientServerId must be set, since a null clientServerId throws on toString
	 * and the error is only logged; with no match, date_verified and id keep their earlier values.
	 */
	public void getLastRoutineForCarId(){
		MyAppDbHelper mySqliteOpenHelper;
		SQLiteDatabase db = null;
		try{
			mySqliteOpenHelper = new MyAppDbHelper(this.getContext());
			db = mySqliteOpenHelper.getReadableDatabase();
			String[] argWhere = new String[] {String.valueOf(this.getCarId()), this.getName(), this.getClientServerId().toString()  };
			
			String orderBy = " _id DESC";
			// Ordering by _id DESC with a limit of 1 means the loop runs at most once and picks
			// the most recently inserted match.
			String limit = "1";
			
			Cursor cursor = db.query("routines",new String[]{"_id","name", "date_verified","car_id"}, "car_id= ? AND name= ? AND client_id= ?", 
					argWhere, null, null, 		   orderBy, limit);
			cursor.moveToFirst();
			if(cursor != null && cursor.getCount() > 0){
				do {   
					// A null date_verified becomes "" and a null _id becomes 0.
					this.setDate_verified(cursor.isNull(cursor.getColumnIndex("date_verified")) ? "" : cursor.getString(cursor.getColumnIndex("date_verified")));
					Long idTemp = cursor.isNull(cursor.getColumnIndex("_id")) ? 0L : cursor.getLong(cursor.getColumnIndex("_id")); 

				    this.setId(idTemp);  
				} while (cursor.moveToNext());
			}			
			cursor.close();
		}catch(Exception e){
			Log.e("Erro:", "Erro ao ler defaultCar:"+e.getMessage());
		}finally{
			if(db != null)
				db.close();
		}
	}
	 
	 	public void saveNewItem(){		
			SQLiteDatabase db = null;
			try {
				MyAppDbHelper mySqliteOpenHelper = new MyAppDbHelper(this.getContext()); 
				
		        db = mySqliteOpenHelper.getReadableDatabase();

		        // An insert result of -1 is turned into an exception that is only logged, and the
		        // new row id is not stored in id.
		        long result = db.insert("routines", "NULL", this.populateContentValues());

		        if(result == -1){
		        	throw new Exception("Erro ao salvar item, veiculo");
		        }
	        
		    } catch (Exception e) {
		    	Log.e("SAVE STORE", "Erro ao salvar Routine: "+e.getMessage());
		    }finally{
		    	if(db != null)
					db.close();
		    }
	}
		/**
		 * Unlike the other methods, this has no try/finally, so any exception from opening the
		 * database or deleting rows reaches the caller.
		 */
		public void clear(){
			MyAppDbHelper mySqliteOpenHelper = new MyAppDbHelper(this.getContext());
	        SQLiteDatabase db = mySqliteOpenHelper.getReadableDatabase();
	         
	        String where = " _id >= ?";
	        String[] argWhere = new String[] {String.valueOf(0)};
	        db.delete("routines", where, argWhere);
	        db.close();
		}
	 
	    /**
	     * Only these four columns are written, and null fields are stored as SQL NULL.
	     */
	    private ContentValues populateContentValues() {

	      ContentValues values = new ContentValues();

	      values.put("name", this.getName());
	      values.put("date_verified", this.getDate_verified());
	      values.put("car_id", this.getCarId());
	      values.put("client_id", this.getClientServerId());

	      return values;
	    }

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getCarId() {
		return carId;
	}

	public void setCarId(Long carId) {
		this.carId = carId;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setDate_verified(String date_verified) {
		this.date_verified = date_verified;
	}

	public String getDate_verified() {
		return date_verified;
	}

	public String getLast_verified() {
		return last_verified;
	}

	public void setLast_verified(String last_verified) {
		this.last_verified = last_verified;
	}

	public String getNext_verification() {
		return next_verification;
	}

	public void setNext_verification(String next_verification) {
		this.next_verification = next_verification;
	}

	public Boolean getShowErrorIcon() {
		return showErrorIcon;
	}

	public void setShowErrorIcon(Boolean showErrorIcon) {
		this.showErrorIcon = showErrorIcon;
	}

	public Long getClientServerId() {
		return clientServerId;
	}

	public void setClientServerId(Long clientServerId) {
		this.clientServerId = clientServerId;
	}
	 
}
