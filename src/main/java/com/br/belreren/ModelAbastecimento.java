package com.br.belreren;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fuel fills of a car (table abastecimentos; id is the server id, car_id the car's server id,
 * date dd/MM/yyyy, month_year and date_long in ms, tank_filled "1"/"0"). setContext and setCarId
 * must be called before the queries. A month is keyed as MM/yyyy, the key the server's delete
 * path receives. downloadAndSave reads POST /abastecimentos/retornaLista/{carId} (form
 * data[Abastecimento][client_id]), a JSON array of {"Abastecimento":{"id","car_id","date_fueled"
 * (yyyy-MM-dd),"created" (yyyy-MM-dd HH:mm:ss),"gas_type","unit_price","odometer","total_price",
 * "tank_filled","efficiency","gas_station"}}.
 */
public class ModelAbastecimento {

	private static final String LIST_REQUEST = "/abastecimentos/retornaLista/";

	private Context context;
	private Long id;
	private Long carId;
	private String date;
	private Double efficiency;
	private String fuelType;
	private Long monthYear;
	private String odometer;
	private boolean tankFilled;
	private double totalPaid;
	private double unitPrice;
	private String gasStation;
	private Long dateLong;
	private Double odometerInLastFill;
	private double litresSinceLastFill;

	public static void downloadAndSave(Context context, String carId, String clientId) throws Exception {
		JSONArray json = new JSONArray(Config.downloadUrl(LIST_REQUEST + carId,
				new String[]{"data[Abastecimento][client_id]"}, new String[]{clientId}));
		for (int i = 0; i < json.length(); i++) {
			JSONObject item = json.getJSONObject(i).getJSONObject("Abastecimento");
			ModelAbastecimento abastecimento = new ModelAbastecimento();
			abastecimento.setContext(context);
			abastecimento.setId(item.getLong("id"));
			abastecimento.setCarId(item.getLong("car_id"));
			abastecimento.setDate(Util.formataData(item.getString("date_fueled")));
			abastecimento.setMonthYear(Util.getLongDateFromDateString(Util.getFirstDayOfDate(abastecimento.getDate())));
			abastecimento.setDateLong(Util.getLongDateTimeFromDateString(item.getString("created"), "yyyy-MM-dd HH:mm:ss"));
			abastecimento.setFuelType(item.getString("gas_type"));
			abastecimento.setUnitPrice(item.getDouble("unit_price"));
			abastecimento.setTotalPaid(item.getDouble("total_price"));
			abastecimento.setOdometer(item.getString("odometer"));
			abastecimento.setTankFilled(item.getString("tank_filled").equals("1") || item.getString("tank_filled").equals("true"));
			abastecimento.setEfficiency(item.getDouble("efficiency"));
			abastecimento.setGasStation(item.getString("gas_station"));
			abastecimento.save();
		}
	}

	public boolean save() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("car_id", carId);
		values.put("date", date);
		values.put("efficiency", efficiency);
		values.put("fuel", fuelType);
		values.put("month_year", monthYear);
		values.put("odometer", odometer);
		values.put("tank_filled", tankFilled ? "1" : "0");
		values.put("total_paid", totalPaid);
		values.put("unit_price", unitPrice);
		values.put("gas_station", gasStation);
		values.put("date_long", dateLong);

