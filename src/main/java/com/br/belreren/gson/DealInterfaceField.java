/*
 * Gson fills each field from the JSON key named on it. tag has no name annotation, so it is read
 * from the key "tag", its own field name. The setters let code change ids, type and parent links
 * after reading. clone gives a separate copy, so changing the copy leaves the field as it was
 * read.
 */
package com.br.belreren.gson;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of the "fields" array of /car_deals/getInterfaceFor. fieldType is "TEXTO" or
 * "SELECT"; idFieldFather 0 means the field has no parent.
 */
public class DealInterfaceField implements Serializable, Cloneable {
    /**
     * Read from idCampo, the same key DealInterfaceAlternative uses for the field an alternative
     * belongs to, so alternatives are matched to fields by this id.
     */
    @SerializedName("idCampo")
    private int idDealFieldInterface;

    /**
     * Read from idGrupo, the key DealInterfaceGroup uses for its own id, so each field is matched
     * to its group by this value.
     */
    @SerializedName("idGrupo")
    private int idGroup;

    @SerializedName("tipo")
    private String fieldType;

    private String tag;

    @SerializedName("campoInteresse")
    private String interestField;

    @SerializedName("campoCliente")
    private String clientField;

    @SerializedName("campoVeiculo")
    private String vehicleField;

    @SerializedName("idCampoPai")
    private int idFieldFather;

    @SerializedName("idAlternativaPai")
    private int idAlternativeFather;

    /**
     * The three required flags are read as JSON booleans; when a key is absent, Gson leaves the
     * flag at false.
     */
    @SerializedName("obrigatorio")
    private boolean required;

    @SerializedName("obrigatorioFechamentoPositivo")
    private boolean requiredOnSuccess;

    @SerializedName("obrigatorioFechamentoNegativo")
    private boolean requiredOnFailure;

    /**
     * Object.clone copies every field. All of them are primitives or Strings, so the copy shares
     * nothing that can change, and changing its ids through the setters leaves the source
     * untouched. Making it public lets other classes call it.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int getIdDealFieldInterface() {
        return idDealFieldInterface;
    }

    public void setIdDealFieldInterface(int idDealFieldInterface) {
        this.idDealFieldInterface = idDealFieldInterface;
    }

    public int getIdGroup() {
        return idGroup;
    }

    public void setIdGroup(int idGroup) {
        this.idGroup = idGroup;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getInterestField() {
        return interestField;
    }

    public String getClientField() {
        return clientField;
    }

    public String getVehicleField() {
        return vehicleField;
    }

    public int getIdFieldFather() {
        return idFieldFather;
    }

    public void setIdFieldFather(int idFieldFather) {
        this.idFieldFather = idFieldFather;
    }

    public int getIdAlternativeFather() {
        return idAlternativeFather;
    }

    public void setIdAlternativeFather(int idAlternativeFather) {
        this.idAlternativeFather = idAlternativeFather;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isRequiredOnSuccess() {
        return requiredOnSuccess;
    }

    public boolean isRequiredOnFailure() {
        return requiredOnFailure;
    }
}
