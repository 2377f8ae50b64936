/*
 * Creates and migrates the app's local SQLite database. A new database runs onCreate, which builds
 * each table in its latest shape, while an older one runs onUpgrade, where each "oldVersion < N"
 * block brings the schema up to version N. The blocks run in ascending order, so a very old
 * database passes through every later step. Some create steps already yield a table in its final
 * form, so the ALTER statements that could repeat a column are wrapped in try/catch.
 */
package com.br.belreren;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class MyAppDbHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 123;
    /**
     * File name of the database inside the app's database directory.
     */
    public static final String DATABASE_NAME = "MyApp.db";

    public MyAppDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Runs only for a new database and skips onUpgrade entirely, so each table here must match
     * what the upgrade steps produce for existing users.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cars (_id INTEGER PRIMARY KEY,license_plate TEXT,model TEXT,marca TEXT,color TEXT,odometer TEXT,picture TEXT,ano_fabricacao TEXT,ano_modelo TEXT,server_id INTEGER,created TEXT,modified TEXT,efficiency TEXT,verified INTEGER,chassi TEXT )");
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY,first_name TEXT,last_name TEXT,email TEXT,cpf_cnpj TEXT,birth_date TEXT,password TEXT,picture TEXT,server_id INTEGER,created TEXT,modified TEXT,crm_id TEXT,phone TEXT )");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY,car_id INTEGER,car_license_plate TEXT,date_picked TEXT,description TEXT,status TEXT,confirmed TEXT,server_id INTEGER,crm_id INTEGER,send_copy TEXT,company_id INTEGER,empresa_id INTEGER,date_confirmed TEXT,created TEXT,modified TEXT )");
        // Read and trimmed by ModelTwitter; tweet_id is INTEGER so ordering by it is numeric.
        db.execSQL("CREATE TABLE tweets (_id INTEGER PRIMARY KEY,tweet_id INTEGER,screen_name TEXT,user_name TEXT,created_at TEXT,content TEXT,profile_image_url TEXT,media_url TEXT,created TEXT,modified TEXT )");
        db.execSQL("CREATE TABLE companies (_id INTEGER PRIMARY KEY,company_id INTEGER,name TEXT,city TEXT,phone TEXT,address TEXT,bairro TEXT,lat TEXT,lng TEXT,empresa_id INTEGER,work_hours TEXT,created TEXT,modified TEXT,marca_bandeira TEXT,url_revisoes TEXT,agendaonline_marca INTEGER,agendaonline_empresa INTEGER )");
        db.execSQL("CREATE TABLE IF NOT EXISTS marcas (_id INTEGER PRIMARY KEY,descricao TEXT,created TEXT,modified TEXT )");
        db.execSQL("CREATE TABLE IF NOT EXISTS companies_marcas (_id INTEGER PRIMARY KEY,empresa_id INTEGER,descricao TEXT,created TEXT,modified TEXT )");
        db.execSQL("CREATE TABLE IF NOT EXISTS propostas (_id INTEGER PRIMARY KEY,objetivo TEXT,marca TEXT,modelo TEXT,informacoes_adicionais TEXT,client_id INTEGER,empresa_id INTEGER,empresa TEXT,server_id INTEGER,crm_id INTEGER,created TEXT,modified TEXT,status_crm TEXT,license_plate TEXT )");

        // Gestao Local
        db.execSQL("CREATE TABLE IF NOT EXISTS routines (_id INTEGER PRIMARY KEY,name TEXT,date_verified TEXT,car_id INTEGER,client_id INTEGER )");
        // abastecimentos and menus use "id" as their key instead of "_id".
        db.execSQL("CREATE TABLE IF NOT EXISTS abastecimentos (id INTEGER PRIMARY KEY,car_id INTEGER,date TEXT,efficiency INTEGER,fuel TEXT,month_year INTEGER,odometer INTEGER,tank_filled TEXT,total_paid INTEGER,unit_price INTEGER,gas_station TEXT,date_long INTEGER )");
        db.execSQL("CREATE TABLE IF NOT EXISTS menus (id INTEGER PRIMARY KEY,name TEXT,display_name TEXT,url TEXT,open_outside INTEGER,icon TEXT,badge TEXT )");
        db.execSQL("CREATE TABLE IF NOT EXISTS server_routines (_id INTEGER PRIMARY KEY,routine_id INTEGER,name TEXT,dias INTEGER,description TEXT )");
        db.execSQL("CREATE TABLE IF NOT EXISTS group_company (_id INTEGER PRIMARY KEY,id INTEGER,name TEXT,car_use_plate INTEGER )");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The blocks are not exclusive: a database at version 110 runs every step from 111 to 123
        // in order.
        if (oldVersion < 103) {
            db.execSQL("ALTER TABLE companies ADD COLUMN marca_bandeira TEXT;");
        }

        if(oldVersion < 104){
            db.execSQL("ALTER TABLE companies ADD COLUMN url_revisoes TEXT;");
        }

        if (oldVersion < 105) {
            db.execSQL("CREATE TABLE IF NOT EXISTS routines (_id INTEGER PRIMARY KEY,name TEXT,date_verified TEXT,car_id INTEGER,client_id INTEGER )");
        }

        if (oldVersion < 106) {
            db.execSQL("CREATE TABLE IF NOT EXISTS abastecimentos (id INTEGER PRIMARY KEY,car_id INTEGER,date TEXT,efficiency INTEGER,fuel TEXT,month_year INTEGER,odometer INTEGER,tank_filled TEXT,total_paid INTEGER,unit_price INTEGER,gas_station TEXT,date_long INTEGER )");
        }

        if(oldVersion < 107){
            db.execSQL("ALTER TABLE cars ADD COLUMN efficiency TEXT;");
        }

        if(oldVersion < 108){
            db.execSQL("ALTER TABLE users ADD COLUMN crm_id TEXT;");
        }

        if (oldVersion < 110) {
            db.execSQL("CREATE TABLE IF NOT EXISTS menus (id INTEGER PRIMARY KEY,name TEXT,display_name TEXT,url TEXT,open_outside INTEGER,icon TEXT,badge TEXT )");
        }

        if (oldVersion < 111) {
            try {
                db.execSQL("ALTER TABLE menus ADD COLUMN display_name TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The 106 step already creates abastecimentos with date_long, so the ALTER may fail on a
        // duplicate column; the catch lets the upgrade go on.
        if (oldVersion < 112) {
            try {
                db.execSQL("ALTER TABLE abastecimentos ADD COLUMN date_long INTEGER;");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Copies month_year into date_long for every existing row, whether or not the ALTER
            // above succeeded.
            db.execSQL("UPDATE abastecimentos SET date_long = month_year");
        }

        // Ignored on failure, since the 110 step may already have created menus with badge.
        if (oldVersion < 113) {
            try {
                db.execSQL("ALTER TABLE menus ADD COLUMN badge TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 114) {
            db.execSQL("ALTER TABLE propostas ADD COLUMN status_crm TEXT;");
        }

        if (oldVersion < 115) {
            db.execSQL("ALTER TABLE propostas ADD COLUMN license_plate TEXT;");
        }

        if (oldVersion < 116) {
            try {
                // client_id may already exist from the 105 step, so any error here is silenced;
                // every routine is then stamped with the stored user id, read through the
                // application context, and only when one is stored.
                db.execSQL("ALTER TABLE routines ADD COLUMN client_id NUMBER;");
            } catch (Exception e) {
            }
            String userId = Config.getServerUserId(CRMApp.getContext());
            if (!TextUtils.isEmpty(userId)) {
                db.execSQL("UPDATE routines SET client_id=?;", new Object[]{userId});
            }
        }

        if (oldVersion < 117) {
            db.execSQL("ALTER TABLE cars ADD COLUMN verified NUMBER;");
        }

        if (oldVersion < 118) {
            try {
                db.execSQL("ALTER TABLE users ADD COLUMN phone TEXT;");
            } catch (Exception e) {
            }
        }

        if (oldVersion < 119) {
            // Both columns are added in the same step.
            db.execSQL("ALTER TABLE companies ADD COLUMN agendaonline_marca INTEGER;");
            db.execSQL("ALTER TABLE companies ADD COLUMN agendaonline_empresa INTEGER;");
        }

        if (oldVersion < 120) {
            db.execSQL("CREATE TABLE IF NOT EXISTS server_routines (_id INTEGER PRIMARY KEY,routine_id INTEGER,name TEXT,dias INTEGER,description TEXT )");
        }

        if (oldVersion < 121) {
            db.execSQL("ALTER TABLE cars ADD COLUMN chassi TEXT;");
        }

        if (oldVersion < 122) {
            // Created in final form, so no later step alters it.
            db.execSQL("CREATE TABLE IF NOT EXISTS group_company (_id INTEGER PRIMARY KEY,id INTEGER,name TEXT,car_use_plate INTEGER )");
        }

        // Ignored on failure, since the 120 step may already have created server_routines with
        // description.
        if (oldVersion < 123) {
            try {
                db.execSQL("ALTER TABLE server_routines ADD COLUMN description TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reuses onUpgrade: since oldVersion is then above newVersion, every block up to 123 has a
     * false check, so going from 124 to 123 runs no statements.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

}
