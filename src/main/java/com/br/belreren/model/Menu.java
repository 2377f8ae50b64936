/*
 * Maps menu entries to rows of the local "menus" table and back. save inserts one row built by
 * populateContentValues. getList reads every row in id order through getProjection and
 * loadFromCursor. clear empties the table before a refresh. Each call opens its own helper and
 * database and closes it at the end, except clear when delete throws. Instances are filled either
 * by loadFromCursor or by a caller that sets the fields and a context before save.
 */
package com.br.belreren.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.br.belreren.MyAppDbHelper;

import java.util.ArrayList;
import java.util.List;

public class Menu {
    private Long id;
    private String name;
    private String url;
    private String icon;
    private Boolean openOutside;
    private Context context;
    private String displayName;
    private String badge;

    public Menu() {
    }

    /**
     * Builds the helper from the context given to setContext, so that must be set first. Any
     * exception is logged and swallowed, and the database is closed in finally.
     */
    public void save() {
        SQLiteDatabase db = null;
        try {
            MyAppDbHelper mHelper = new MyAppDbHelper(getContext());
            db = mHelper.getReadableDatabase();
            db.insert("menus", "NULL", populateContentValues());
        } catch (Exception e) {
            Log.e("SAVE MENU", "Erro ao salvar: " + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns whatever was read before a failure instead of throwing, since exceptions are only
     * logged. An empty table gives an empty list.
     */
    public static List<Menu> getList(Context context) {
        SQLiteDatabase db = null;
        List<Menu> list = new ArrayList<>();
        try {
            MyAppDbHelper mHelper = new MyAppDbHelper(context);
            db = mHelper.getReadableDatabase();
            Cursor c = db.query("menus", getProjection(), null, null, null, null,
                    "id ASC");
            c.moveToFirst();
            // Each index stays -1 unless a name matches exactly. If a name repeats, the last
            // matching row wins.
            int idxNegociar = -1;
            int idxVender = -1;
            if (c != null && c.getCount() > 0) {
                do {
                    Menu menu = new Menu();
                    menu.loadFromCursor(c);
                    list.add(menu);
                    if (menu.getName().equals("Negociar um veículo")) {
                        idxNegociar = list.size() - 1;
                    } else if (menu.getName().equals("Vender meu veículo")) {
                        idxVender = list.size() - 1;
                    }
                } while (c.moveToNext());
            }
            c.close();

            // Moves the "Vender meu veículo" entry to sit right after "Negociar um veículo". For
            // example, [A, Negociar, B, Vender] gives indexes 1 and 3, and the result is [A,
            // Negociar, Vender, B]. When "Vender" comes first, its removal shifts "Negociar" down
            // by one.
            if (idxNegociar != -1 && idxVender != -1) {
                Menu m = list.remove(idxVender);
                list.add(idxVender < idxNegociar ? idxNegociar : idxNegociar+1, m);
            }
        } catch (Exception e) {
            Log.e("Menu List", "erro: " + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return list;
    }

    /**
     * Deletes every row whose id is zero or more. Unlike save and getList, exceptions here reach
     * the caller.
     */
    public static void clear(Context context) {
        MyAppDbHelper mHelper = new MyAppDbHelper(context);
        SQLiteDatabase database = mHelper.getReadableDatabase();
        String[] whereArgs = new String[1];
        whereArgs[0] = String.valueOf(0L);
        database.delete("menus", "id >= ?", whereArgs);
        database.close();
    }

    /**
     * Badge is added only when set, so a null badge is simply left out of the insert rather than
     * written explicitly.
     */
    private ContentValues populateContentValues() {
        ContentValues initialValues = new ContentValues();
        initialValues.put("id", getId());
        initialValues.put("name", getName());
        initialValues.put("url", getUrl());
        initialValues.put("icon", getIcon());
        initialValues.put("open_outside", getOpenOutside());
        initialValues.put("display_name", getDisplayName());
        if (getBadge() != null) {
            initialValues.put("badge", getBadge());
        }
        return initialValues;
    }

    private static String[] getProjection() {
        String[] projection = {"id", "name", "display_name", "url", "icon", "open_outside", "badge"};
        return projection;
    }

    /**
     * Null url and icon become empty strings, and open_outside is true only when the stored value
     * is 1. A null id and a null badge stay null.
     */
    private void loadFromCursor(Cursor c) {
        this.setId((c.isNull(c.getColumnIndex("id"))) ? null : c.getLong(c.getColumnIndex("id")));
        this.setName(c.getString(c.getColumnIndex("name")));
        this.setDisplayName(c.getString(c.getColumnIndex("display_name")));
        this.setUrl((c.isNull(c.getColumnIndex("url"))) ? "" : c.getString(c.getColumnIndex("url")));
        this.setIcon((c.isNull(c.getColumnIndex("icon"))) ? "" : c.getString(c.getColumnIndex("icon")));
        this.setOpenOutside(!c.isNull(c.getColumnIndex("open_outside")) && c.getInt(c.getColumnIndex("open_outside")) == 1);
        this.setBadge((c.isNull(c.getColumnIndex("badge"))) ? null : c.getString(c.getColumnIndex("badge")));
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Boolean getOpenOutside() {
        return openOutside;
    }

    public void setOpenOutside(Boolean openOutside) {
        this.openOutside = openOutside;
    }

    /**
     * Used only by save; Menu objects from getList never get a context.
     */
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }
}
