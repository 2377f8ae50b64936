/*
 * Stores the group company in the local "group_company" table through MyAppDbHelper. Each method
 * opens its own database and closes it before returning. The proxy calls clear before save so the
 * table holds one row, and getCompany reads it back. Read errors are logged rather than thrown.
 */
package com.br.belreren.data.groupcompany;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.br.belreren.MyAppDbHelper;

public class GroupCompanySQLite {

	private Context context;

	public GroupCompanySQLite(Context context){
		setContext(context);
	}
	
	public GroupCompany getCompany(){
		MyAppDbHelper myAppDbHelper = null;
		SQLiteDatabase database = null;

		// This object is returned even when nothing is read, so an empty table or a failed query
		// yields a company with no id instead of null.
		GroupCompany company = new GroupCompany();

		try {
			myAppDbHelper = new MyAppDbHelper(getContext());
			database = myAppDbHelper.getReadableDatabase();
			// Rows come back in id order.
			Cursor cursor = database.query("group_company",getProjection(),null,null,null,null,"id");

			cursor.moveToFirst();
			if(cursor != null && cursor.getCount() > 0){
				// Every row is written into the same object, so with several rows the last one,
				// the one with the highest id, is what remains.
				do{
					populateFromCursor(cursor,company);
				}while(cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			Log.e("Erro:","Erro getListSQLITE:" + e.getMessage());
		}finally{
			if (database != null) database.close();
		}
		return company;
	}

	public boolean save(GroupCompany groupCompany){
		MyAppDbHelper helper = null;
		SQLiteDatabase db = null;
		boolean result = false;
		try{
			helper = new MyAppDbHelper(getContext());
			db = helper.getWritableDatabase();
			// insert returns -1 on failure, which makes the result false; the "NULL" argument is
			// only used when the values are empty.
			result = (db.insert("group_company", "NULL", populateContentValues(groupCompany)) > 0);
		}catch(Exception e){
			Log.e("ERRO","Erro saveGroupCompany: " + e.getMessage());
		}finally{
			if(db != null) db.close();
		}
		return result;
	}

	public boolean clear(){
		MyAppDbHelper dbhelper = new MyAppDbHelper(getContext());
		SQLiteDatabase myDB = dbhelper.getReadableDatabase();
		// A null where clause deletes every row; the result is false when the table was already
		// empty.
		boolean cleared = myDB.delete("group_company", null, null) > 0;
		myDB.close();
		return cleared;
	}

	private ContentValues populateContentValues(GroupCompany groupCompany){
		ContentValues content = new ContentValues();
		// Null fields are left out, so those columns keep their table defaults.
		if(groupCompany.getGroupCompanyId() != null) 	content.put("id", groupCompany.getGroupCompanyId());
		if(groupCompany.getName() != null) 				content.put("name", groupCompany.getName());
		if(groupCompany.getUsePlate() != null)	 		content.put("car_use_plate", groupCompany.getUsePlate());

		return content;
	}

	private String[] getProjection(){
		String[] projection = {
				"_id",
				"id",
				"name",
				"car_use_plate"
		};
		return projection;
	}

	private void populateFromCursor(Cursor cursor, GroupCompany groupCompany){
		groupCompany.setGroupCompanyId(cursor.getLong(cursor.getColumnIndex("id")));
		// A null name is read back as an empty string.
		groupCompany.setName(cursor.isNull(cursor.getColumnIndex("name")) ? "" : (cursor.getString(cursor.getColumnIndex("name"))));
		// A null flag counts as true; otherwise only a stored 1 means true, so 0 or 2 give false.
		groupCompany.setUsePlate(cursor.isNull(cursor.getColumnIndex("car_use_plate")) ? true : cursor.getLong(cursor.getColumnIndex("car_use_plate")) == 1);
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
