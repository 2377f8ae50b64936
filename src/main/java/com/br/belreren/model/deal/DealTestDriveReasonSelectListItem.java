/*
 * Spinner deal field listing test-drive reasons. It shows each reason's description and stores its
 * numeric id as text. It never reports changes through the item callback, so the choice is only
 * kept as the field's current value.
 */
package com.br.belreren.model.deal;

import android.content.Context;

import com.br.belreren.gson.DealInterfaceField;
import com.br.belreren.gson.EventDealField;
import com.br.belreren.gson.TestDriveReason;

import java.util.ArrayList;

public class DealTestDriveReasonSelectListItem extends DealSelectListItem<TestDriveReason> {

    public DealTestDriveReasonSelectListItem(DealInterfaceField field, EventDealField eventField, ArrayList<TestDriveReason> testDriveReasons, Context ctx, DealItemCallback dealItemCallback) {
        super(field, eventField, testDriveReasons, ctx, dealItemCallback);
    }

    @Override
    protected String getItemValue(TestDriveReason item) {
        return item.getDescription();
    }

    @Override
    protected String getItemId(TestDriveReason item) {
        // The int id is turned into a string so it can be compared with the stored field value,
        // which is text.
        return String.valueOf(item.getIdReason());
    }

    @Override
    public boolean shouldCallCallback() {
        return false;
    }

    @Override
    protected boolean useIdAsValue() {
        return true;
    }
}
