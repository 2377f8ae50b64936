/*
 * Gson reads the version text, id and active flag from modeloversao, idModeloVersao and ativo. The
 * setters also let code build or change one by hand. Unlike the other Gson classes here, it is not
 * Serializable.
 */
package com.br.belreren.gson;

import com.google.gson.annotations.SerializedName;

/**
 * One model version of /companies/buscaModeloVersaoCrm.
 */
public class ModelVersion {
    @SerializedName("modeloversao")
    private String modelVersion;

    @SerializedName("idModeloVersao")
    private int idModelVersion;

    @SerializedName("ativo")
    private boolean active;

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public int getIdModelVersion() {
        return idModelVersion;
    }

    public void setIdModelVersion(int idModelVersion) {
        this.idModelVersion = idModelVersion;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
