/*
 * A date field shown as day/month/year text with a date picker. Listeners are created once per
 * cell and act through holder.item. setViewHolderInfos points holder.item at the item being bound
 * and creates a fresh picker listener for that holder. Every text change flows into dateChanged,
 * which stores the value and calls the callback only when the field switches between empty and
 * filled.
 */
package com.br.belreren.model.deal;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;

import com.br.belreren.Util;
import com.br.belreren.gson.DealInterfaceField;
import com.br.belreren.gson.EventDealField;
import com.br.belreren.main_app.R;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;
import java.util.Calendar;

public class DealDateListItem extends DealListItem<DealDateListItem.DateViewHolder> {

    /**
     * Recreated on each bind so that a picked date is written into the holder this item was last
     * bound to.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener;

    public DealDateListItem(final DealInterfaceField field, EventDealField eventField, DealItemCallback dealItemCallback, Context c) {
        super(field, eventField, dealItemCallback, c);
    }

    @Override
    protected DateViewHolder createViewHolder(View cell) {
        final DateViewHolder viewHolder = new DateViewHolder();
        viewHolder.tvDate = (AutoCompleteTextView) cell.findViewById(R.id.tv_date);
        viewHolder.txtInputLayoutDate = (TextInputLayout) cell.findViewById(R.id.txt_input_layout_date);

        // Every text change goes through dateChanged of the item bound to the cell now, including
        // setText during bind and from the picker; a recycled cell may show another item.
        viewHolder.tvDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.item.dateChanged(editable.toString());
            }
        });

        viewHolder.tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get Current Date
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);


                DatePickerDialog datePickerDialog = new DatePickerDialog(ctx, R.style.AlertDialogTheme,
                        viewHolder.item.datePickerListener,
                        mYear, mMonth, mDay);
                datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                datePickerDialog.show();
            }
        });

        return viewHolder;
    }

    @Override
    protected void setViewHolderInfos(final DateViewHolder viewHolder) {
        // Before the setText below, so its text change reaches this item.
        viewHolder.item = this;
        // listener for the date picker
        datePickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                DecimalFormat fmt = new DecimalFormat("00");
                // The picker's month is zero-based, hence the +1. For example, dayOfMonth 5 and
                // monthOfYear 2 give "05/03/" followed by the year.
                viewHolder.tvDate.setText(fmt.format(dayOfMonth) + "/" + fmt.format(monthOfYear + 1) + "/" + year);
            }
        };

        // An edited currentValue wins over the stored event value, so a rebound row shows the
        // pending edit.
        viewHolder.tvDate.setText(currentValue != null ? currentValue : eventField.getValue());
        viewHolder.txtInputLayoutDate.setHint(Util.capitalizeFirstCharOnly(field.getTag()));
        // Hidden items are also disabled. In history mode the field stays visible but cannot be
        // edited.
        viewHolder.tvDate.setEnabled(isItemVisible() && !isHistory());
        viewHolder.tvDate.setVisibility(isItemVisible() ? View.VISIBLE : View.GONE);
        viewHolder.tvDate.setError(errorMsg);
    }

    @Override
    public boolean shouldCallCallback() {
        return true;
    }

    /**
     * Text equal to currentValue is ignored, which absorbs the echo of setText during bind. Going
     * from empty to a date, or back, notifies the callback; changing one date to another does not.
     * The new value is stored in either case.
     */
    private void dateChanged(String date) {
        if (currentValue != null && currentValue.equals(date)) {
            // do nothing
        } else {
            if ((!TextUtils.isEmpty(date) && TextUtils.isEmpty(currentValue)) ||
                    (TextUtils.isEmpty(date) && !TextUtils.isEmpty(currentValue))) {
                dealItemCallback.onInfoChanged(field, date, isItemVisible());
            }
            changeCurrentValue(date);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.cell_deal_date;
    }

    @Override
    public int getViewType() {
        return 3;
    }

    @Override
    public boolean isEnabled() {
        return !super.isHistory();
    }

    class DateViewHolder {
        AutoCompleteTextView tvDate;
        TextInputLayout txtInputLayoutDate;
        /**
         * Item bound to this cell most recently; the listeners read it when an event happens, not
         * when they are created.
         */
        DealDateListItem item;
    }
}
