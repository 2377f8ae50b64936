/*
 * Base for deal fields edited in a text box. Binding fills the box from the current or stored
 * value, hooks a watcher that records each edit through changeCurrentValue, and lets subclasses
 * add a formatting watcher and input settings. The item callback fires only when the text switches
 * between empty and non-empty. The hasCalledCallback flag ties that callback to the next bind,
 * which then only keeps focus instead of rebuilding the box.
 */
package com.br.belreren.model.deal;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.br.belreren.Util;
import com.br.belreren.gson.DealInterfaceField;
import com.br.belreren.gson.EventDealField;
import com.br.belreren.main_app.R;
import com.google.android.material.textfield.TextInputLayout;

public abstract class DealTextListItem extends DealListItem<DealTextListItem.TextViewHolder> {

    /**
     * Set by textChanged when it calls back; read and cleared on the next bind.
     */
    private boolean hasCalledCallback = false;

    public DealTextListItem(DealInterfaceField field, EventDealField eventField, DealItemCallback dealItemCallback, Context ctx) {
        super(field, eventField, dealItemCallback, ctx);
    }

    @Override
    protected TextViewHolder createViewHolder(View view) {
        TextViewHolder textViewHolder = new TextViewHolder();
        textViewHolder.edInfo = (EditText) view.findViewById(R.id.ed_info);
        textViewHolder.txtInputLayoutInfo = (TextInputLayout) view.findViewById(R.id.txt_input_layout_info);
        return textViewHolder;
    }

    @Override
    protected void setViewHolderInfos(TextViewHolder viewHolder) {
        // Right after a callback caused by typing, the box is left as it is, so the user's text,
        // cursor and watchers are not reset; only focus is kept.
        if (hasCalledCallback) {
            if (!viewHolder.edInfo.hasFocus()) {
                viewHolder.edInfo.requestFocus();
            }
            hasCalledCallback = false;
            return;
        }

        // A fresh bind drops focus and hides the keyboard, so editing does not carry over into the
        // newly bound value.
        if (viewHolder.edInfo.hasFocus()) {
            viewHolder.edInfo.clearFocus();
            Util.hideSoftKeyboard(viewHolder.edInfo.getWindowToken());
        }

        // The holder may have been bound to another item, whose watchers call that item's
        // textChanged. They are removed first; otherwise edits here would also be written into the
        // other item.
        if (viewHolder.valueTextWatcher != null) {
            viewHolder.edInfo.removeTextChangedListener(viewHolder.valueTextWatcher);
        }
        viewHolder.valueTextWatcher = createValueTextWatcher();
        viewHolder.edInfo.addTextChangedListener(viewHolder.valueTextWatcher);

        if (viewHolder.customTextWatcher != null) {
            viewHolder.edInfo.removeTextChangedListener(viewHolder.customTextWatcher);
        }
        viewHolder.customTextWatcher = getCustomTextWatcher(viewHolder.edInfo);
        if (viewHolder.customTextWatcher != null)
            viewHolder.edInfo.addTextChangedListener(viewHolder.customTextWatcher);

        // The watchers are already attached, so this setText runs textChanged. When the current
        // value is null, it takes the event value and may fire the callback.
        if (currentValue != null)
            viewHolder.edInfo.setText(currentValue);
        else
            viewHolder.edInfo.setText(eventField.getValue());

        viewHolder.txtInputLayoutInfo.setHint(Util.capitalizeFirstCharOnly(field.getTag()));
        customizeEditText(viewHolder.edInfo);
        // Puts the cursor after the last character.
        viewHolder.edInfo.setSelection(viewHolder.edInfo.getText().toString().length());
        viewHolder.edInfo.setEnabled(isItemVisible() && !isHistory());
        viewHolder.edInfo.setVisibility(isItemVisible() ? View.VISIBLE : View.GONE);
        viewHolder.edInfo.setError(errorMsg);

        // Clears the flag the setText above may have set, so filling the box does not make the
        // next bind skip its work.
        hasCalledCallback = false;
    }

    private TextWatcher createValueTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                textChanged(s.toString());
            }
        };
    }

    protected void customizeEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setSingleLine(true);
        editText.setLines(1);
    }

    private void textChanged(String editedText) {
        // Example: from empty to "a" calls back, from "a" to "ab" does not, and from "ab" to ""
        // calls back again; every real change is stored. TextUtils.isEmpty treats null and ""
        // alike.
        if (currentValue == null || !currentValue.equals(editedText)) {
            if ((!TextUtils.isEmpty(editedText) && TextUtils.isEmpty(currentValue)) || (TextUtils.isEmpty(editedText) && !TextUtils.isEmpty(currentValue))) {
                hasCalledCallback = true;
                dealItemCallback.onInfoChanged(field, editedText, isItemVisible());
            }
            changeCurrentValue(editedText);
        }
    }

    protected abstract TextWatcher getCustomTextWatcher(EditText edInfo);

    @Override
    public boolean isEnabled() {
        return !super.isHistory();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.cell_deal_text;
    }

    @Override
    public int getViewType() {
        return 1;
    }

    @Override
    public boolean shouldCallCallback() {
        return true;
    }

    class TextViewHolder {
        TextWatcher valueTextWatcher;
        TextWatcher customTextWatcher;
        EditText edInfo;
        TextInputLayout txtInputLayoutInfo;
    }
}