		SQLiteDatabase db = new MyAppDbHelper(getContext()).getWritableDatabase();
		try {
			return db.insert("abastecimentos", null, values) != -1;
		} finally {
			db.close();
		}
	}

	/**
	 * Loads the car's latest fill; with none, getDate() stays null.
	 */
	public void getLastAbastecimento() {
		readFirst("car_id = ?", new String[]{String.valueOf(carId)}, "date_long DESC");
	}

	/**
	 * Loads the car's first fill after the given dd/MM/yyyy HH:mm:ss moment.
	 */
	public void getNextAbastecimentoForDate(String dateTime) {
		readFirst("car_id = ? AND date_long > ?",
				new String[]{String.valueOf(carId), String.valueOf(Util.getLongDateTimeFromDateString(dateTime))}, "date_long ASC");
	}

	/**
	 * Loads the car's last fill before the given dd/MM/yyyy HH:mm:ss moment.
	 */
	public void getPreviousAbastecimentoForDate(String dateTime) {
		readFirst("car_id = ? AND date_long < ?",
				new String[]{String.valueOf(carId), String.valueOf(Util.getLongDateTimeFromDateString(dateTime))}, "date_long DESC");
	}

	/**
	 * Sets the odometer of the car's last full-tank fill (null when there is none) and the litres
	 * bought after it, the base of the next km/l.
	 */
	public void getOdometerAndLitresSinceLastTankFilled() {
		odometerInLastFill = null;
		litresSinceLastFill = 0;
		SQLiteDatabase db = new MyAppDbHelper(getContext()).getReadableDatabase();
		try {
			Cursor cursor = db.query("abastecimentos", new String[]{"odometer", "date_long"}, "car_id = ? AND tank_filled = '1'",
					new String[]{String.valueOf(carId)}, null, null, "date_long DESC", "1");
			if (cursor.moveToFirst()) {
				odometerInLastFill = cursor.getDouble(0);
				Cursor litres = db.rawQuery("SELECT SUM(total_paid * 1.0 / unit_price) FROM abastecimentos WHERE car_id = ? AND date_long > ?",
						new String[]{String.valueOf(carId), cursor.getString(1)});
				if (litres.moveToFirst()) litresSinceLastFill = litres.getDouble(0);
				litres.close();
			}
			cursor.close();
		} finally {
			db.close();
		}
	}

	/**
	 * One row per month with fills, newest first: {label such as "Maio de 2024", total such as
	 * "R$ 250,00", key MM/yyyy}.
	 */
	public ArrayList<String[]> getSumPerMonthForCarId() {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		SimpleDateFormat label = new SimpleDateFormat("MMMM 'de' yyyy", new Locale("pt", "BR"));
		SimpleDateFormat key = new SimpleDateFormat("MM/yyyy");
		SQLiteDatabase db = new MyAppDbHelper(getContext()).getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery("SELECT month_year, SUM(total_paid) FROM abastecimentos WHERE car_id = ? GROUP BY month_year ORDER BY month_year DESC",
					new String[]{String.valueOf(carId)});
			while (cursor.moveToNext()) {
				Date month = new Date(cursor.getLong(0));
				rows.add(new String[]{
						Util.capitalizeFirstCharOnly(label.format(month)),
						"R$ " + Util.numberFormat(cursor.getDouble(1), "###,###.##", 2, false),
						key.format(month)});
			}
			cursor.close();
		} finally {
			db.close();
		}
		return rows;
	}

	public boolean deleteAllDataForCarId() {
		SQLiteDatabase db = new MyAppDbHelper(getContext()).getWritableDatabase();
		try {
			return db.delete("abastecimentos", "car_id = ?", new String[]{String.valueOf(carId)}) > 0;
		} finally {
			db.close();
		}
	}

	/**
	 * Deletes the car's fills of the month keyed MM/yyyy.
	 */
	public boolean deleteDataWithMonthYear(String monthYearKey) {
		Long month = Util.getLongDateFromDateString("01/" + monthYearKey);
		SQLiteDatabase db = new MyAppDbHelper(getContext()).getWritableDatabase();
		try {
			return db.delete("abastecimentos", "car_id = ? AND month_year = ?",
					new String[]{String.valueOf(carId), String.valueOf(month)}) > 0;
		} finally {
			db.close();
		}
	}

	public void clear() {
		SQLiteDatabase db = new MyAppDbHelper(getContext()).getWritableDatabase();
		db.delete("abastecimentos", null, null);
		db.close();
	}

	private void readFirst(String where, String[] args, String orderBy) {
		SQLiteDatabase db = new MyAppDbHelper(getContext()).getReadableDatabase();
		try {
			Cursor cursor = db.query("abastecimentos", null, where, args, null, null, orderBy, "1");
			if (cursor.moveToFirst()) {
				id = cursor.getLong(cursor.getColumnIndex("id"));
				date = cursor.getString(cursor.getColumnIndex("date"));
				efficiency = cursor.getDouble(cursor.getColumnIndex("efficiency"));
				fuelType = cursor.getString(cursor.getColumnIndex("fuel"));
				monthYear = cursor.getLong(cursor.getColumnIndex("month_year"));
				odometer = cursor.getString(cursor.getColumnIndex("odometer"));
				tankFilled = "1".equals(cursor.getString(cursor.getColumnIndex("tank_filled")));
				totalPaid = cursor.getDouble(cursor.getColumnIndex("total_paid"));
				unitPrice = cursor.getDouble(cursor.getColumnIndex("unit_price"));
				gasStation = cursor.getString(cursor.getColumnIndex("gas_station"));
				dateLong = cursor.getLong(cursor.getColumnIndex("date_long"));
			}
			cursor.close();
		} finally {
			db.close();
		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Long getCarId() {
		return carId;
	}

	public void setCarId(Long carId) {
		this.carId = carId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setEfficiency(Double efficiency) {
		this.efficiency = efficiency;
	}

	public String getFuelType() {
		return fuelType;
	}

	public void setFuelType(String fuelType) {
		this.fuelType = fuelType;
	}

	public void setMonthYear(Long monthYear) {
		this.monthYear = monthYear;
	}

	public String getOdometer() {
		return odometer;
	}

	public Double getOdometerDouble() {
		return Double.parseDouble(odometer);
	}

	public void setOdometer(String odometer) {
		this.odometer = odometer;
	}

	public boolean getTankFilled() {
		return tankFilled;
	}

	public void setTankFilled(boolean tankFilled) {
		this.tankFilled = tankFilled;
	}

	public double getTotalPaid() {
		return totalPaid;
	}

	public void setTotalPaid(double totalPaid) {
		this.totalPaid = totalPaid;
	}

	public double getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}

	public String getGasStation() {
		return gasStation;
	}

	public void setGasStation(String gasStation) {
		this.gasStation = gasStation;
	}

	public void setDateLong(Long dateLong) {
		this.dateLong = dateLong;
	}

	public Double getOdometerInLastFill() {
		return odometerInLastFill;
	}

	public double getLitresSinceLastFill() {
		return litresSinceLastFill;
	}
}
