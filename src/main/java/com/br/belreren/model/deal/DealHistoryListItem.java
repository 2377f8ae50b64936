/*
 * A read-only row showing a past value of a deal field, using the text cell layout. The field tag
 * is shown as the hint and the history value as the text. getView inflates the layout only for a
 * new view and caches its widgets in a ViewHolder kept as the view tag.
 */
package com.br.belreren.model.deal;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.br.belreren.Util;
import com.br.belreren.gson.EventDealField;
import com.br.belreren.helper.DetailsListItem;
import com.br.belreren.main_app.R;
import com.google.android.material.textfield.TextInputLayout;

public class DealHistoryListItem implements DetailsListItem {

    private EventDealField eventDealField;

    public DealHistoryListItem(EventDealField eventDealField) {
        this.eventDealField = eventDealField;
    }

    @Override
    public int getViewType() {
        // A recycled view must come from a cell of this type, since getView casts its tag to this
        // class's ViewHolder.
        return 1;
    }

    @Override
    public View getView(View view, LayoutInflater inflater, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            // Inflated without a parent, so layout params from the XML root are not applied.
            view = inflater.inflate(R.layout.cell_deal_text, null);
            holder = new ViewHolder();

            holder.edInfo = (EditText) view.findViewById(R.id.ed_info);
            holder.txtInputLayoutInfo = (TextInputLayout) view.findViewById(R.id.txt_input_layout_info);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.txtInputLayoutInfo.setHint(Util.capitalizeFirstCharOnly(eventDealField.getTag()));
        holder.edInfo.setText(eventDealField.getHistoryValue());
        // Disabled on every bind, because a recycled view is reused here and the row is never
        // editable.
        holder.edInfo.setEnabled(false);

        return view;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    class ViewHolder {
        EditText edInfo;
        TextInputLayout txtInputLayoutInfo;
    }

}
