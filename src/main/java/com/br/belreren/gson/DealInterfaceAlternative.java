package com.br.belreren.gson;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of the "options" array of /car_deals/getInterfaceFor: an answer of a SELECT field.
 */
public class DealInterfaceAlternative implements Serializable {
    @SerializedName("idCampo")
    private int idField;

    @SerializedName("idAlternativa")
    private int idAlternative;

    @SerializedName("alternativa")
    private String alternative;

    public int getIdField() {
        return idField;
    }

    public int getIdAlternative() {
        return idAlternative;
    }

    public String getAlternative() {
        return alternative;
    }
}
