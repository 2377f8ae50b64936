/*
 * Base for deal fields edited through a spinner; subclasses supply the items and say how each maps
 * to a display text and an id. On bind, the current value, or the stored event value if nothing
 * was edited yet, is matched against each item's id or display text. The adapter is then filled
 * with the display texts and the spinner is preselected. User picks flow through onItemSelected
 * into changeCurrentValue and, when the subclass allows, into the item callback with the picked
 * item's id.
 */
package com.br.belreren.model.deal;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.br.belreren.Util;
import com.br.belreren.gson.DealInterfaceField;
import com.br.belreren.gson.EventDealField;
import com.br.belreren.helper.FloatingTextSpinner;
import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.List;

public abstract class DealSelectListItem<ItemClass> extends DealListItem<DealSelectListItem.SelectViewHolder> implements AdapterView.OnItemSelectedListener {

    /**
     * Index of the chosen row; while binding, 0 also means no item matched.
     */
    private int selectedPos;
    protected ArrayList<ItemClass> itemList;

    public DealSelectListItem(DealInterfaceField field, EventDealField eventField, ArrayList<ItemClass> itemList, Context ctx, DealListItem.DealItemCallback dealItemCallback) {
        super(field, eventField, dealItemCallback, ctx);
        this.itemList = itemList;

        setHistory(false);
    }

    @Override
    protected SelectViewHolder createViewHolder(View view) {
        SelectViewHolder selectViewHolder = new SelectViewHolder();
        selectViewHolder.spinInfo = (FloatingTextSpinner) view.findViewById(R.id.spin_info);
        return selectViewHolder;
    }

    @Override
    protected void setViewHolderInfos(SelectViewHolder viewHolder) {
        // Detached first, so filling the adapter cannot fire onItemSelected with its first row.
        viewHolder.spinInfo.setOnItemSelectedListener(null);

        viewHolder.spinInfo.setHint(Util.capitalizeFirstCharOnly(getHint()));

        String valueToCompare;
        // A value already edited on this item takes priority over the one stored on the event
        // field.
        if (currentValue != null)
            valueToCompare = currentValue;
        else
            valueToCompare = eventField.getValue();

        ArrayList<String> itemDisplayValueList = new ArrayList<String>();
        selectedPos = 0;
        // Every item is compared, so when several match, the last match decides the position.
        for (ItemClass item : getItemList()) {
            itemDisplayValueList.add(getItemValue(item));
            String itemToCompareValue;
            if (useIdAsValue())
                itemToCompareValue = getItemId(item);
            else
                itemToCompareValue = getItemValue(item);

            // getItemId and getItemValue must not return null here, or equals throws.
            if (itemToCompareValue.equals(valueToCompare))
                selectedPos = itemDisplayValueList.size();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, itemDisplayValueList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        viewHolder.spinInfo.setAdapter(adapter);

        // When a stored value matches no item, no listener is attached. The spinner's default
        // selection is then never written over that value. Otherwise the listener is attached
        // before the selection, so the matched item is reported (a brand then loads its models).
        if (currentValue != null || TextUtils.isEmpty(valueToCompare) || selectedPos != 0) {
            viewHolder.spinInfo.setOnItemSelectedListener(this);
            viewHolder.spinInfo.setSelection(selectedPos, false);
        }

        // The spinner is read-only when the item is hidden or shows history, and a hidden item
        // also takes no layout space.
        viewHolder.spinInfo.setEnabled(isItemVisible() && !isHistory());
        viewHolder.spinInfo.setVisibility(isItemVisible() ? View.VISIBLE : View.GONE);
        viewHolder.spinInfo.setError(errorMsg);
    }

    @Override
    public boolean isEnabled() {
        return !super.isHistory();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position -1 is treated as no item and stored as an empty value.
        selectedPos = position;

        String newValue;
        if (position == -1)
            newValue = "";
        else if (useIdAsValue())
            newValue = getItemId(getItemList().get(position));
        else
            newValue = getItemValue(getItemList().get(position));

        // Only a real change is stored and reported; a pick whose value already equals the current
        // value does nothing.
        if (currentValue == null || !currentValue.equals(newValue)) {
            changeCurrentValue(newValue);

            ItemClass item;
            if (position == -1)
                item = null;
            else
                item = getItemList().get(position);
            itemSelectionChanged(item);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    protected abstract boolean useIdAsValue();

    /**
     * Sends the picked item's id, or "-1" when nothing is picked, together with the visibility.
     * When shouldCallCallback is false, the value is still stored by onItemSelected but nothing is
     * sent.
     */
    protected void itemSelectionChanged(ItemClass selectedItem) {
        if (shouldCallCallback()) {
            String info = "";
            if (selectedItem != null)
                info = getItemId(selectedItem);
            else
                info = "-1";

            dealItemCallback.onInfoChanged(field, info, isItemVisible());
        }
    }

    /**
     * Returns an empty string when the position is past the end, for example position 0 with an
     * empty item list.
     */
    protected String getValueForSelectedItem() {
        if (selectedPos < getItemList().size())
            return getItemValue(getItemList().get(selectedPos));
        else
            return "";
    }

    protected String getHint() {
        return field.getTag();
    }

    public ArrayList<ItemClass> getItemList() {
        return itemList;
    }

    protected abstract String getItemValue(ItemClass item);

    protected abstract String getItemId(ItemClass item);

    @Override
    protected int getLayoutId() {
        return R.layout.cell_deal_select;
    }

    /**
     * Differs from the text cell's 1, so the two cell kinds can be told apart.
     */
    @Override
    public int getViewType() {
        return 2;
    }

    static class SelectViewHolder {
        FloatingTextSpinner spinInfo;
    }
}
