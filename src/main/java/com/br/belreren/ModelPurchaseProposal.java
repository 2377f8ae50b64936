/*
 * Keeps purchase proposals in the local SQLite table "propostas", using one mutable instance per
 * row that save and update write back. updateFromServer downloads an enterprise's list, empties
 * the table with clear, then reuses one instance to insert each JSON item, taking the company name
 * from ModelDealer. getPurchaseProposals turns every row, in _id order, into a list item with a
 * multi-line summary, and read fills this instance from the row whose _id equals getId. Each
 * database method needs setContext first, opens its own helper and closes the database in finally;
 * errors are logged rather than thrown, except those raised directly in updateFromServer.
 */
package com.br.belreren;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.br.belreren.data.groupcompany.GroupCompany;
import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelPurchaseProposal {
	
	private String objetivo;
	private String marca;
	private String modelo;
	private String informacoes_adicionais;
	private String empresa;
	private String status_crm;
	private String created;
	private Long id;
	private Long server_id;
	private Long client_id;
	private Long empresa_id;
	private String license_plate;
	private Long crm_id;
	/**
	 * Every database method builds its MyAppDbHelper from this, so setContext must come before
	 * save, update, clear, read or getPurchaseProposals.
	 */
	private Context context;

	/**
	 * With update == 1 this updates the row whose _id equals getId; any other value inserts a new
	 * row and stores the returned row id in id, which SQLiteDatabase.insert sets to -1 when the
	 * insert fails.
	 */
	public void save(int update){
		SQLiteDatabase db = null;
		try {
			MyAppDbHelper mySqliteOpenHelper = new MyAppDbHelper(this.getContext()); 
	        db = mySqliteOpenHelper.getWritableDatabase();
	        ContentValues valores = new ContentValues();
	        // Null fields are left out of the values, so an update leaves those stored columns
	        // unchanged and an insert leaves them unset.
	        if(this.getObjetivo() != null)
	        	valores.put("objetivo", this.getObjetivo());
	        if(this.getMarca() != null)
	        	valores.put("marca", this.getMarca());
	        if(this.getModelo() != null)
	        	valores.put("modelo", this.getModelo());
	        if(this.getInformacoes_adicionais() != null)
	        	valores.put("informacoes_adicionais", this.getInformacoes_adicionais());
	        if(this.getClient_id() != null)
	        	valores.put("client_id", this.getClient_id());
	        if(this.getEmpresa_id() != null)
	        	valores.put("empresa_id", this.getEmpresa_id());
	        if(this.getEmpresa() != null)
	        	valores.put("empresa", this.getEmpresa());
	        if(this.getServer_id() != null)
	        	valores.put("server_id", this.getServer_id());
	        if(this.getCrm_id() != null)
	        	valores.put("crm_id", this.getCrm_id());
	        if(this.getStatus_crm() != null)
	        	valores.put("status_crm", this.getStatus_crm());
	        if(this.getLicense_plate() != null)
	        	valores.put("license_plate", this.getLicense_plate());
	        // created is written only when update == 0: a null created becomes
	        // Config.hojeString(), otherwise the value already set is kept; an update never
	        // touches created.
	        if(this.getCreated() == null){
	        	 if(update == 0)
	        		 valores.put("created", Config.hojeString());
	        }else if(update == 0)
	        	 valores.put("created", this.getCreated());
	        
	        if (update == 1){
	        	 // An update stamps modified with the current date; getId must hold the row's _id,
	        	 // for example from an earlier insert or read.
	        	 valores.put("modified", Config.hojeString());
	        	 db.update("propostas", valores, "_id = ?", new String[] {String.valueOf(this.getId())});
	        }else
	        this.setId(db.insert("propostas", "NULL", valores));
	    } catch (Exception e) {
	    	// Failures are only logged, so a caller cannot tell an error from success except
	    	// through id, which is left unchanged or set to -1.
	    	Log.e("ERRO", "save: "+e.getMessage());
	    }finally{
	    	if(db != null)
				db.close();
	    }
	}
	
	public void save(){
		this.save(0);
	}
	
	public void update(){
		this.save(1);
	}
	
	/**
	 * Deletes every row whose _id is zero or more, which empties the table before a server
	 * refresh.
	 */
	public void clear(){
		String where = " _id >= ?";
		String[] argWhere = new String[] {String.valueOf(0)};
		SQLiteDatabase myDb = null;
		try {
			MyAppDbHelper mySqliteOpenHelper = new MyAppDbHelper(this.getContext());
	        myDb = mySqliteOpenHelper.getReadableDatabase();
			myDb.delete("propostas", where, argWhere);
		}catch (Exception e) {
			Log.e("ERROR", "getUserById:" + e.getMessage());
		} finally {
			if(myDb != null)
				myDb.close(); 
		}
	}
	
	/**
	 * Returns one item per row in ascending _id order, or an empty list when there are no rows or
	 * an error happens before the first row is added; grupoEmpresa is only used for rows with a
	 * non-empty license_plate.
	 */
	public ArrayList<NegociarVeiculoListViewItem> getPurchaseProposals(GroupCompany grupoEmpresa){
		ArrayList<NegociarVeiculoListViewItem> ret = new ArrayList<NegociarVeiculoListViewItem>(); 
		SQLiteDatabase db = null;
		
		try{
		  	 MyAppDbHelper mySqliteOpenHelper = new MyAppDbHelper(this.getContext()); 
		  	 db = mySqliteOpenHelper.getReadableDatabase();
		  	 String orderBy = " _id ASC";
		  	 Cursor c = db.query("propostas", 
		  			 new String[]{ "_id", //0
		  						   "objetivo", //1
		  						   "marca", //2
		  						   "modelo", //3
		  						   "informacoes_adicionais",//4
		  						   "empresa",//5
		  						   "empresa_id",//6
		  						   "created",//7
		  						   "modified",//8
		  						   "crm_id", //9
		  						   "status_crm", //10
		  						   "license_plate" //11
		  			 }, 
		  			 null, null, null, null, orderBy);
			if (c != null){

				c.moveToFirst();
				
				// The do/while relies on moveToFirst having placed the cursor on the first row, so
				// the body runs once per row.
				if (c != null && c.getCount() > 0){
					do{
					
						NegociarVeiculoListViewItem pItem = new NegociarVeiculoListViewItem();
	
						Long id =c.isNull(c.getColumnIndex("_id")) ? 0 : c.getLong(c.getColumnIndex("_id"));
						
						String created = c.isNull(c.getColumnIndex("created")) ? "" : c.getString(c.getColumnIndex("created"));
						
						// created is stored as "dd/MM/yyyy HH:mm" and is reformatted here into a
						// short day, month and time label for display.
						Long createdLong = Util.getLongDateTimeFromDateString(created, "dd/MM/yyyy HH:mm");
			            CharSequence aDate = DateFormat.format("dd MMM, kk:mm", new Date(createdLong));
			            String createdAtFormatado = aDate.toString();
			            
						// crm_id alone keeps null instead of "", so the protocol line below
						// appears only for rows that have a CRM id.
						String crmId = c.isNull(c.getColumnIndex("crm_id")) ? null : c.getString(c.getColumnIndex("crm_id"));
						String objetivo = c.isNull(c.getColumnIndex("objetivo")) ? "" : c.getString(c.getColumnIndex("objetivo"));
						String empresa = c.isNull(c.getColumnIndex("empresa")) ? "" : c.getString(c.getColumnIndex("empresa"));
						String empresa_id = c.isNull(c.getColumnIndex("empresa_id")) ? "" : c.getString(c.getColumnIndex("empresa_id"));
						String marca = c.isNull(c.getColumnIndex("marca")) ? "" : c.getString(c.getColumnIndex("marca"));
						String modelo = c.isNull(c.getColumnIndex("modelo")) ? "" : c.getString(c.getColumnIndex("modelo"));
						String extraInfo = c.isNull(c.getColumnIndex("informacoes_adicionais")) ? "" : c.getString(c.getColumnIndex("informacoes_adicionais"));
						String status_crm = c.isNull(c.getColumnIndex("status_crm")) ? "" : c.getString(c.getColumnIndex("status_crm"));
						String license_plate = c.isNull(c.getColumnIndex("license_plate")) ? "" : c.getString(c.getColumnIndex("license_plate"));
						
						pItem.setId(id);
						pItem.setCreated_textView(createdAtFormatado);
						pItem.setProfile_name_textView(objetivo);
						// The same objetivo text feeds both the profile name and the finality of
						// the item.
						pItem.setFinality(objetivo);
						pItem.setEmpresaName(empresa);
						pItem.setEmpresaId(empresa_id);
						pItem.setMarca(marca);
						pItem.setModelo(modelo);
						pItem.setExtraInfo(extraInfo);
						pItem.setCrmId(crmId);
						pItem.setStatusCrm(status_crm);
						pItem.setLicensePlate(license_plate);
						// Resources come from CRMApp's global context, not from this.context.
						Resources resources = CRMApp.getContext().getResources();
						// The summary always starts with the company line, then adds one line per
						// non-empty field in a fixed order; for example, empresa "A" and marca "B"
						// with nothing else give "<company label>A\n<brand label>B".
						String txtContent = resources.getString(R.string.empresa_dois_pontos) + empresa;
						if (!TextUtils.isEmpty(marca))
							txtContent = txtContent+"\n"+resources.getString(R.string.marca_dois_pontos) + marca;
						if (!TextUtils.isEmpty(modelo))
							txtContent = txtContent+"\n"+resources.getString(R.string.modelo_dois_pontos) + modelo;
						if (!TextUtils.isEmpty(extraInfo))
							txtContent = txtContent+"\n"+resources.getString(R.string.informacoes_adicionais_dois_pontos)+"\n" + extraInfo;
						// The single license_plate column holds either a plate or a chassis
						// number, and the group setting picks which label is shown.
						if (!TextUtils.isEmpty(license_plate))
							if(grupoEmpresa.getUsePlate())
								txtContent = txtContent+"\n"+resources.getString(R.string.veiculo_placa_dois_pontos) + license_plate;
							else
								txtContent = txtContent+"\n"+resources.getString(R.string.veiculo_chassi_dois_pontos) + license_plate;

						if (!TextUtils.isEmpty(status_crm))
							txtContent = txtContent+"\n"+resources.getString(R.string.status_dois_pontos) + status_crm;
						if (pItem.getCrmId() != null)
							txtContent = txtContent+"\n"+resources.getString(R.string.protocolo_dois_pontos) + pItem.getCrmId();
						pItem.setContent_textView(txtContent);					
						ret.add(pItem);
					}while(c.moveToNext());
				}else{
					Log.w("PROPOSTAS", "Nenhum registro");
				}
				c.close();
			}
		}catch(Exception e){
			Log.e("ERRO","getPurchaseProposals: "+e.getMessage());
		}finally{
			if(db != null)
				db.close();
		}
		return ret;
	}
	
	/**
	 * The list is fetched and parsed before clear runs, so a failed download or invalid JSON
	 * throws before the local table is emptied; after that, the table is rebuilt from the server
	 * list as fresh inserts.
	 */
	public static void updateFromServer(Context context,String token_enterprise,boolean useCpf) throws Exception{
		String url = "/purchase_proposals/retornaLista/"+token_enterprise+"/"+useCpf;
		String purchaseProposalsResult = Config.downloadUrl(url, null, null);
		JSONArray purchaseProposals = new JSONArray(purchaseProposalsResult);
		
		ModelPurchaseProposal propostaSalva = new ModelPurchaseProposal();
		propostaSalva.setContext(context);
		propostaSalva.clear();
		
		ModelDealer modelEmpresa = new ModelDealer();
		modelEmpresa.setContext(context);
		
		for (int i=0; i< purchaseProposals.length();i++){
			
			// Each array element must wrap its fields in a "PurchaseProposal" object; a missing
			// key throws out of this method, leaving the rows already inserted in the table.
			JSONObject purchaseProposal = purchaseProposals.getJSONObject(i).getJSONObject("PurchaseProposal");
			modelEmpresa.setCompany_id(purchaseProposal.getLong("empresa_id"));
			modelEmpresa.readByEmpresaId(); //para obter o nome da empresa
			
			propostaSalva.setMarca(purchaseProposal.getString("marca"));
			propostaSalva.setModelo(purchaseProposal.getString("model"));
			propostaSalva.setInformacoes_adicionais(purchaseProposal.getString("extra_info"));
			propostaSalva.setEmpresa_id(purchaseProposal.getLong("empresa_id"));
			propostaSalva.setEmpresa(modelEmpresa.getName());
			propostaSalva.setObjetivo(purchaseProposal.getString("intention"));
			propostaSalva.setStatus_crm(purchaseProposal.getString("crm_status"));
			// getString returns the text "null" for a JSON null, so that text is mapped to an
			// empty plate here.
			String licensePlate = "null".equals(purchaseProposal.getString("license_plate")) ? "" : purchaseProposal.getString("license_plate");
			propostaSalva.setLicense_plate(licensePlate);
			// The same instance is reused for every item, so crm_id and created are reset first;
			// otherwise an item without them would keep the previous item's values (a null created
			// is saved as the current date).
			propostaSalva.setCrm_id(null);
			propostaSalva.setCreated(null);
			
			// crm_id is parsed with getLong only when it is not the text "null"; otherwise it
			// stays null after the reset above.
			if(!"null".equals(purchaseProposal.getString("crm_id")))
				propostaSalva.setCrm_id(purchaseProposal.getLong("crm_id"));
			
			// An empty created leaves the field null, so save() stamps the current date instead.
			if(!TextUtils.isEmpty(purchaseProposal.getString("created")))
				propostaSalva.setCreated(Util.formataData(purchaseProposal.getString("created")));		
			
			// save() always inserts, so each item gets a new _id, and the id field is overwritten
			// on every pass.
			propostaSalva.save();
		}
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


	public String getObjetivo() {
		return objetivo;
	}


	public void setObjetivo(String objetivo) {
		this.objetivo = objetivo;
	}


	public String getMarca() {
		return marca;
	}


	public void setMarca(String marca) {
		this.marca = marca;
	}


	public String getModelo() {
		return modelo;
	}


	public void setModelo(String modelo) {
		this.modelo = modelo;
	}


	public String getInformacoes_adicionais() {
		return informacoes_adicionais;
	}


	public void setInformacoes_adicionais(String informacoes_adicionais) {
		this.informacoes_adicionais = informacoes_adicionais;
	}


	public Long getClient_id() {
		return client_id;
	}


	public void setClient_id(Long client_id) {
		this.client_id = client_id;
	}


	public Long getEmpresa_id() {
		return empresa_id;
	}


	public void setEmpresa_id(Long empresa_id) {
		this.empresa_id = empresa_id;
	}


	public String getEmpresa() {
		return empresa;
	}


	public void setEmpresa(String empresa) {
		this.empresa = empresa;
	}


	public Context getContext() {
		return context;
	}


	public void setContext(Context context) {
		this.context = context;
	}


	public Long getCrm_id() {
		return crm_id;
	}


	public void setCrm_id(Long crm_id) {
		this.crm_id = crm_id;
	}


	public String getCreated() {
		return created;
	}


	public void setCreated(String created) {
		this.created = created;
	}
	
	/**
	 * Does nothing when id is null; when no row matches, the fields keep their previous values.
	 */
	public void read(){
		if (this.getId() == null)
			return;
		
		SQLiteDatabase db = null;
		try{
			MyAppDbHelper mySqliteOpenHelper = new MyAppDbHelper(this.getContext()); 
	        db = mySqliteOpenHelper.getReadableDatabase();
	        String[] argWhere = new String[] {this.getId().toString()};
		  	
		  	String orderBy = " _id ASC";
		  	Cursor c = db.query("propostas", 
		  			new String[] {	"_id", 
	  						   "objetivo", 
	  						   "marca", 
	  						   "modelo", 
	  						   "informacoes_adicionais",
	  						   "empresa",
	  						   "empresa_id",
	  						   "created",
	  						   "modified",
	  						   "crm_id",
	  						   "status_crm",
	  						   "license_plate"
		  			}, 
		  			"_id= ?", argWhere, null, null, orderBy);
			if (c != null){
	
				c.moveToFirst();
				
				if (c != null && c.getCount() > 0){
					loadFromCursor(c);
					
				}else{
					Log.w("PROPOSTAS", "Nenhum registro");
				}
				c.close();
			}
		}catch(Exception e){
			Log.e("ERRO","getPurchaseProposals: "+e.getMessage());
		}finally{
			if(db != null)
				db.close();
		}
		
	}
	
	/**
	 * Returns null on any failure, including a null crm_id or a response that is not a JSON array,
	 * so callers must check for null.
	 */
	public JSONArray getEventFromCrm(){		
		String result;
		try {
			result = Config.downloadUrl("/purchase_proposals/getEventInterface/"+this.getCrm_id().toString(), null, null, 20000, 20000, "GET");
			return new JSONArray(result);
		} catch (Exception e) {
			Log.e("EVENTINTERFACE", "Erro ao receber dados do CRM: "+e.getMessage());
		}
		return null;
	}
	
	/**
	 * After loading, created holds the display form "dd MMM, kk:mm" rather than the stored
	 * "dd/MM/yyyy HH:mm" form.
	 */
	private void loadFromCursor(Cursor c){
		String created = c.isNull(c.getColumnIndex("created")) ? "" : c.getString(c.getColumnIndex("created"));
		
		Long createdLong = Util.getLongDateTimeFromDateString(created, "dd/MM/yyyy HH:mm");
        CharSequence aDate = DateFormat.format("dd MMM, kk:mm", new Date(createdLong));
        this.setCreated(aDate.toString());
        
        
		String crmId = c.isNull(c.getColumnIndex("crm_id")) ? null : c.getString(c.getColumnIndex("crm_id"));
		String objetivo = c.isNull(c.getColumnIndex("objetivo")) ? "" : c.getString(c.getColumnIndex("objetivo"));
		String empresa = c.isNull(c.getColumnIndex("empresa")) ? "" : c.getString(c.getColumnIndex("empresa"));
		String empresa_id = c.isNull(c.getColumnIndex("empresa_id")) ? "" : c.getString(c.getColumnIndex("empresa_id"));
		String marca = c.isNull(c.getColumnIndex("marca")) ? "" : c.getString(c.getColumnIndex("marca"));
		String modelo = c.isNull(c.getColumnIndex("modelo")) ? "" : c.getString(c.getColumnIndex("modelo"));
		String informacoes_adicionais = c.isNull(c.getColumnIndex("informacoes_adicionais")) ? "" : c.getString(c.getColumnIndex("informacoes_adicionais"));
		String status_crm = c.isNull(c.getColumnIndex("status_crm")) ? "" : c.getString(c.getColumnIndex("status_crm"));
		String license_plate = c.isNull(c.getColumnIndex("license_plate")) ? "" : c.getString(c.getColumnIndex("license_plate"));

		this.setObjetivo(objetivo);
		this.setEmpresa(empresa);
		this.setEmpresa_id(Long.parseLong(empresa_id));
		this.setMarca(marca);
		this.setModelo(modelo);
		this.setInformacoes_adicionais(informacoes_adicionais);
		// A null crm_id column maps to a null Long, matching the null check that
		// getPurchaseProposals uses for the protocol line.
		this.setCrm_id(crmId == null ? null : Long.parseLong(crmId));
		this.setStatus_crm(status_crm);
		this.setLicense_plate(license_plate);

	}


	public String getStatus_crm() {
		return status_crm;
	}


	public void setStatus_crm(String status_crm) {
		this.status_crm = status_crm;
	}

	public String getLicense_plate() {
		return license_plate;
	}

	public void setLicense_plate(String license_plate) {
		this.license_plate = license_plate;
	}
}
