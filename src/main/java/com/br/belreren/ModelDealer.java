package com.br.belreren;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The group's dealers (table companies). company_id is the dealer's id on the app server and
 * empresa_id its id in the CRM. downloadList replaces the table from POST /companies/retornaLista/
 * (form 1=1), a JSON array of {"Company":{"id","empresa_id","name","city","phone","address",
 * "bairro","lat","lng","work_hours","marca_bandeira","url_revisoes","agendaonline_marca",
 * "agendaonline_empresa"}}. setContext must be called first.
 */
public class ModelDealer {

	private static final String LIST_REQUEST = "/companies/retornaLista/";
	private static final String[] COLUMNS = {"name", "city", "phone", "address", "bairro", "lat", "lng",
			"empresa_id", "work_hours", "marca_bandeira", "url_revisoes", "agendaonline_marca", "agendaonline_empresa"};

	private Context context;
	private Long company_id;
	private Long empresa_id;
	private String name;
	private String city;
	private String phone;
	private String address;
	private String bairro;
	private String lat;
	private String lng;
	private String workHours;
	private String marcaBandeira;
	private String urlRevisoes;
	private String agendaonlineMarca;
	private String agendaonlineEmpresa;

	/**
	 * The table is replaced only after the whole reply parsed; on any failure it is kept and
	 * false is returned.
	 */
	public boolean downloadList() {
		SQLiteDatabase db = null;
		try {
			JSONArray json = new JSONArray(Config.downloadUrl(LIST_REQUEST, new String[]{"1"}, new String[]{"1"}));
			List<ContentValues> rows = new ArrayList<ContentValues>();
			for (int i = 0; i < json.length(); i++) {
				JSONObject company = json.getJSONObject(i).getJSONObject("Company");
				ContentValues values = new ContentValues();
				values.put("company_id", company.getLong("id"));
				for (String column : COLUMNS) {
					values.put(column, company.isNull(column) ? null : company.getString(column));
				}
				values.put("created", Config.hojeString());
				values.put("modified", Config.hojeString());
				rows.add(values);
			}

			db = new MyAppDbHelper(getContext()).getWritableDatabase();
			db.delete("companies", null, null);
			for (ContentValues values : rows) {
				db.insert("companies", null, values);
			}
			return true;
		} catch (Exception e) {
			Log.e("ERRO", "Erro downloadList Companies: " + e.getMessage());
			return false;
		} finally {
			if (db != null) db.close();
		}
	}

	/**
	 * Loads the dealer whose empresa_id matches, or, when only company_id was set, whose
	 * company_id matches (purchase proposals carry the company id). The ids are left as set, so
	 * the object can be reused; with no match the fields keep their values.
	 */
	public void readByEmpresaId() {
		String column = (empresa_id != null) ? "empresa_id" : "company_id";
		Long id = (empresa_id != null) ? empresa_id : company_id;
		SQLiteDatabase db = new MyAppDbHelper(getContext()).getReadableDatabase();
		try {
			Cursor cursor = db.query("companies", null, column + " = ?", new String[]{String.valueOf(id)}, null, null, null);
			if (cursor.moveToFirst()) {
				populateDetails(cursor);
			}
			cursor.close();
		} finally {
			db.close();
		}
	}

	public List<ModelDealer> getList() {
		return query(null, null);
	}

	/**
	 * One row per dealer, by name: {_id, company_id, empresa_id, name, address, city,
	 * marca_bandeira}, with "" for empty columns.
	 */
	public ArrayList<String[]> comboEmpresas() {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		SQLiteDatabase db = new MyAppDbHelper(getContext()).getReadableDatabase();
		try {
			Cursor cursor = db.query("companies", new String[]{"_id", "company_id", "empresa_id", "name", "address", "city", "marca_bandeira"},
					null, null, null, null, "name");
			while (cursor.moveToNext()) {
				String[] row = new String[7];
				for (int i = 0; i < row.length; i++) {
					row[i] = cursor.isNull(i) ? "" : cursor.getString(i);
				}
				rows.add(row);
			}
			cursor.close();
		} finally {
			db.close();
		}
		return rows;
	}

	public ArrayList<ConcessionariaListViewItem> getAllEmpresas() {
		return getEmpresas(null, null);
	}

	public ArrayList<ConcessionariaListViewItem> getEmpresasByCompanyId(String companyId) {
		return getEmpresas("company_id = ?", companyId);
	}

