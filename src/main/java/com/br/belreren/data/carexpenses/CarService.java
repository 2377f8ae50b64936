/*
 * Carries one service order as string fields, each written by its own setter and read back
 * unchanged. Because every field is a String, default serialization covers the whole object, so it
 * can travel as an Intent or Bundle extra. Nothing is computed here: amounts and dates stay text,
 * so sorting or summing them needs parsing by the caller.
 */
package com.br.belreren.data.carexpenses;

import java.io.Serializable;

/**
 * One service order of a car, as listed by CarExpensesWeb.getOficinasFor. Values are display
 * text; urlAccess is the endpoint the details request sends.
 */
public class CarService implements Serializable {
    private String titleService;
    private String statusService;
    private String amountItens;
    private String amountServices;
    /**
     * amountSum is stored on its own, not derived from amountItens and amountServices, so it shows
     * whatever the setter received.
     */
    private String amountSum;
    private String dateService;
    private String urlAccess;
    /**
     * idEmpresa, idRelacionamentoOS and dataEmissao have setters but no getters here, though they
     * are still carried when the object is serialized.
     */
    private String idEmpresa;
    private String idRelacionamentoOS;
    private String dataEmissao;
    /**
     * Kept as text, so a number such as "00123" keeps its leading zeros.
     */
    private String numberOS;
    private String companyName;

    public String getTitleService() {
        return titleService;
    }

    public void setTitleService(String titleService) {
        this.titleService = titleService;
    }

    public String getStatusService() {
        return statusService;
    }

    public void setStatusService(String statusService) {
        this.statusService = statusService;
    }

    public String getAmountItens() {
        return amountItens;
    }

    public void setAmountItens(String amountItens) {
        this.amountItens = amountItens;
    }

    public String getAmountServices() {
        return amountServices;
    }

    public void setAmountServices(String amountServices) {
        this.amountServices = amountServices;
    }

    public String getAmountSum() {
        return amountSum;
    }

    public void setAmountSum(String amountSum) {
        this.amountSum = amountSum;
    }

    public String getDateService() {
        return dateService;
    }

    public void setDateService(String dateService) {
        this.dateService = dateService;
    }

    public String getUrlAccess() {
        return urlAccess;
    }

    public void setUrlAccess(String urlAccess) {
        this.urlAccess = urlAccess;
    }

    public void setIdEmpresa(String idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public void setIdRelacionamentoOS(String idRelacionamentoOS) {
        this.idRelacionamentoOS = idRelacionamentoOS;
    }

    public void setDataEmissao(String dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public String getNumberOS() {
        return numberOS;
    }

    public void setNumberOS(String numberOS) {
        this.numberOS = numberOS;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }
}
