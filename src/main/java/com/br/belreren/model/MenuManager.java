/*
 * Keeps the local menu table in step with the server. updateMenuItens decides from a timestamp in
 * preferences whether a refresh is due. downloadMenuItens fetches the list for the current server
 * user and replaces each remote icon name with a local PNG path from downloadMenuIcon. It then
 * clears the table and saves every entry through Menu. setContext must be called first, because
 * preferences, the database and the files directory all come from that context.
 */
package com.br.belreren.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.br.belreren.Config;
import com.br.belreren.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuManager {

    private static final String TAG = "MENUS";
    /**
     * Preference key holding the time of the last refresh as written by Config.hojeString.
     */
    private static final String MENUS_LASTUPDATE = "menuslastupdate";
    /**
     * Minimum age, in hours, of the last refresh before a non-forced call downloads again.
     */
    private static final long INTERVAL_TO_UPDATE = 1;
    private Context context;


    /**
     * With forceUpdate it always downloads and returns true. Otherwise it downloads when no
     * timestamp is stored or Util.howManyHoursFromToday gives at least 1, returning true then and
     * false if skipped. The timestamp is saved even when the download failed, because
     * downloadMenuItens catches its own errors.
     */
    public Boolean updateMenuItens(boolean forceUpdate) {
        boolean update = false;
        Boolean result = true;
        if (forceUpdate) {
            this.downloadMenuItens();
            Config.savePreferencesString(MENUS_LASTUPDATE,
                    Config.hojeString(0, false, true), getContext());
        } else {
            String lastUpdate = Config.getPreferencesString(MENUS_LASTUPDATE,
                    getContext());
            if (lastUpdate.equals("")) {
                update = true;
            } else {
                long diff = Util.howManyHoursFromToday(lastUpdate);
                if (diff >= INTERVAL_TO_UPDATE)
                    update = true;
            }
            if (update) {
                this.downloadMenuItens();
                Config.savePreferencesString(MENUS_LASTUPDATE,
                        Config.hojeString(0, false, true), getContext());
                result = true;
            } else
                result = false;
        }
        return result;
    }


    private void downloadMenuItens() {
        try {
            String retorno = Config.downloadUrl(
                    "/menus/retornaLista/"
                            + Config.getServerUserId(getContext()),
                    null, null, 10000, 15000, "GET");
            JSONArray menus = new JSONArray(retorno);
            String iconPath;
            // Icons are fetched before the table is cleared, so an error in parsing leaves the old
            // menus in place. A null path keeps the remote icon name.
            for (int i = 0; i < menus.length(); i++) {
                iconPath = downloadMenuIcon(menus.getJSONObject(i)
                        .getJSONObject("Menu").getString("icon"));
                if (iconPath != null) {
                    menus.getJSONObject(i).getJSONObject("Menu")
                            .remove("icon");
                    menus.getJSONObject(i).getJSONObject("Menu")
                            .put("icon", iconPath);
                }
            }
            Menu.clear(getContext());
            // One Menu object is reused for every entry; url and badge are reset each pass so the
            // previous entry's values do not carry over.
            Menu menu = new Menu();
            menu.setContext(getContext());
            for (int i = 0; i < menus.length(); i++) {
                JSONObject menuObj = menus.getJSONObject(i)
                        .getJSONObject("Menu");
                // The server's "ordem" becomes the row id, so getList returns menus in the
                // server's order.
                menu.setId(menuObj.getLong("ordem"));
                menu.setName(menuObj.getString("name"));
                menu.setUrl(null);
                menu.setBadge(null);
                // org.json's getString turns a JSON null into the text "null", which is stored as
                // a null url.
                if (!menuObj.getString("url").equals("null"))
                    menu.setUrl(menuObj.getString("url"));
                if (!menuObj.has("badge")) {
                    // do nothing
                } else {
                    menu.setBadge(menuObj.getString("badge"));
                }
                menu.setDisplayName(menuObj.getString("display_name"));

                menu.setIcon(menuObj.getString("icon"));
                // Only the text "true" enables this; a JSON boolean true also reads as "true"
                // through getString.
                menu.setOpenOutside(menuObj.getString("abre_navegador_externo")
                        .equals("true"));
                menu.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Erro ao atualizar menus: " + e.getMessage());
        }
    }

    public Context getContext() {
        return context;
    }


    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the absolute path of a local PNG copy of the icon, or null on any failure. The copy
     * is always named with ".png" whatever the remote extension, e.g. "car.jpg" maps to "car.png"
     * in the app's external files directory. An existing file with that name is reused without
     * downloading.
     */
    private String downloadMenuIcon(String filename) {
        String urlFile = Config.urlRemotePictures + "/" + filename;
        try {
            // A filename without a dot throws here and the menu keeps its remote name.
            String justFilename = filename.substring(0, filename.lastIndexOf("."));
            // external storage
            File filesDir = getContext().getExternalFilesDir(null);
            // check if the file exists
            File imageFile = new File(filesDir + "/" + justFilename + ".png");
            // Rejects names whose resolved path leaves the files directory, such as ones
            // containing "../".
            if (!isInsideDir(new File(String.valueOf(filesDir)), imageFile)) {
                Log.e(TAG, "Nome de ícone inválido: " + filename);
                return null;
            }
            if (imageFile.exists()) {
                return imageFile.getAbsolutePath();
            }
            // if not, download it
            Bitmap img = BitmapFactory.decodeStream(new URL(urlFile)
                    .openStream());
            imageFile = new File(filesDir + "/" + justFilename + ".png");
            OutputStream os = new FileOutputStream(imageFile);
            img.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            os.close();
            return imageFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The added trailing
     * separator stops a sibling such as "files2" from matching the base "files".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
