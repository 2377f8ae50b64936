package com.br.belreren.gson;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of an EventDeal's "campos": the value given to an interface field. historyValue is
 * the text shown for it (an alternative's text instead of its id).
 */
public class EventDealField implements Serializable {
    @SerializedName("idCampo")
    private int idField;

    private String tag;

    @SerializedName("valor")
    private String value;

    @SerializedName("grupo")
    private int group;

    @SerializedName("valorHistorico")
    private String historyValue;

    public int getIdField() {
        return idField;
    }

    public void setIdField(int idField) {
        this.idField = idField;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public String getHistoryValue() {
        return historyValue;
    }

    public void setHistoryValue(String historyValue) {
        this.historyValue = historyValue;
    }
}
