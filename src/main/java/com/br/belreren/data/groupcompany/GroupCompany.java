package com.br.belreren.data.groupcompany;

import java.io.Serializable;

/**
 * The car-dealer group (table group_company). usePlate tells whether cars are identified by
 * plate (true) or by chassis (false).
 */
public class GroupCompany implements Serializable {
	private Long groupCompanyId;
	private String name;
	private Boolean usePlate;

	public Long getGroupCompanyId() {
		return groupCompanyId;
	}

	public void setGroupCompanyId(Long groupCompanyId) {
		this.groupCompanyId = groupCompanyId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getUsePlate() {
		return usePlate;
	}

	public void setUsePlate(Boolean usePlate) {
		this.usePlate = usePlate;
	}
}
