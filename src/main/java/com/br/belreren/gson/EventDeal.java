/*
 * Holds one deal-interface record that Gson maps to and from JSON with Portuguese keys, plus an
 * event id. The copy method makes a deep copy by writing the object to JSON and reading it back.
 */
package com.br.belreren.gson;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class EventDeal implements Serializable {
    @SerializedName("idRegistroInterface")
    private int idRegistryInterface;

    @SerializedName("idInterfaceNegociacao")
    private int idDealInterface;

    @SerializedName("ordem")
    private int order;

    @SerializedName("campos")
    private ArrayList<EventDealField> fields;

    private String idEvent;

    public int getIdRegistryInterface() {
        return idRegistryInterface;
    }

    public void setIdRegistryInterface(int idRegistryInterface) {
        this.idRegistryInterface = idRegistryInterface;
    }

    public int getIdDealInterface() {
        return idDealInterface;
    }

    public void setIdDealInterface(int idDealInterface) {
        this.idDealInterface = idDealInterface;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public ArrayList<EventDealField> getFields() {
        return fields;
    }

    public void setFields(ArrayList<EventDealField> fields) {
        this.fields = fields;
    }

    public String getIdEvent() {
        return idEvent;
    }

    public void setIdEvent(String idEvent) {
        this.idEvent = idEvent;
    }

    /**
     * The JSON round trip builds a new object and a new fields list with new EventDealField
     * instances, so editing the copy never touches the original. Any state Gson does not serialize
     * is lost in the copy.
     */
    public EventDeal copy() {

        Gson gson = new Gson();

        String json = gson.toJson(this, EventDeal.class);
        return gson.fromJson(json, EventDeal.class);
    }
}
