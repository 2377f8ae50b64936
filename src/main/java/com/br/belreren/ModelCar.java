/*
 * Stores cars in a local SQLite table named "cars" and fills that table from a server's JSON.
 * Instance methods work on the row whose _id is held in the id field, and each opens its own
 * database through the Context in the context field and closes it again, so setContext must be
 * called first. Reads go through getProjection and loadFromCursor, and writes go through
 * populateContentValues, so these three must agree on the column names. A shared preference under
 * DEFAULT_CAR_ID holds the selected car's _id; getDefaultCar reads and repairs it, and getNextCar
 * moves it forward. updateCarsFromServer inserts new cars with verified 0, and setAllVerified
 * later sets verified to 1 on every row.
 */
package com.br.belreren;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelCar implements Serializable{
	private Long id;
	private Long server_id;
	private Long client_id;
	private String license_plate;
	private String model;
	private String color;
	private String odometer;
	private String carPictureRemoteName;
	private String carPictureLocalPath;
	private String ano_modelo;
	private String ano_fabricacao;
	/**
	 * Held only in memory: it is neither in getProjection nor written by populateContentValues.
	 */
	private String totalRepairs;
	private String chassi;
	private String marca;
	/**
	 * Combined year text that separaAnoModelo splits into ano_fabricacao and ano_modelo; it is not
	 * stored in the table.
	 */
	private String anoModeloFabricacao;
	private String efficiency;
	/**
	 * Stored in the verified column; loadFromCursor reads a NULL column as 1.
	 */
	private Long verified;	
	/**
	 * Needed by every instance method that opens the database or reads preferences.
	 */
	private Context context;
	/**
	 * Preference key for the selected car's _id, stored as a decimal string; saving "" under it
	 * clears the selection.
	 */
	static String DEFAULT_CAR_ID="default_car_id";


	/**
	 * These fields start as "" rather than null so that populateContentValues writes them as empty
	 * strings instead of leaving them out.
	 */
	public ModelCar() {
	    this.setCarPictureLocalPath("");
	    this.setAno_modelo("");
	    this.setAno_fabricacao("");
	    this.setMarca("");
	}
	/**
	 * Expects an object whose "Car" key holds the car fields and whose optional "CarsPicture" key
	 * holds an array of pictures. Returns true only if every step finished; a missing key, a
	 * non-numeric id or a database error is logged and gives false. It inserts when id is null and
	 * updates the row with that _id otherwise.
	 */
	public Boolean save(JSONObject carJson){
		SQLiteDatabase database =null;
		Boolean result = false;
		try {
			// getString gives the text of the value and the text is parsed again, so "Car" may
			// hold either a nested object or a JSON string.
			JSONObject carData = new JSONObject(carJson.getString("Car"));
			// Both picture fields are reset first, so a car with no picture is written with
			// picture "", which replaces any earlier path.
			this.setCarPictureRemoteName("");
			this.setCarPictureLocalPath("");

			// Pega o nome da foto para poder montar o caminho local da foto se houver foto
			if(carJson.has("CarsPicture")){
				// Only the first picture's "imagem" name is used. The download runs on the calling
				// thread before the database is opened, and a failed download leaves the local
				// path at "".
				JSONArray carPictureArray = new JSONArray(carJson.getString("CarsPicture"));	
				if(carPictureArray.length()>0){
					this.setCarPictureRemoteName(carPictureArray.getJSONObject(0).getString("imagem"));
					saveCarPictureToLocalPath();
				}
			}

			database = new MyAppDbHelper(this.getContext()).getWritableDatabase();
			String model ="";
			// A JSON null read with getString comes back as the text "null", so this check turns
			// {"model":null} into "". The same pattern repeats for each field below.
			if(!carData.getString("model").equals("null")){
				model = carData.getString("model");				
			}
			String color ="";
			if(!carData.getString("color").equals("null")){
				color = carData.getString("color");				
			}
			String odometer ="";
			if(!carData.getString("odometer").equals("null")){
				odometer = carData.getString("odometer");				
			}
			String ano_modelo ="";
			if(!carData.getString("ano_modelo").equals("null")){
				ano_modelo = carData.getString("ano_modelo");				
			}
			String ano_fabricacao ="";
			if(!carData.getString("ano_fabricacao").equals("null")){
				ano_fabricacao = carData.getString("ano_fabricacao");				
			}

			String marca ="";
			if(!carData.getString("marca").equals("null")){
				marca = carData.getString("marca");				
			}

			String efficiency ="";
			if(!carData.getString("efficiency").equals("null")){
				efficiency = carData.getString("efficiency");				
			}

			String license_plate ="";
			if(!carData.getString("license_plate").equals("null")){
				license_plate = carData.getString("license_plate");				
			}

            String chassi ="";
            if(!carData.getString("chassi").equals("null")){
                chassi = carData.getString("chassi");
            }

			this.setEfficiency(efficiency);
			this.setLicense_plate(license_plate);
			// getLong throws on an id that is not numeric, and the whole save then returns false.
			this.setServer_id(carData.getLong("id"));
			this.setModel(model);
			this.setColor(color);
			this.setOdometer(odometer);
			this.setAno_fabricacao(ano_fabricacao);
			this.setAno_modelo(ano_modelo);
			this.setMarca(marca);
            this.setChassi(chassi);

            // saber se o registro é novo ou o client id
			ContentValues values = populateContentValues();
			// insert returns the new rowid, or -1 if the row could not be written, and that value
			// becomes the id.
			if(this.getId() ==null){
				Long carID = database.insert(
						"cars",
						"NULL",				
						values	
						);
				this.setId(carID);
			}else{
				// update does not change _id, so the same id is stored back.
				Long existingId =this.getId();
				database.update(
						"cars", 
						values, 
						"_id = ?", 
						new String[] { String.valueOf(this.getId()) });
				this.setId(existingId);
			}	
			result = true; 
		}catch(Exception e ) {
			// result stays false, and the finally block still closes the database.
			Log.e("ERRO AO SALVAR CLIENTE:", "erro:"+ e.getMessage());
		}finally {
			if (database != null) {
				database.close();
			}
		}

		return result; 
	}
	
	/**
	 * Removes every row whose _id is 0 or more. The DEFAULT_CAR_ID preference is left as it is,
	 * and getDefaultCar resets it later when its row is gone.
	 */
	public void clear(){
		SQLiteDatabase database = new MyAppDbHelper(this.getContext()).getReadableDatabase();		
		database.delete(
				"cars", 
				"_id >= ?", 
				new String[] { String.valueOf(0) });
		database.close();	
	}
	



	/**
	 * Returns true whenever the query runs, including when no row matched; callers detect a miss
	 * by getId() returning null afterwards. With a null id the argument becomes the text "null",
	 * nothing matches, and id stays null.
	 */
	public boolean read(){		
		boolean result=false;
		SQLiteDatabase database =null;

		try {  

			database = new MyAppDbHelper(this.getContext()).getReadableDatabase();

			Cursor cursor = database.query( 
					"cars",  // The table to query 
					getProjection(),   // The columns to return 
					"_id= ?",                                // The columns for the WHERE clause 
					new String[] { String.valueOf(this.getId()) },  // selection args                           
					null,										   // don't group the rows 
					null,                                           // don't filter by row groups 
					"created DESC"                               // The sort order 
					);

			// _id is unique, so the loop below runs at most once and the sort order has no effect.
			cursor.moveToFirst();
			if (cursor != null && cursor.getCount() > 0){
				do {
					this.loadFromCursor(cursor);

				} while (cursor.moveToNext());
			} else {
				// getDefaultCar relies on this reset to notice that a stored default no longer
				// exists.
				this.setId(null);
				Log.e("Nenhum registro ?:", "nada");
			}
			cursor.close();
			result=true;
		}catch(Exception e ) {


		} finally {
			if (database != null) {
				database.close();
			}
		}

		return result;
	}





	/**
	 * Writes the current fields to the row with this id, or inserts a new row and keeps its rowid
	 * when id is null. Because populateContentValues stamps created as well as modified, an update
	 * also overwrites created.
	 */
	public boolean update(){            

		boolean result = false;

		try{
			SQLiteDatabase database = new MyAppDbHelper(this.getContext()).getReadableDatabase();		
			ContentValues values = populateContentValues();			

			if(this.getId()!=null){          
				database.update(
						"cars", 
						values, 
						"_id = ?", 
						new String[] { String.valueOf(this.getId()) });            
			}
			else{                          
				Long lastInserId = database.insert(
						"cars",
						"NULL",				
						values	
						);                                
				this.setId(lastInserId);
			}
			database.close();
			result = true; 
		}catch(Exception e){
			Log.e("ERRO", "Erro " + e.getMessage());
		}
		return result; 
	}



     /**
      * Removes the row with this id but leaves the id field and the DEFAULT_CAR_ID preference
      * unchanged; getDefaultCar clears a default whose row is gone.
      */
     public boolean delete(){            

      boolean result = false;

      try{
        SQLiteDatabase database = new MyAppDbHelper(this.getContext()).getReadableDatabase();		

        database.delete(
      			"cars", 
      			"_id = ?", 
      			new String[] { String.valueOf(this.getId()) });
						                              

            database.close();
            result = true; 
        }catch(Exception e){
          Log.e("ERRO", "Erro " + e.getMessage());
        }
        return result; 
    }

	/**
	 * Splits anoModeloFabricacao into ano_fabricacao and ano_modelo. For example, "04/05" gives
	 * "2004" and "2005". The two-digit check runs before trimming, so "2004 / 05" keeps "05" as
	 * the model year. A null value or an input like "2004/" throws, the error is logged, and both
	 * fields stay as they were.
	 */
	public void separaAnoModelo(){		
		try{
			if(this.getAnoModeloFabricacao().indexOf("/") !=-1){//'2004/2005'
				String[] split = this.getAnoModeloFabricacao().split("/");
				if(split[0].length() == 2 ){
					split[0] = "20"+split[0];
				}
				if(split[1].length() == 2 ){
					split[1] = "20"+split[1];
				}
				this.setAno_fabricacao(split[0].trim());
				this.setAno_modelo(split[1].trim());
			}

			// A single four-character value, such as "2010", is used for both years.
			if(this.getAnoModeloFabricacao().length() == 4){
				this.setAno_modelo(this.getAnoModeloFabricacao());
				this.setAno_fabricacao(this.getAnoModeloFabricacao());
			}
		}catch(Exception e){
			Log.e("ERRO", "Erro ao separar modelo " + e.getMessage());
		}	
	}

	/**
	 * When the current year is Y, returns "(Y-1)/Y", which is the slash form that separaAnoModelo
	 * parses.
	 */
	public static String getAnoModeloHint(){
		Calendar cal = Calendar.getInstance();

		String hint = (cal.get(Calendar.YEAR)-1)+"/"+cal.get(Calendar.YEAR);


		return hint;
	}

	/**
	 * Fetches Config.urlRemotePictures + "/nr_" + the remote name, decodes it as a bitmap, and
	 * writes it again as a JPEG at quality 100 into a file from Config.createImageFile. The local
	 * path is set only after the file has been written. On any failure, including a response that
	 * is not an image (decodeStream then gives null), the path keeps its earlier value.
	 */
	public void saveCarPictureToLocalPath(){		
		String urlPicture = Config.urlRemotePictures+"/nr_"+this.getCarPictureRemoteName();		
		try {
			URL url = new URL(urlPicture);
			Bitmap bmp = BitmapFactory.decodeStream(url.openStream());
			File photoFile = Config.createImageFile(this.getContext());
			OutputStream output = new FileOutputStream(photoFile);    
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
			output.flush();
			output.close(); 
			this.setCarPictureLocalPath(photoFile.getAbsolutePath());
		} catch(Exception e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the stored default id if there is one; when that row no longer exists, it falls back
	 * as with no stored id. With no stored id, it picks the lowest _id and stores it as the
	 * default.
	 */
	public void getDefaultCar(){
	    String defaultId = Config.getPreferencesString(DEFAULT_CAR_ID, this.getContext());	
	    if(!defaultId.equals("")){
	      // This branch has no try, so a stored value that is not numeric makes parseLong throw
	      // out of the method.
	      this.setId(Long.parseLong(defaultId));
	      this.read();
	      if(this.getId() == null){
	        Config.savePreferencesString(DEFAULT_CAR_ID, "", this.getContext());
	        // The preference is now "", so this call takes the else branch and the recursion stops
	        // after one level.
	        this.getDefaultCar();
	      }
	    }else{
	      SQLiteDatabase database =null;		
	      try {  		  
	        database = new MyAppDbHelper(this.getContext()).getReadableDatabase();		  
	        Cursor cursor = database.query( 
	            "cars",  // The table to query 
	            getProjection(),   // The columns to return 
	            "_id>= ?",     // The columns for the WHERE clause 
	            new String[] {"0"},                  // selection args      
	            null,                                // don't group the rows 
	            null,                                // don't filter by row groups 
	            "_id ASC",    // The sort order 
	            "1"                                  // Limit
	            );		  
	        cursor.moveToFirst();		  
	        if (cursor != null && cursor.getCount() > 0)
	        {
	          do
	          {
	            this.loadFromCursor(cursor);	  		 
	            // Storing the chosen id makes the next call take the stored-id branch.
	            Config.savePreferencesString(DEFAULT_CAR_ID, String.valueOf(this.getId()), this.getContext());	  		  
	          } while (cursor.moveToNext());
	        } else {    	  
	          Log.e("Nenhum registro ?:", "nada");  	  
	        }
	        cursor.close();	    	  
	      } catch(Exception e ) {	  
	        Log.e("Erro:", "Erro ao ler defaultCar:"+e.getMessage());	  
	      } finally {
	        if (database != null) {
	          database.close();
	        }
	      }  
	    }  
	}
	
	
    /**
     * Moves to the row with the next larger _id and stores it as the default. For example, with
     * ids 3, 7 and 9 and a current id of 7 the result is 9; from 9 no row matches, so the code
     * wraps around to 3 through getDefaultCar.
     */
    public void getNextCar(){

      SQLiteDatabase database =null;    
      try {       
        database = new MyAppDbHelper(this.getContext()).getReadableDatabase();    
        Cursor cursor = database.query( 
            "cars",  // The table to query 
            getProjection(),   // The columns to return 
            "_id> ?",     // The columns for the WHERE clause 
            new String[] {String.valueOf(this.getId())},                    // selection args    	
           null,                                    
            null,                                // don't filter by row groups 
            "_id ASC",    // The sort order 
            "1"                                  // Limit
            );    
        cursor.moveToFirst();     
        if (cursor != null && cursor.getCount() > 0)
        {
          do
          {
            this.loadFromCursor(cursor);          
            Config.savePreferencesString(DEFAULT_CAR_ID, String.valueOf(this.getId()), this.getContext());                     
          } while (cursor.moveToNext());
        } else {            
          // no next car: wrap around to the first one
          Config.savePreferencesString(DEFAULT_CAR_ID, "", this.getContext());
          this.getDefaultCar();
        }
        cursor.close();         
      } catch(Exception e ) {     
        Log.e("Erro:", "Erro ao ler defaultCar:"+e.getMessage());   
      } finally {
        if (database != null) {
          database.close();
        }
      }  
         
    }
	
	/**
	 * Returns the matching car with the lowest _id and its context already set, or null when
	 * nothing matches or the query fails.
	 */
	public static ModelCar getCarByLicensePlate(String licensePlate,Context context) {
		SQLiteDatabase database = null;
        ModelCar newCar = null;
        
		try {
          database = new MyAppDbHelper(context).getReadableDatabase();                    
      	  Cursor cursor = database.query( 
      			"cars",  // The table to query 
                 getProjection(),   // The columns to return 
                 "license_plate= ?",     // The columns for the WHERE clause 
                 new String[] {licensePlate},                  // selection args   
      	         null,                                // don't group the rows 
      	         null,                                // don't filter by row groups 
      	         "_id ASC",    // The sort order 
      	         "1"                                  // Limit
                 );
      	
      	 cursor.moveToFirst();      	 
      	 if (cursor != null && cursor.getCount() > 0)
         {
           do
           {
              newCar = new ModelCar();
              newCar.setContext(context);
              newCar.loadFromCursor(cursor);			              
           }while (cursor.moveToNext());
         }
      	 cursor.close();    	  
      	} catch(Exception e ) {      		
      	  Log.e("Erro:", "Erro ao ler defaultCar:"+e.getMessage());	  
      	} finally {		
          if (database != null) {
            database.close();
          }
      	} 
      	
     
		return newCar;
		
	}






    /**
     * The server id is compared as text against the server_id column. As with the lookup by plate,
     * the result is the lowest _id among matches, or null.
     */
    public static ModelCar getCarByServerId(String serverId,Context context) {
		SQLiteDatabase database = null;
        ModelCar newCar = null;
        
		try {
          database = new MyAppDbHelper(context).getReadableDatabase();                    
      	  Cursor cursor = database.query( 
      			"cars",  // The table to query 
                 getProjection(),   // The columns to return 
                 "server_id= ?",     // The columns for the WHERE clause 
                 new String[] {serverId},                  // selection args   
      	         null,                                // don't group the rows 
      	         null,                                // don't filter by row groups 
      	         "_id ASC",    // The sort order 
      	         "1"                                  // Limit
                 );
      	
      	 cursor.moveToFirst();      	 
      	 if (cursor != null && cursor.getCount() > 0)
         {
           do
           {
              newCar = new ModelCar();
              newCar.setContext(context);
              newCar.loadFromCursor(cursor);			              
           }while (cursor.moveToNext());
         }
      	 cursor.close();    	  
      	} catch(Exception e ) {      		
      	  Log.e("Erro:", "Erro ao ler defaultCar:"+e.getMessage());	  
      	} finally {		
          if (database != null) {
            database.close();
          }
      	} 
      	
     
		return newCar;
	}

	/**
	 * Inserts cars from the server that have no local row, and refreshes the rest. A single try
	 * wraps the loop, so the first failing element stops the rest. The arguments 9000 and 10000
	 * are passed to Config.downloadUrl as given.
	 */
	public static void updateCarsFromServer(Context context, String lastUpdated) {
		try {
			String ret = Config.downloadUrl("/cars/retornaListaAtualizada/"+lastUpdated, null, null, 9000, 10000, "GET");
			JSONArray carsArray = new JSONArray(ret);
			for (int i = 0; i < carsArray.length(); i++) {
				// The element must hold "Car" as a nested object here; the whole element is what
				// gets passed to save.
				JSONObject carData = carsArray.getJSONObject(i).getJSONObject("Car");
				ModelCar car=  getCarByServerId(carData.getString("id"), context);
				// New cars go through save, which also downloads their first picture, and are
				// marked verified 0 so that getAllCars(context, true) and isAllVerified count
				// them.
				if(car ==null){
					car = new ModelCar();
					car.setContext(context);
					car.setVerified(0L);
					car.save(carsArray.getJSONObject(i));
				}else{
					// For a car that already exists, only these seven fields are refreshed;
					// license_plate, chassi, picture and verified keep their local values, and
					// update writes all of them back.
					String model ="";
					if(!carData.getString("model").equals("null")){
						model = carData.getString("model");				
					}
					String color ="";
					if(!carData.getString("color").equals("null")){
						color = carData.getString("color");				
					}
					String odometer ="";
					if(!carData.getString("odometer").equals("null")){
						odometer = carData.getString("odometer");				
					}
					String ano_modelo ="";
					if(!carData.getString("ano_modelo").equals("null")){
						ano_modelo = carData.getString("ano_modelo");				
					}
					String ano_fabricacao ="";
					if(!carData.getString("ano_fabricacao").equals("null")){
						ano_fabricacao = carData.getString("ano_fabricacao");				
					}

					String marca ="";
					if(!carData.getString("marca").equals("null")){
						marca = carData.getString("marca");				
					}
					String efficiency ="";
					if(!carData.getString("efficiency").equals("null")){
						efficiency = carData.getString("efficiency");				
					}
					car.setColor(color);			
					car.setModel(model);
					car.setOdometer(odometer);
					car.setAno_modelo(ano_modelo);
					car.setAno_fabricacao(ano_fabricacao);
					car.setMarca(marca);
					car.setEfficiency(efficiency);
					car.update();
				}
			}
			Log.w("RESPONSE 2: ", ret);
		} catch (Exception e) {
			Log.e("ERRO", "Erro updateCarsFromServer: "+ e.getMessage());
		} 
	}





	/**
	 * Cars come back in _id order without a context, so setContext is needed before calling their
	 * instance methods. With onlyUnverified set, rows whose verified is NULL do not match
	 * "verified = ?". On error the list holds the cars read so far, which can be none.
	 */
	public static List<ModelCar> getAllCars(Context context,Boolean onlyUnverified) {

		SQLiteDatabase database=null;
		List<ModelCar> carsList = new ArrayList<ModelCar>();   
		try {     	

			String[] selectionArgs=null;
			String selection=null;
			database = new MyAppDbHelper(context).getReadableDatabase();

			if(onlyUnverified){
				selectionArgs = new String[] { "0" };
				selection = "verified = ?";
			}

			Cursor cursor = database.query(
					"cars", 
					getProjection(),                                // The columns to return 
					selection,                                // The columns for the WHERE clause 
					selectionArgs,                    // The values for the WHERE clause 
					null,                                     // don't group the rows 
					null,                                     // don't filter by row groups 
					"_id ASC"          // The sort order 
					);

			cursor.moveToFirst();

			if (cursor != null && cursor.getCount() > 0)
			{
				do
				{   
					ModelCar car = new ModelCar();
					car.loadFromCursor(cursor);                 
					carsList.add(car);
				} while (cursor.moveToNext());
			}       
			cursor.close();  	                          
		} catch (Exception e) {
			Log.e("GetAllCars", "erro: "+e.getMessage());
		} finally {
			if (database != null) {
				database.close();
			}
		}
		return carsList;
	}



	public static List<ModelCar> getAllCars(Context context) {		
		return getAllCars(context,false);
	}



	//	----------------------------------------------------------------------------------------------------------------//
	private static String[] getProjection()
	{         
		// loadFromCursor finds columns by name, so order here does not matter, but every column it
		// reads must be listed or getColumnIndex returns -1.
		String[] projection = { "_id","license_plate","odometer","picture",
				"model","color","ano_modelo","ano_fabricacao",
				"server_id","marca","efficiency","verified",
                "chassi"
		};  
		return projection;
	}

	//---------------------------------------------------------------------------------------------------------------//
	//ASSIGN ALL FIELDS IN TABLE
	//---------------------------------------------------------------------------------------------------------------//
	private ContentValues populateContentValues() {
		// Fields that are null are left out, so an update keeps those columns' stored values.
		// getLicense_plate and getChassi never return null, so those two columns are always
		// written.
		ContentValues values = new ContentValues();
		
		if (this.getLicense_plate() != null)
		{
			values.put("license_plate", this.getLicense_plate());
		}
		if (this.getModel() != null)
		{
			values.put("model", this.getModel());
		}
		if (this.getColor() != null)
		{
			values.put("color", this.getColor());
		}
		if (this.getOdometer() != null)
		{
			values.put("odometer", this.getOdometer());
		}
		
		if (this.getCarPictureLocalPath() != null)
		{
			values.put("picture", this.getCarPictureLocalPath());
		}
		
		if (this.getServer_id() != null)
		{
			values.put("server_id", this.getServer_id());
		}

	
		if (this.getAno_modelo() != null)
		{
			values.put("ano_modelo", this.getAno_modelo());
		}
		
		if (this.getAno_fabricacao() != null)
		{
			values.put("ano_fabricacao", this.getAno_fabricacao());
		}
		
		if (this.getMarca() != null)
		{
			values.put("marca", this.getMarca());
		}
		if (this.getEfficiency() != null)
		{
			values.put("efficiency", this.getEfficiency());
		}
		if (this.getVerified() != null)
		{
			values.put("verified", this.getVerified());
		}
        if (this.getChassi() != null)
        {
            values.put("chassi", this.getChassi());
        }
	
		// Both stamps come from Config.hojeString() on every call, for inserts and updates alike.
		values.put("created", Config.hojeString());
		values.put("modified", Config.hojeString());             

		return values;
	}

	/**
	 * Maps NULL columns to defaults: "" for text, 0 for _id and server_id, and 1 for verified.
	 * license_plate is read as is, and its getter turns null into "".
	 */
	private void loadFromCursor(Cursor cursor)
	{        
		this.setLicense_plate(cursor.getString(cursor.getColumnIndex("license_plate")));
		this.setOdometer(cursor.isNull(cursor.getColumnIndex("odometer"))  ? "" : cursor.getString(cursor.getColumnIndex("odometer")));
		this.setModel(cursor.isNull(cursor.getColumnIndex("model"))  ? "" : cursor.getString(cursor.getColumnIndex("model")));
		this.setColor(cursor.isNull(cursor.getColumnIndex("color"))  ? "" : cursor.getString(cursor.getColumnIndex("color")));
		this.setAno_modelo(cursor.isNull(cursor.getColumnIndex("ano_modelo"))  ? "" : cursor.getString(cursor.getColumnIndex("ano_modelo")));
		this.setAno_fabricacao(cursor.isNull(cursor.getColumnIndex("ano_fabricacao"))  ? "" : cursor.getString(cursor.getColumnIndex("ano_fabricacao")));
		this.setMarca(cursor.isNull(cursor.getColumnIndex("marca"))  ? "" : cursor.getString(cursor.getColumnIndex("marca")));
		this.setServer_id(cursor.isNull(cursor.getColumnIndex("server_id")) ? 0L : cursor.getLong(cursor.getColumnIndex("server_id")));
		this.setCarPictureLocalPath(cursor.isNull(cursor.getColumnIndex("picture"))  ? "" : cursor.getString(cursor.getColumnIndex("picture")));	
		this.setEfficiency(cursor.isNull(cursor.getColumnIndex("efficiency"))  ? "" : cursor.getString(cursor.getColumnIndex("efficiency")));
		this.setId(cursor.isNull(cursor.getColumnIndex("_id")) ? 0L : cursor.getLong(cursor.getColumnIndex("_id")));
		// The value is read with getInt and widened to Long.
		this.setVerified(cursor.isNull(cursor.getColumnIndex("verified")) ? 1L : cursor.getInt(cursor.getColumnIndex("verified")) );	
        this.setChassi(cursor.isNull(cursor.getColumnIndex("chassi")) ? "" : cursor.getString(cursor.getColumnIndex("chassi")));
	}

	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}


	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getServer_id() {
		return server_id;
	}
	public void setServer_id(Long server_id) {
		this.server_id = server_id;
	}

	public Long getClient_id() {
		return client_id;
	}
	
	public void setClient_id(Long client_id) {
		this.client_id = client_id;
	}



	public String getLicense_plate() {
		// Never returns null, so license_plate always reaches populateContentValues.
		return this.license_plate != null ? license_plate : "";
	}



	public void setLicense_plate(String license_plate) {
		this.license_plate = license_plate;
	}



	public String getModel() {
		return model;
	}



	public void setModel(String model) {
		this.model = model;
	}







	public String getColor() {
		return color;
	}



	public void setColor(String color) {
		this.color = color;
	}











	public String getOdometer() {
		return odometer;
	}



	public void setOdometer(String odometer) {
		this.odometer = odometer;
	}




	public String getCarPictureRemoteName() {
		return carPictureRemoteName;
	}

	public void setCarPictureRemoteName(String carPictureRemoteName) {
		this.carPictureRemoteName = carPictureRemoteName;
	}

	public String getCarPictureLocalPath() {
		return carPictureLocalPath;
	}

	public void setCarPictureLocalPath(String carPictureLocalPath) {
		this.carPictureLocalPath = carPictureLocalPath;
	}

	public String getAno_modelo() {
		return ano_modelo;
	}
	public void setAno_modelo(String ano_modelo) {
		this.ano_modelo = ano_modelo;
	}

	public String getAno_fabricacao() {
		return ano_fabricacao;
	}
	public void setAno_fabricacao(String ano_fabricacao) {
		this.ano_fabricacao = ano_fabricacao;
	}

	public String getAnoModeloFabricacao() {
		return anoModeloFabricacao;
	}
	public void setAnoModeloFabricacao(String anoModeloFabricacao) {
		this.anoModeloFabricacao = anoModeloFabricacao;
	}
	public String getMarca() {
		return marca;
	}
	public void setMarca(String marca) {
		this.marca = marca;
	}
	public String getEfficiency() {
		return efficiency;
	}
	public void setEfficiency(String efficiency) {
		this.efficiency = efficiency;
	}
	public Long getVerified() {
		return verified;
	}
	public void setVerified(Long verified) {
		this.verified = verified;
	}
	
	/**
	 * Sets verified to 1 on every row whose _id is 0 or more. Errors are logged and no result is
	 * returned.
	 */
	public static void setAllVerified(Context context) {
		SQLiteDatabase database=null;
		try { 
			database = new MyAppDbHelper(context).getWritableDatabase();	
			ContentValues values = new ContentValues();
			values.put("verified", 1L);
			database.update(
					"cars", 
					values, 
					"_id >= ?", 
					new String[] { "0"});

		}catch(Exception e ) {	 	
			Log.e("ERROR", "Erro ao atualizar Verified: "+e.getMessage());		
		} finally {
			if (database != null) {
				database.close();
			}
		}   	
	}


	/**
	 * Returns the number of rows with verified 0. The result is 0 when there are none or when the
	 * query failed.
	 */
	public static int isAllVerified(Context context) {
		SQLiteDatabase database=null;
		int result =0;   
		try {     	
			database = new MyAppDbHelper(context).getReadableDatabase();

			Cursor cursor = database.query( 
					"cars",  // The table to query 
					getProjection(),         // The columns to return 
					"verified= ?",  // The columns for the WHERE clause 
					new String[] { "0" },     // The values for the WHERE clause 
					null,                 // don't group the rows 
					null,                 // don't filter by row groups 
					"_id ASC"   // The sort order 
					);
			cursor.moveToFirst();
			// Query results handling
			if (cursor != null && cursor.getCount() > 0)
			{
				result = cursor.getCount();	
			}
			cursor.close();
		} catch (Exception e) {
			Log.e("Erro:", "isAllVerified:"+e.getMessage());
		} finally {
			if (database != null) {
				database.close();
			}
		}
		return result;
	}

    public String getChassi() {
        // Returns "" for null, so chassi is always written by populateContentValues.
        return chassi != null ? chassi : "";
    }

    public void setChassi(String chassi) {
        this.chassi = chassi;
    }

	public String getTotalRepairs() {
		return totalRepairs;
	}

	public void setTotalRepairs(String totalRepairs) {
		this.totalRepairs = totalRepairs;
	}

}
