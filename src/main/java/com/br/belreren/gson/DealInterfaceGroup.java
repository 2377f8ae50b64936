/*
 * Gson reads the group's id and name from idGrupo and nome. idGrupo is also the key of
 * DealInterfaceField's group id, so fields are grouped by matching that id.
 */
package com.br.belreren.gson;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DealInterfaceGroup implements Serializable {
    @SerializedName("idGrupo")
    private int idGroup;

    @SerializedName("nome")
    private String groupName;

    public int getIdGroup() {
        return idGroup;
    }

    public void setIdGroup(int idGroup) {
        this.idGroup = idGroup;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
