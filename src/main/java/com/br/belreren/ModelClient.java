/*
 * Holds one client's profile fields and moves them between a server JSON object, the local SQLite
 * users table, app preferences and the server tour paths. save parses the JSON into the fields,
 * and populateContentValues turns the non-null fields into a row. That row is inserted or updated
 * depending on whether id is set. The lookups query with getProjection and copy rows back through
 * loadFromCursor. Each database method opens its own MyAppDbHelper from the stored Context and
 * closes the database in finally, so a Context must be set before any of them runs; the static
 * tour methods use no instance state.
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
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelClient {

    private String first_name;
    private String last_name;
    private String email;

    private String birth_date;
    /**
     * Local _id in the users table; null means the client is not stored yet, which makes save
     * insert instead of update.
     */
    private Long id;
    /**
     * Taken from the JSON id key, stored in the server_id column and matched by getUserByServerId.
     */
    private Long server_id;
    private Long crmId;

    /**
     * Neither save nor loadFromCursor fills this; it is set only through setFacebook_id and reads
     * as 0 when unset.
     */
    private Long facebook_id;

    private String cpf;
    /**
     * Remote file name that the no-argument saveProfilePictureToLocalPath prefixes with th_ to
     * build the download URL.
     */
    private String profilePictureRemoteName;
    /**
     * Absolute path of the downloaded JPEG, written to the picture column; the no-argument
     * constructor starts it as an empty string, so populateContentValues writes empty rather than
     * skipping the column.
     */
    private String profilePictureLocalPath;
    private String phone;
    /**
     * Needed by every database and preference method; only the Context constructor or setContext
     * sets it.
     */
    private Context context;

    /**
     * Leaves context null, so setContext must be called before saving or loading.
     */
    public ModelClient() {
        setProfilePictureLocalPath("");
    }

    public ModelClient(Context c) { this.context = c; }

    /**
     * Copies the server JSON into this object and writes it to users, returning true on success.
     * It returns false when any step throws, including a missing email, first_name, last_name,
     * birth_date, cpf_cnpj, crm_id, id, chosen_company_name or chosen_company_id key.
     */
    public Boolean save(JSONObject jsonObject) {
        Boolean returnBool = false;
        SQLiteDatabase db = null;
        try {
            MyAppDbHelper dbHelper = new MyAppDbHelper(getContext());
            db = dbHelper.getWritableDatabase();

            // org.json getString returns the text null for a JSON null, so each string field maps
            // that text to an empty string.
            String email = (jsonObject.getString("email").equals("null")) ? "" : jsonObject.getString("email");
            String first_name = (jsonObject.getString("first_name").equals("null")) ? "" : jsonObject.getString("first_name");
            String last_name = (jsonObject.getString("last_name").equals("null")) ? "" : jsonObject.getString("last_name");
            String birth_date = (jsonObject.getString("birth_date").equals("null")) ? "" : jsonObject.getString("birth_date");

            // phone is optional: when the key is absent the field keeps whatever value it already
            // had.
            if (jsonObject.has("phone")) {
                String phone = (jsonObject.getString("phone").equals("null")) ? "" : jsonObject.getString("phone");
                setPhone(phone);
            }

            // A birth_date of false is also treated as no date.
            birth_date = (birth_date.equals("false")) ? "" : birth_date;

            String cpf = (jsonObject.getString("cpf_cnpj").equals("null")) ? "" : jsonObject.getString("cpf_cnpj");
            // crm_id becomes null rather than empty, so populateContentValues leaves the crm_id
            // column out.
            Long crmId = (jsonObject.getString("crm_id").equals("null")) ? null : jsonObject.getLong("crm_id");

            // Define o cliente no model
            this.setEmail(email);
            this.setFirst_name(first_name);
            this.setLast_name(last_name);
            this.setBirth_date(birth_date);
            this.setCpf(cpf);
            this.setCrmId(crmId);
            this.setServer_id(jsonObject.getLong("id"));

            String chosen_company_name = (jsonObject.getString("chosen_company_name").equals("null")) ? "" : jsonObject.getString("chosen_company_name");
            String chosen_company_id = (jsonObject.getString("chosen_company_id").equals("null")) ? "" : jsonObject.getString("chosen_company_id");

            // The chosen company is saved to preferences only when a name came back; the id is
            // then written even if it is empty.
            if (!chosen_company_name.equals("")) {
                Config.savePreferencesString(Config.ULTIMA_EMPRESA_SELECIONADA, chosen_company_name, getContext());
                Config.savePreferencesString(Config.ULTIMA_EMPRESAID_SELECIONADA, chosen_company_id, getContext());
            }


            // Insere cliente no banco
            ContentValues values = this.populateContentValues();

            long newRow = 0;
            // With a local id already set, the existing row is updated and keeps that id.
            // Otherwise insert returns the new rowid, or -1 when SQLite rejects the row, and that
            // value becomes id below.
            if (getId() != null) {
                newRow = getId();
                db.update("users", values, "_id = ?", new String[]{String.valueOf(getId())});
            } else {
                newRow = db.insert("users", "NULL", values);
            }

            Log.w("New Row", String.valueOf(newRow));

            this.setId(newRow);

            returnBool = true;

        } catch (Exception ex) {
            Log.e("ERRO AO SALVAR CLIENTE:", "erro:" + ex.getMessage());
        } finally {
            if (db != null) db.close();
        }
        return returnBool;
    }

    /**
     * Writes the current fields over the row with this object's id; does nothing when id is null,
     * and failures are only logged.
     */
    public void update() {
        SQLiteDatabase db = null;
        try {

            if (this.getId() == null) return ;

            MyAppDbHelper dbHelper = new MyAppDbHelper(getContext());
            db = dbHelper.getWritableDatabase();

            ContentValues values = this.populateContentValues();
            db.update("users", values, "_id = ?", new String[]{String.valueOf(getId())});

        } catch (Exception ex) {
            Log.e("ERRO", "Erro ao atualizar cadastro de cliente");
        } finally {
            if (db != null) db.close();
        }
    }


    /**
     * Loads the users row whose server_id matches id; a null id drops the filter and reads all
     * rows. Rows come newest created first and loadFromCursor runs for each, so with several
     * matches the fields end up holding the last, oldest row. With no match the fields stay
     * unchanged. Unlike save, exceptions propagate to the caller.
     */
    public void getUserByServerId(Long id) {
        SQLiteDatabase db = null;
        try {
            MyAppDbHelper dbHelper = new MyAppDbHelper(getContext());
            db = dbHelper.getReadableDatabase();

            String where = null;
            String [] where_values = null;

            if (id != null) {
                where = "server_id= ?";
                where_values = new String[]{String.valueOf(id)};
            }

            Cursor c = db.query("users",
                    getProjection(),
                    where,
                    where_values, null, null,
                    "created DESC");

            c.moveToFirst();

            if(c != null) {
                if (c.getCount() > 0) {
                    do {
                        loadFromCursor(c);
                    } while (c.moveToNext());
                }
            }

            c.close();

        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * Loads only the users row with the highest _id because of the limit of 1; on an empty table
     * the fields stay unchanged.
     */
    public void getDefaultClient() {
        SQLiteDatabase db = null;
        try {
            MyAppDbHelper dbHelper = new MyAppDbHelper(getContext());
            db = dbHelper.getReadableDatabase();


            Cursor c = db.query("users",
                    getProjection(),
                    null,
                    null, null, null,
                    "_id DESC", "1");

            c.moveToFirst();

            if(c != null) {
                if (c.getCount() > 0) {
                    do {
                        loadFromCursor(c);
                    } while (c.moveToNext());
                }
            }

            c.close();

        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * Copies this client into preferences via Config; getId() and getServer_id() must be non-null
     * or toString throws NullPointerException. server_car_id is stored only when given, and
     * facebook_id is written as 0 when unset because getFacebook_id defaults it.
     */
    public void saveUserToConfig(Long server_car_id) {
        Config.setFirstName(this.getContext(), this.getFirst_name());
        Config.setLastName(this.getContext(), this.getLast_name());

        HashMap<String, String> map = new HashMap<String, String>();

        map.put("userId", getId().toString());
        map.put("userEmail", this.getEmail());
        map.put("userCPF", this.getCpf());
        map.put("carPlaca", "");
        map.put("profile", String.valueOf(-1));
        map.put("profileString", this.getProfilePictureLocalPath());
        map.put("changed", "0");
        map.put("server_user_id", getServer_id().toString());

        if (server_car_id != null) {
            map.put("server_car_id", String.valueOf(server_car_id));
        }

        map.put("updated", Config.hojeString());
        map.put("facebook_id", String.valueOf(this.getFacebook_id()));

        Config.savePreferences(map, this.getContext());
    }


    /**
     * Downloads the image at urlAddress, re-encodes it as JPEG at quality 100 into a file from
     * Config.createImageFile, and stores its absolute path. A stream that BitmapFactory cannot
     * decode gives a null bitmap, so compress throws and the error is logged. Any failure leaves
     * the path unchanged. The database is not touched here, so update or save must run afterwards
     * to persist the path.
     */
    public void saveProfilePictureToLocalPath(String urlAddress) {

        try {
            URL url = new URL(urlAddress);
            Bitmap b = BitmapFactory.decodeStream(url.openStream());

            File f = Config.createImageFile(this.getContext());
            OutputStream os = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();

            this.setProfilePictureLocalPath(f.getAbsolutePath());
            Log.w("PROFILE LOCAL", this.getProfilePictureLocalPath());

        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

    }


    /**
     * Builds the thumbnail URL from Config.urlRemotePictures, then /th_, then the remote name; a
     * null remote name yields th_null.
     */
    public void saveProfilePictureToLocalPath() {
        this.saveProfilePictureToLocalPath(Config.urlRemotePictures + "/th_" + this.getProfilePictureRemoteName());
    }


    /**
     * Deletes every users row with _id of 0 or more, which covers all rowids SQLite assigns
     * automatically; errors are only logged.
     */
    public void clear() {
        SQLiteDatabase db = null;
        try {
            MyAppDbHelper dbHelper = new MyAppDbHelper(getContext());
            db = dbHelper.getReadableDatabase();

            db.delete("users", "_id >= ?", new String[]{String.valueOf(0)});

        } catch (Exception ex) {
            Log.e("ERROR", "getUserById:" + ex.getMessage());
        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * Sends the field names and values to the clients edit2 path for the server user id held by
     * Config. It returns the raw response, or an empty string when the call throws.
     */
    public String updateFieldsOnServer(String[] fields, String[] values) {
        String result = "";
        try {
            result = Config.downloadUrl("/clients/edit2/" + Config.getServerUserId(this.getContext()), fields, values);
        } catch (Exception ex) {
            Log.w("ERRO", "..."+ ex.getMessage());
        }
        return result;
    }


    /*
        TOURS
     */
    public static Boolean exibeTelaTour(Long client_id, String tela) {
        // Returns true only when the response parses as a JSON array with no elements; a non-empty
        // array, a non-array reply or any thrown error gives false. client_id must be non-null
        // because it is converted before the try.
        Boolean resultado = false;
        String [] fields = new String [] {
                "data[ClientsTour][client_id]",
                "data[ClientsTour][tela]"
        };

        String [] values = new String [] {
                client_id.toString(),
                tela
        };

        try {
            String url = "/clientsTours/exibeTelaTour/" + client_id.toString();
            String result = Config.downloadUrl(url, fields, values);

            JSONArray ja = new JSONArray(result);

            if (ja.length() == 0) resultado = true;

        } catch (Exception ex) {
            Log.w("ERRO", "..."+ ex.getMessage());
        }
        return resultado;
    }

    /**
     * Sends the client, the screen and a viewed value of 1 to the add2 path; the response is
     * ignored and errors are only logged.
     */
    public static void telaTourVista(Long client_id, String tela) {
        String [] fields = new String [] {
                "data[ClientsTour][client_id]",
                "data[ClientsTour][tela]",
                "data[ClientsTour][viewed]"
        };

        String [] values = new String [] {
                client_id.toString(),
                tela,
                "1"
        };

        try {
            String url = "/clientsTours/add2/" + client_id.toString();
            Config.downloadUrl(url, fields, values);
        } catch (Exception ex) {
            Log.w("ERRO", "..."+ ex.getMessage());
        }
    }

    /**
     * Sends the client id to the delete2 path for that client; as in the other tour calls, a null
     * client_id throws before the try.
     */
    public static void clearTour(Long client_id) {
        String [] fields = new String [] {
                "data[ClientsTour][client_id]"
        };

        String [] values = new String [] {
                client_id.toString(),
        };

        try {
            String url = "/clientsTours/delete2/" + client_id.toString();
            Config.downloadUrl(url, fields, values);
        } catch (Exception ex) {
            Log.w("ERRO", "..."+ ex.getMessage());
        }
    }


    /**
     * Only non-null fields are put, so a null field leaves its column untouched on update and at
     * its default on insert. modified and created are both stamped with Config.hojeString on every
     * call, updates included.
     */
    private ContentValues populateContentValues() {
        ContentValues values = new ContentValues();
        if (getEmail() != null) {
            values.put("email", getEmail());
        }
        if (getFirst_name() != null) {
            values.put("first_name", getFirst_name());
        }
        if (getLast_name() != null) {
            values.put("last_name", getLast_name());
        }
        if (getCpf() != null) {
            values.put("cpf_cnpj", getCpf());
        }
        if (getBirth_date() != null) {
            values.put("birth_date", getBirth_date());
        }
        if (getProfilePictureLocalPath() != null) {
            values.put("picture", getProfilePictureLocalPath());
        }
        if (getServer_id() != null) {
            values.put("server_id", getServer_id());
        }
        if (getCrmId() != null) {
            values.put("crm_id", getCrmId());
        }
        if (getPhone() != null) {
            values.put("phone", getPhone());
        }

        values.put("modified", Config.hojeString());
        values.put("created", Config.hojeString());

        return values;
    }

    /**
     * Column list shared by both lookups; loadFromCursor reads every column here except created
     * and modified.
     */
    private static String[] getProjection() {
        String[] projection = {
                "_id",
                "first_name",
                "last_name",
                "email",
                "cpf_cnpj",
                "birth_date",
                "picture",
                "server_id",
                "created",
                "modified",
                "crm_id",
                "phone"
        };
        return projection;
    }

    /**
     * SQL NULL text columns become empty strings, except picture, which becomes null. A NULL _id
     * becomes 0 while crm_id and server_id stay null.
     */
    private void loadFromCursor(Cursor c) {
        this.setFirst_name(c.isNull(c.getColumnIndex("first_name"))? "" : c.getString(c.getColumnIndex("first_name")));
        this.setLast_name(c.isNull(c.getColumnIndex("last_name"))? "" : c.getString(c.getColumnIndex("last_name")));
        this.setEmail(c.isNull(c.getColumnIndex("email"))? "" : c.getString(c.getColumnIndex("email")));
        this.setCpf(c.isNull(c.getColumnIndex("cpf_cnpj"))? "" : c.getString(c.getColumnIndex("cpf_cnpj")));
        this.setBirth_date(c.isNull(c.getColumnIndex("birth_date")) ? "" : c.getString(c.getColumnIndex("birth_date")));
        this.setId((c.isNull(c.getColumnIndex("_id")) ? 0L : c.getLong(c.getColumnIndex("_id"))));
        this.setCrmId(c.isNull(c.getColumnIndex("crm_id")) ? null : c.getLong(c.getColumnIndex("crm_id")));
        this.setServer_id(c.isNull(c.getColumnIndex("server_id")) ? null : c.getLong(c.getColumnIndex("server_id")));
        this.setProfilePictureLocalPath(!c.isNull(c.getColumnIndex("picture")) ? c.getString(c.getColumnIndex("picture")) : null);
        this.setPhone(!c.isNull(c.getColumnIndex("phone")) ? c.getString(c.getColumnIndex("phone")) : "");
    }


    // **************************************************************
    // GETTERS AND SETTERS
    // **************************************************************

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setBirth_date(String birth_date) {
        this.birth_date = birth_date;
    }

    public String getBirth_date() {
        return birth_date;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public Long getServer_id() {
        return server_id;
    }

    public void setServer_id(Long server_id) {
        this.server_id = server_id;
    }

    /**
     * Plain concatenation with a space, so a null part appears as the text null.
     */
    public String getFullName() {
        return this.first_name + " " + this.last_name;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getProfilePictureRemoteName() {
        return profilePictureRemoteName;
    }

    public void setProfilePictureRemoteName(String profilePictureRemoteName) {
        this.profilePictureRemoteName = profilePictureRemoteName;
    }

    public String getProfilePictureLocalPath() {
        return profilePictureLocalPath;
    }

    public void setProfilePictureLocalPath(String profilePictureLocalPath) {
        this.profilePictureLocalPath = profilePictureLocalPath;
    }

    /**
     * Returns 0 instead of null when no id was set.
     */
    public Long getFacebook_id() {
        if (this.facebook_id == null)
            return 0L;
        return facebook_id;
    }

    public void setFacebook_id(Long facebook_id) {
        this.facebook_id = facebook_id;
    }

    public Long getCrmId() {
        return crmId;
    }

    public void setCrmId(Long crmId) {
        this.crmId = crmId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
