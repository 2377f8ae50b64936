/*
 * A read-only reason id and description, taken from idMotivo and descricao. It has no setters, so
 * only Gson's reflection fills it.
 */
package com.br.belreren.gson;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of the "testdrive" array of /car_deals/getInterfaceFor.
 */
public class TestDriveReason implements Serializable {
    @SerializedName("idMotivo")
    private int idReason;

    @SerializedName("descricao")
    private String description;

    public int getIdReason() {
        return idReason;
    }

    public String getDescription() {
        return description;
    }
}
