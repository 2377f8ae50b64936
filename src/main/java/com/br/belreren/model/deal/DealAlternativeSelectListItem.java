/*
 * A select field whose options are alternatives, keeping the selected alternative's numeric id as
 * the event value instead of its text.
 */
package com.br.belreren.model.deal;

import android.content.Context;
import android.text.TextUtils;

import com.br.belreren.gson.DealInterfaceAlternative;
import com.br.belreren.gson.DealInterfaceField;
import com.br.belreren.gson.EventDealField;

import java.util.ArrayList;

public class DealAlternativeSelectListItem extends DealSelectListItem<DealInterfaceAlternative> {

    public DealAlternativeSelectListItem(DealInterfaceField field, EventDealField eventField, ArrayList<DealInterfaceAlternative> itemList,
                                         Context c, DealItemCallback dealItemCallback) {
        super(field, eventField, itemList, c, dealItemCallback);

        changeEventFieldValueToId();
    }

    /**
     * A stored value may hold an alternative's text. It is replaced by the matching id once at
     * construction, e.g. "Sim" with id 7 becomes "7". Empty values and text matching no
     * alternative are left unchanged.
     */
    private void changeEventFieldValueToId() {
        String previousValue = eventField.getValue();
        if (TextUtils.isEmpty(previousValue)) return;
        for (DealInterfaceAlternative item: getItemList()) {
            if (previousValue.equals(item.getAlternative())) {
                eventField.setValue(String.valueOf(item.getIdAlternative()));
                break;
            }
        }
    }

    @Override
    protected String getItemValue(DealInterfaceAlternative item) {
        return item.getAlternative();
    }

    @Override
    protected String getItemId(DealInterfaceAlternative item) {
        return String.valueOf(item.getIdAlternative());
    }

    @Override
    protected boolean useIdAsValue() {
        return true;
    }

    @Override
    public boolean shouldCallCallback() {
        return true;
    }
}
