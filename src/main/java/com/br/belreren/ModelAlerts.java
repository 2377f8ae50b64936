package com.br.belreren;

import android.util.Log;

/**
 * Fetches a client's alerts from the server, either the full list or just the count. client_id
 * must be set first. Each method returns the raw response text, or "Erro" if the request throws.
 */
public class ModelAlerts {

    private Long client_id;

    public String getAlertsList(){
        String data = "";
        try{
            // If client_id is unset, concatenation puts "null" into the path.
            String url = "/clients/retornaAlertasLista/"+getClient_id()+"/exibeTodos/true";

            data = Config.downloadUrl(url, null, null, 9000, 10000, "GET");

            Log.w("RESPONSE 2: ", data);

        }catch(Exception e){
            data = "Erro";
            Log.e("ERRO GET", "Alerts List erro:"+e.getMessage());
        }
        return data;
    }

    public String getAlertsQuantity(){
        String data = "";
        try{
            String url = "/clients/retornaAlertasQuantidade/" + getClient_id();

            // Uses smaller numeric arguments than getAlertsList for the same GET call.
            data = Config.downloadUrl(url, null, null, 1000, 1000, "GET");
        }catch (Exception e){
            data = "Erro";
            Log.e("ERRO GET", "Alerts Quantity erro:"+e.getMessage());
        }
        return data;
    }


    public Long getClient_id() {
        return client_id;
    }

    public void setClient_id(Long client_id) {
        this.client_id = client_id;
    }
}
