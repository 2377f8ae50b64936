/*
 * Plain text deal field that uses the base text cell unchanged.
 */
package com.br.belreren.model.deal;

import android.content.Context;
import android.text.TextWatcher;
import android.widget.EditText;

import com.br.belreren.gson.DealInterfaceField;
import com.br.belreren.gson.EventDealField;

public class DealNormalTextListItem extends DealTextListItem {

    public DealNormalTextListItem(DealInterfaceField field, EventDealField eventField, DealItemCallback dealItemCallback, Context ctx) {
        super(field, eventField, dealItemCallback, ctx);
    }

    @Override
    protected TextWatcher getCustomTextWatcher(EditText edInfo) {
        // Returning null tells the base class to attach no formatting watcher, so typed text is
        // stored exactly as entered.
        return null;
    }
}
