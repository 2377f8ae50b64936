/*
 * Spinner deal field for a test-drive question's options. Each DealSelectionOption shows its value
 * and stores its id, and every change goes to the item callback with that id.
 */
package com.br.belreren.model.deal;

import android.content.Context;

import com.br.belreren.gson.DealInterfaceField;
import com.br.belreren.gson.EventDealField;

import java.util.ArrayList;

public class DealTestDriveQuestionSelectListItem extends DealSelectListItem<DealSelectionOption> {

    public DealTestDriveQuestionSelectListItem(DealInterfaceField field, EventDealField eventField, ArrayList<DealSelectionOption> items, Context ctx, DealItemCallback dealItemCallback) {
        super(field, eventField, items, ctx, dealItemCallback);
    }

    @Override
    protected String getItemValue(DealSelectionOption item) {
        return item.getValue();
    }

    @Override
    protected String getItemId(DealSelectionOption item) {
        return item.getId();
    }

    @Override
    public boolean shouldCallCallback() {
        // With the callback on, each changed answer reaches dealItemCallback together with the
        // field and its visibility.
        return true;
    }

    @Override
    protected boolean useIdAsValue() {
        return true;
    }
}
