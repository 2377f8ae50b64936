/*
 * A brand select field linked to a model field. Clearing the brand empties the model list at once.
 * Picking a brand starts ModelsFromServerTask, which shows a progress dialog and fills the shared
 * modelList off the main thread. On success it hands that list to the model item and reports the
 * selection through the base class.
 */
package com.br.belreren.model.deal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.br.belreren.CRMApp;
import com.br.belreren.Config;
import com.br.belreren.gson.Brand;
import com.br.belreren.gson.DealInterfaceField;
import com.br.belreren.gson.EventDealField;
import com.br.belreren.gson.ModelVersion;
import com.br.belreren.main_app.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealBrandSelectListItem extends DealSelectListItem<Brand> {

    private ArrayList<ModelVersion> modelList;
    private DealModelSelectListItem dealModelSelectListItem;

    public DealBrandSelectListItem(DealInterfaceField field, EventDealField eventField,
                                   ArrayList<Brand> itemList, Context c, DealItemCallback dealItemCallback,
                                   DealModelSelectListItem modelItem) {
        super(field, eventField, itemList, c, dealItemCallback);

        this.dealModelSelectListItem = modelItem;
    }

    @Override
    protected String getItemValue(Brand item) {
        // The brand id serves as both the shown value and the id.
        return item.getIdBrand();
    }

    @Override
    protected String getItemId(Brand item) {
        return item.getIdBrand();
    }

    @Override
    protected boolean useIdAsValue() {
        return true;
    }

    @Override
    public boolean shouldCallCallback() {
        return true;
    }

    @Override
    protected String getHint() {
        return ctx.getString(R.string.brand);
    }

    /**
     * With a brand, the base itemSelectionChanged runs right away and again from onPostExecute
     * once models load, so a successful pick reaches it twice.
     */
    @Override
    protected void itemSelectionChanged(Brand item) {
        if (item == null) {
            dealModelSelectListItem.setModelVersionList(new ArrayList<ModelVersion>());
            super.itemSelectionChanged(item);
        } else {
            new ModelsFromServerTask(ctx, item).execute();
            super.itemSelectionChanged(item);
        }
    }

    /**
     * Fills the outer modelList, so overlapping tasks share and reset the same list.
     */
    private class ModelsFromServerTask extends AsyncTask<Void, Void, String> {

        private Context context;
        private Brand marca;
        private ProgressDialog progressDialog;

        public ModelsFromServerTask(Context context, Brand selectedBrand) {
            this.context = context;
            this.marca = selectedBrand;
        }

        @Override
        protected void onPreExecute() {
            Resources res = CRMApp.getContext().getResources();
            progressDialog = ProgressDialog.show(context, "", res.getString(R.string.buscando_modelos), true);
            // Runs on the main thread before the download, giving each execution a fresh list to
            // fill.
            modelList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "ok";
            try {
                // Sends the brand id as the "data[Marca]" parameter; any exception while
                // downloading or parsing turns the result into an error text.
                String retorno = Config.downloadUrl("/companies/buscaModeloVersaoCrm",
                        new String[]{"data[Marca]"}, new String[]{marca.getIdBrand()});
                JSONArray jsModelos = new JSONArray(retorno);
                JSONObject jsModelo;
                for (int i = 0; i < jsModelos.length(); i++) {
                    jsModelo = jsModelos.getJSONObject(i);
                    ModelVersion modelVersion = new ModelVersion();
                    modelVersion.setModelVersion(jsModelo.getString("modeloversao"));
                    modelVersion.setIdModelVersion(jsModelo.getInt("idModeloVersao"));
                    modelVersion.setActive(jsModelo.getBoolean("ativo"));
                    modelList.add(modelVersion);
                }
            } catch (Exception e) {
                Log.e("ERRO", "Erro: " + e.getMessage());
                result = "Erro: " + e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();

            // Only the exact "ok" hands the list over; on error the model field keeps its previous
            // list and the failure is only logged.
            if (s.equals("ok")) {
                dealModelSelectListItem.setModelVersionList(modelList);
                DealBrandSelectListItem.super.itemSelectionChanged(marca);
            } else {
                Log.e("ERRO", "Erro ao exibir lista. " + s);
            }
        }
    }
}
