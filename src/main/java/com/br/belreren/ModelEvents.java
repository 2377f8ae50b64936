/*
 * Represents one scheduled event and writes it to or removes it from the local SQLite events table
 * through MyAppDbHelper. save builds a ContentValues row from the fields, inserts it and stores
 * the returned rowid as id. clear removes all rows and delete removes rows by server id. No
 * constructor takes a Context, so setContext must run before any database method. The static
 * getStatus turns known status texts into localized strings.
 */
package com.br.belreren;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.br.belreren.main_app.R;

public class ModelEvents {

    private Context context;
    private Long id;
    private Long server_id;
    private Long crm_id;
    private String date_picked;
    private String status;
    private String description;
    private String created;
    private String modified;
    /**
     * send_copy and confirmed must be set before save, which unboxes both; a null throws
     * NullPointerException and save returns false.
     */
    private Boolean send_copy;
    private Boolean confirmed;
    private Long car_id;
    private String license_plate;
    /**
     * Not written by save; kept only in memory.
     */
    private Long cliente_id;
    private Long empresa_id;
    private String date_confirmed;

    /**
     * Stamps created and modified with Config.hojeString at construction, so save writes the value
     * from when the object was built unless the setters replace it.
     */
    public ModelEvents() {
        setCreated(Config.hojeString());
        setModified(Config.hojeString());
    }

    /**
     * Deletes every events row with _id of 0 or more; unlike delete, nothing is caught, so
     * failures reach the caller.
     */
    public void clear() {
        MyAppDbHelper dbHelper = new MyAppDbHelper(this.getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.delete("events", "_id >= ?", new String[]{String.valueOf(0)});
        db.close();
    }

    /**
     * Removes rows whose server_id matches; a null id is converted to the text null, and errors
     * are only logged.
     */
    public void delete(Long server_event_id) {
        SQLiteDatabase db = null;
        try {
            MyAppDbHelper dbHelper = new MyAppDbHelper(this.getContext());
            db = dbHelper.getReadableDatabase();
            db.delete("events", "server_id = ?", new String[]{String.valueOf(server_event_id)});
        } catch (Exception ex) {
            Log.e("ERRO", "Erro ao excluir evento: " + ex.getMessage());
        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * Always inserts a new row and never updates. id receives insert's result, which is -1 when
     * SQLite rejects the row, and the method still returns true in that case. It returns false
     * only when an exception is thrown.
     */
    public boolean save() {
        boolean retorno = false;
        try {
            // send_copy is stored as the text true or false, while confirmed is stored as 0 or 1.
            String send_copy_string = "false";
            if (this.getSend_copy())
                send_copy_string = "true";

            String confirmed = "0";
            if (this.getConfirmed())
                confirmed = "1";

            SQLiteDatabase db = new MyAppDbHelper(this.getContext()).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("car_id", this.getCar_id());
            values.put("car_license_plate", this.getLicense_plate());
            values.put("date_picked", this.getDate_picked());
            values.put("description", this.getDescription());
            values.put("status", this.getStatus());
            values.put("confirmed", confirmed);
            values.put("server_id", this.getServer_id());
            // crm_id, date_confirmed and empresa_id are put only when set, leaving those columns
            // at their defaults otherwise; the other values are put even when null.
            if (this.getCrm_id() != null)
                values.put("crm_id", this.getCrm_id());
            values.put("send_copy", send_copy_string);
            values.put("created", this.getCreated());
            values.put("modified", this.getModified());
            if (this.getDate_confirmed() != null)
                values.put("date_confirmed", this.getDate_confirmed());

            if (this.getEmpresa_id() != null)
                values.put("empresa_id", this.getEmpresa_id());

            long newRow = db.insert("events", "NULL", values);

            db.close();

            this.setId(newRow);

            retorno = true;
        } catch (Exception ex) {
            Log.e("Error", "Error:" + ex.getMessage());
        }
        return retorno;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Long getCliente_id() {
        return cliente_id;
    }

    public void setCliente_id(Long cliente_id) {
        this.cliente_id = cliente_id;
    }

    public Long getCar_id() {
        return car_id;
    }

    public void setCar_id(Long car_id) {
        this.car_id = car_id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLicense_plate() {
        return license_plate;
    }

    public void setLicense_plate(String license_plate) {
        this.license_plate = license_plate;
    }

    public String getDate_picked() {
        return date_picked;
    }

    public void setDate_picked(String date_picked) {
        this.date_picked = date_picked;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public Boolean getSend_copy() {
        return send_copy;
    }

    public void setSend_copy(Boolean send_copy) {
        this.send_copy = send_copy;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
    }

    public Long getServer_id() {
        return server_id;
    }

    public void setServer_id(Long server_id) {
        this.server_id = server_id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCrm_id() {
        return crm_id;
    }

    public void setCrm_id(Long crm_id) {
        this.crm_id = crm_id;
    }

    public String getDate_confirmed() {
        return date_confirmed;
    }

    public void setDate_confirmed(String date_confirmed) {
        this.date_confirmed = date_confirmed;
    }

    public Long getEmpresa_id() {
        return empresa_id;
    }

    public void setEmpresa_id(Long empresa_id) {
        this.empresa_id = empresa_id;
    }

    /**
     * Maps the four known status texts to resource strings from c; any other status is returned
     * unchanged, and a null status throws from the switch.
     */
    public static String getStatus(String status, Context c) {
        switch (status) {
            case "AGUARDANDO CONFIRMACAO":
                return c.getString(R.string.schedule_waiting);
            case "AGENDAMENTO CONFIRMADO":
                return c.getString(R.string.schedule_confirmed);
            case "AGENDAMENTO NAO CONFIRMADO":
                return c.getString(R.string.schedule_not_confirmed);
            case "CANCELADO":
                return c.getString(R.string.canceled);
        }
        return status;
    }

    /**
     * Always returns an empty string.
     */
    public String getList() {
        return "";
    }

}
