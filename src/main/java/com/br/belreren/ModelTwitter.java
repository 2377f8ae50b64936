/*
 * Keeps the local "tweets" table and the saved list of followed screen names in step with the
 * server. getSinceId and shrink read the table in descending key order, one to find a user's
 * newest tweet and the other to find a cut-off row, while clear empties it. getTwitterScreenNames
 * downloads the list for the company id in ultimaEmpresaIdSelecionada and, when asked, joins the
 * screen names with ";" and stores them through Config preferences. setContext must be called
 * first, since every database and preference call builds its helper from that context.
 */
package com.br.belreren;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelTwitter {
    private Context context;
    /**
     * Company id appended to the list URL path; empty until a caller sets it.
     */
    public String ultimaEmpresaIdSelecionada = "";

    /**
     * Returns the highest tweet_id stored for the user, or 0 when there is none; the query sorts
     * descending with a limit of 1, so the loop reads at most one row.
     */
    public Long getSinceId(String twitterUser) {
        Long max = 0L;
        MyAppDbHelper myDbHelper = new MyAppDbHelper(this.context);
        SQLiteDatabase db = myDbHelper.getReadableDatabase();
        String where = "screen_name" + " = ?";
        Cursor cur = db.query("tweets", new String[]{"_id","tweet_id"}, where, new String[]{twitterUser}, null, null, "tweet_id DESC", "1");
        cur.moveToFirst();
        if (cur != null && cur.getCount() > 0) {
            do {
                max = cur.getLong(cur.getColumnIndex("tweet_id"));
            } while (cur.moveToNext());
        } else
            Log.e("Nenhum registro ?:", "nada");
        cur.close();
        db.close();
        return max;
    }

    public void clear() {
        MyAppDbHelper dbHelper = new MyAppDbHelper(this.getContext());
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        // Matches every row whose _id is at least 0, so all stored tweets are removed.
        sqLiteDatabase.delete("tweets", "_id >= ?", new String[]{String.valueOf(0)});
        sqLiteDatabase.close();
    }

    /**
     * Keeps the 500 newest rows by _id: it fetches up to 501 ids newest first, and only when 501
     * come back does the loop run, ending on the oldest fetched id. For ids 1 to 600, that is 100,
     * so rows 1 to 100 are deleted and 500 remain.
     */
    public void shrink() {
        MyAppDbHelper dbHelper = new MyAppDbHelper(this.getContext());
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();

        String orderColumn = "_id";
        Cursor cur = sqLiteDatabase.query("tweets", new String[]{"_id"}, null, null, null, null, orderColumn + " DESC", "501");
        cur.moveToFirst();

        Long _id = 0L;

        if (cur != null && cur.getCount() > 0) {
            if (cur.getCount() > 500) {
                do {
                    _id = cur.getLong(cur.getColumnIndex("_id"));
                } while (cur.moveToNext());
            }
        } else
            Log.e("Nenhum registro ?:", "nada");
        cur.close();

        // Still 0 when 500 or fewer rows exist, so nothing is deleted.
        if (_id != 0) {
            sqLiteDatabase.delete("tweets", "_id <= ?", new String[]{String.valueOf(_id)});
        }
        sqLiteDatabase.close();
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Expects a JSON array whose items each hold a "Tweet" string that is itself JSON with a
     * screen_name; items "a" and "b" are saved as "a;b". Any parse error is logged and nothing is
     * saved.
     */
    public void processAndSaveTwitterScreenNames(String resultTxt) {
        try {
            JSONArray jsonArr = new JSONArray(resultTxt);
            String screen_names = "";

            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject item = jsonArr.getJSONObject(i);
                JSONObject tweetObj = new JSONObject(item.getString("Tweet"));
                if (!screen_names.isEmpty()) {
                    screen_names = screen_names + ";";
                }
                screen_names = screen_names + tweetObj.getString("screen_name");
            }

            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("screen_names", screen_names);
            Config.savePreferences(hashMap, this.context);
        } catch (Exception e) {
            Log.e("SCREEN NAMES", "Erro: " + e.getMessage());
        }
    }

    /**
     * Returns the raw response, or "ok" once it has been parsed and saved, or "" after any
     * exception.
     */
    public String getTwitterScreenNames(Boolean processAndSave) {
        String resultTxt = "";
        try {
            resultTxt = Config.downloadUrl("/tweets/retornaLista/" + ultimaEmpresaIdSelecionada, null, null, 10000, 10000, "GET");
            if (processAndSave) {
                processAndSaveTwitterScreenNames(resultTxt);
                resultTxt = "ok";
            }
        } catch (Exception e) {
            Log.e("ERRO GET", "TWITTER SCREEN NAMES erro:" + e.getMessage());
            resultTxt = "";
        }
        return resultTxt;
    }

    public String getTwitterScreenNames() {
        return this.getTwitterScreenNames(false);
    }
}
