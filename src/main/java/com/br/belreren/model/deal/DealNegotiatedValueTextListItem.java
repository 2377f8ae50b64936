/*
 * Text deal field for a money amount: it adds a number-formatting watcher with a "R$ " prefix to
 * the base text cell and switches the keyboard to digits. The base class still handles binding,
 * value tracking and callbacks.
 */
package com.br.belreren.model.deal;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import com.br.belreren.gson.DealInterfaceField;
import com.br.belreren.gson.EventDealField;
import com.br.belreren.helper.NumberTextWatcherCrm;

public class DealNegotiatedValueTextListItem extends DealTextListItem {

    public DealNegotiatedValueTextListItem(DealInterfaceField field, EventDealField eventField, DealItemCallback dealItemCallback, Context ctx) {
        super(field, eventField, dealItemCallback, ctx);
    }

    @Override
    protected TextWatcher getCustomTextWatcher(EditText edInfo) {
        return new NumberTextWatcherCrm(edInfo, "R$ ", "###,###,###.##", 2);
    }

    @Override
    protected void customizeEditText(EditText editText) {
        super.customizeEditText(editText);
        // Runs after the base setup, so this number input type replaces the plain text type set
        // there.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
}