	public ArrayList<ConcessionariaListViewItem> getEmpresasByMarca(String marca) {
		return getEmpresas("marca_bandeira = ?", marca);
	}

	private ArrayList<ConcessionariaListViewItem> getEmpresas(String where, String arg) {
		ArrayList<ConcessionariaListViewItem> list = new ArrayList<ConcessionariaListViewItem>();
		for (ModelDealer dealer : query(where, arg)) {
			// The address line joins street, neighbourhood and city, e.g. "Av. X, 10 - Centro - Cidade".
			String address = dealer.address;
			if (!dealer.bairro.equals("")) address += " - " + dealer.bairro;
			if (!dealer.city.equals("")) address += " - " + dealer.city;

			ConcessionariaListViewItem item = new ConcessionariaListViewItem(dealer.name, dealer.phone, address,
					dealer.lat + "," + dealer.lng, -1, dealer.workHours);
			item.setMarcaBandeira(dealer.marcaBandeira);
			item.setAgendaonlineMarca(dealer.agendaonlineMarca);
			item.setAgendaonlineEmpresa(dealer.agendaonlineEmpresa);
			item.setEmpresaId(String.valueOf(dealer.empresa_id));
			item.setCompanyId(String.valueOf(dealer.company_id));
			list.add(item);
		}
		return list;
	}

	private List<ModelDealer> query(String where, String arg) {
		List<ModelDealer> list = new ArrayList<ModelDealer>();
		SQLiteDatabase db = new MyAppDbHelper(getContext()).getReadableDatabase();
		try {
			Cursor cursor = db.query("companies", null, where, where == null ? null : new String[]{arg}, null, null, "name");
			while (cursor.moveToNext()) {
				ModelDealer dealer = new ModelDealer();
				dealer.setCompany_id(cursor.getLong(cursor.getColumnIndex("company_id")));
				dealer.setEmpresa_id(cursor.getLong(cursor.getColumnIndex("empresa_id")));
				dealer.populateDetails(cursor);
				list.add(dealer);
			}
			cursor.close();
		} finally {
			db.close();
		}
		return list;
	}

	/**
	 * True when a preferred dealer is stored but no longer among the downloaded dealers, so the
	 * client must choose a new one. An empty table or no stored dealer gives false.
	 */
	public static boolean verifyPreferredDealer(Context context) {
		String empresaId = Config.getPreferencesString(Config.ULTIMA_EMPRESAID_SELECIONADA, context);
		if (empresaId.equals("")) return false;

		SQLiteDatabase db = new MyAppDbHelper(context).getReadableDatabase();
		try {
			return DatabaseUtils.queryNumEntries(db, "companies") > 0
					&& DatabaseUtils.queryNumEntries(db, "companies", "empresa_id = ?", new String[]{empresaId}) == 0;
		} finally {
			db.close();
		}
	}

	public void clear() {
		SQLiteDatabase db = new MyAppDbHelper(getContext()).getWritableDatabase();
		db.delete("companies", null, null);
		db.close();
	}

	/**
	 * Null text columns become "".
	 */
	private void populateDetails(Cursor cursor) {
		name = text(cursor, "name");
		city = text(cursor, "city");
		phone = text(cursor, "phone");
		address = text(cursor, "address");
		bairro = text(cursor, "bairro");
		lat = text(cursor, "lat");
		lng = text(cursor, "lng");
		workHours = text(cursor, "work_hours");
		marcaBandeira = text(cursor, "marca_bandeira");
		urlRevisoes = text(cursor, "url_revisoes");
		agendaonlineMarca = text(cursor, "agendaonline_marca");
		agendaonlineEmpresa = text(cursor, "agendaonline_empresa");
	}

	private static String text(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return cursor.isNull(index) ? "" : cursor.getString(index);
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setCompany_id(Long company_id) {
		this.company_id = company_id;
	}

	public Long getEmpresa_id() {
		return empresa_id;
	}

	public void setEmpresa_id(Long empresa_id) {
		this.empresa_id = empresa_id;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	/**
	 * Null until a dealer was read; "" when the dealer has no brand.
	 */
	public String getMarcaBandeira() {
		return marcaBandeira;
	}

	public String getUrlRevisoes() {
		return urlRevisoes;
	}

	public String getAgendaonlineMarca() {
		return agendaonlineMarca;
	}

	public String getAgendaonlineEmpresa() {
		return agendaonlineEmpresa;
	}
}
