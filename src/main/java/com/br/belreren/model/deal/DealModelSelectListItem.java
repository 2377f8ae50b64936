/*
 * Select row listing the versions of a car model. The list starts empty and is swapped in through
 * setModelVersionList. The stored value is the version id rather than its label.
 */
package com.br.belreren.model.deal;

import android.content.Context;

import com.br.belreren.gson.DealInterfaceField;
import com.br.belreren.gson.EventDealField;
import com.br.belreren.gson.ModelVersion;

import java.util.ArrayList;

public class DealModelSelectListItem extends DealSelectListItem<ModelVersion> {

    public DealModelSelectListItem(DealInterfaceField dealInterfaceField,
                                   EventDealField eventDealField,
                                   ArrayList<ModelVersion> modelVersionList,
                                   Context ctx,
                                   DealItemCallback callback) {
            super(dealInterfaceField, eventDealField, modelVersionList, ctx, callback);
    }

    @Override
    protected String getItemValue(ModelVersion modelVersion) {
        return modelVersion.getModelVersion();
    }

    @Override
    protected String getItemId(ModelVersion modelVersion) {
        return String.valueOf(modelVersion.getIdModelVersion());
    }

    /**
     * Replaces the options inherited from DealSelectListItem.
     */
    public void setModelVersionList(ArrayList<ModelVersion> modelVersionList) {
        this.itemList = modelVersionList;
    }

    /**
     * Returning false keeps checkFieldsDependency from replaying a saved model value to other
     * rows.
     */
    @Override
    public boolean shouldCallCallback() {
        return false;
    }

    @Override
    protected boolean useIdAsValue() {
    	return true;
    }
}
