/*
 * Gson reads the interface id from idInterfaceNegociacao and its groups from grupos. The class has
 * getters only, so nothing in it sets these fields apart from deserialization.
 */
package com.br.belreren.gson;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The "interface" object of /car_deals/getInterfaceFor.
 */
public class DealInterface implements Serializable {
    @SerializedName("idInterfaceNegociacao")
    private int idDealInterface;

    @SerializedName("grupos")
    private List<DealInterfaceGroup> groups;

    public int getIdDealInterface() {
        return idDealInterface;
    }

    public List<DealInterfaceGroup> getGroups() {
        return groups;
    }
}
