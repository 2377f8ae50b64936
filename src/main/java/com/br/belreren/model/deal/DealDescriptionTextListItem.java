/*
 * A multi-line free-text deal field. It keeps the base text item's behavior, drops its custom text
 * watcher, and lets the box grow from three to fifteen lines.
 */
package com.br.belreren.model.deal;

import android.content.Context;
import android.text.TextWatcher;
import android.widget.EditText;

import com.br.belreren.gson.DealInterfaceField;
import com.br.belreren.gson.EventDealField;

public class DealDescriptionTextListItem extends DealTextListItem {

    public DealDescriptionTextListItem(DealInterfaceField field, EventDealField eventField, DealItemCallback dealItemCallback, Context c) {
        super(field, eventField, dealItemCallback, c);
    }

    @Override
    protected TextWatcher getCustomTextWatcher(EditText edText) {
        return null;
    }

    @Override
    protected void customizeEditText(EditText edText) {
        super.customizeEditText(edText);

        // Applied after super, so these line settings take precedence over anything the base
        // method set.
        edText.setSingleLine(false);
        edText.setLines(3);
        edText.setMaxLines(15);
    }
}
