/*
 * Plain data for one dealer row. The adapter reads the name, phone, address, coordinates and
 * hours, and the other fields (brand, online scheduling values, empresa and company ids) are held
 * for other code. The no-argument constructor sets the five text fields to empty strings and the
 * icon to -1. The brand, scheduling and id fields stay null until their setters are called.
 */
package com.br.belreren;

public class ConcessionariaListViewItem {
	/**
	 * Stored boxed but set in every constructor, so getIconeRid's unboxing cannot meet null.
	 */
	private Integer iconeRid;
	private String nameDealer, phoneDealer, addressDealer, latlngDealer, workHours;
    private String marcaBandeira;
    private String agendaonlineMarca, agendaonlineEmpresa;
    private String empresaId;
	private String companyId;



	/**
	 * Chains to the full constructor: empty name, phone, address, coordinates and hours, with icon
	 * -1.
	 */
	public ConcessionariaListViewItem(){
		this("","","","",-1, "");
	}

	public ConcessionariaListViewItem(String nameDealer,String phoneNumber, String addressDealer, String latlng, int icone, String workHours){
		this.nameDealer=nameDealer;
		this.phoneDealer=phoneNumber;
		this.addressDealer=addressDealer;
		this.latlngDealer=latlng;
		this.workHours=workHours;
		this.iconeRid= icone;
	}

	public int getIconeRid() {
		return iconeRid;
	}

	public void setIconeRid(int iconeRid) {
		this.iconeRid = iconeRid;
	}

	public String getNameDealer() {
		return nameDealer;
	}

	public void setNameDealer(String nameDealer) {
		this.nameDealer = nameDealer;
	}

	public String getPhoneDealer() {
		return phoneDealer;
	}

	public void setPhoneDealer(String phoneDealer) {
		this.phoneDealer = phoneDealer;
	}

	public String getAddressDealer() {
		return addressDealer;
	}

	public void setAddressDealer(String addressDealer) {
		this.addressDealer = addressDealer;
	}

	public String getLatlngDealer() {
		return latlngDealer;
	}

	public void setLatlngDealer(String latlngDealer) {
		this.latlngDealer = latlngDealer;
	}

	public String getWorkHours() {
		return workHours;
	}

	public void setWorkHours(String workHours) {
		this.workHours = workHours;
	}

    public String getMarcaBandeira() {
        return marcaBandeira;
    }

    public void setMarcaBandeira(String marcaBandeira) {
        this.marcaBandeira = marcaBandeira;
    }

    public String getAgendaonlineMarca() {
        return agendaonlineMarca;
    }

    public void setAgendaonlineMarca(String agendaonlineMarca) {
        this.agendaonlineMarca = agendaonlineMarca;
    }

    public String getAgendaonlineEmpresa() {
        return agendaonlineEmpresa;
    }

    public void setAgendaonlineEmpresa(String agendaonlineEmpresa) {
        this.agendaonlineEmpresa = agendaonlineEmpresa;
    }

	public String getEmpresaId() {
		return empresaId;
	}

	public void setEmpresaId(String empresaId) {
		this.empresaId = empresaId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
}
