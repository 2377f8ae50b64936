/*
 * Holds the values of one list row: a boxed Long id and twelve text fields, each written by its
 * own setter with no checks and kept exactly as given, so any field never set stays null.
 */
package com.br.belreren;

public class NegociarVeiculoListViewItem {
    /**
     * Boxed, so the id is null until setId is called rather than defaulting to 0.
     */
    private Long id;
    private String created_textView;
    private String profile_name_textView;
    private String finality;
    private String empresaName;
    /**
     * empresaId and crmId are kept as text, not numbers, so nothing is parsed here and callers
     * must compare them as strings.
     */
    private String empresaId;
    private String marca;
    private String modelo;
    private String extraInfo;
    private String crmId;
    private String statusCrm;
    private String licensePlate;
    private String content_textView;

    /**
     * Returns null when setId was never called; unboxing that into a long throws
     * NullPointerException.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCreated_textView() {
        return created_textView;
    }

    public void setCreated_textView(String created_textView) {
        this.created_textView = created_textView;
    }

    public String getProfile_name_textView() {
        return profile_name_textView;
    }

    public void setProfile_name_textView(String profile_name_textView) {
        this.profile_name_textView = profile_name_textView;
    }

    public String getFinality() {
        return finality;
    }

    public void setFinality(String finality) {
        this.finality = finality;
    }

    public String getEmpresaName() {
        return empresaName;
    }

    public void setEmpresaName(String empresaName) {
        this.empresaName = empresaName;
    }

    public String getEmpresaId() {
        return empresaId;
    }

    public void setEmpresaId(String empresaId) {
        this.empresaId = empresaId;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getCrmId() {
        return crmId;
    }

    public void setCrmId(String crmId) {
        this.crmId = crmId;
    }

    public void setStatusCrm(String statusCrm) {
        this.statusCrm = statusCrm;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getContent_textView() {
        return content_textView;
    }

    public void setContent_textView(String content_textView) {
        this.content_textView = content_textView;
    }
}
