/*
 * Builds the list of form rows for a deal and keeps those rows consistent while the user edits
 * them. The creation and edition constructors copy the interface groups, add an "others" group,
 * then turn each displayable field into a header plus one or more DealListItem rows, each paired
 * with its saved EventDealField or a new empty one. Each row gets this manager as its callback, so
 * a value or visibility change is sent to every row, each row checks whether it depends on the
 * changed field, and the adapter is refreshed. The history constructor builds DealHistoryListItem
 * rows from the saved fields instead. Validation and export walk the same list.
 */
package com.br.belreren.model.deal;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.br.belreren.CRMApp;
import com.br.belreren.Util;
import com.br.belreren.gson.DealInterfaceAlternative;
import com.br.belreren.gson.DealInterfaceField;
import com.br.belreren.gson.DealInterfaceGroup;
import com.br.belreren.gson.EventDeal;
import com.br.belreren.gson.EventDealField;
import com.br.belreren.helper.DetailsListAdapter;
import com.br.belreren.helper.DetailsListItem;
import com.br.belreren.main_app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DealManager implements DealListItem.DealItemCallback {
    /**
     * A copy of the interface groups, so the synthetic groups appended during loading do not go
     * into the record's own list.
     */
    private ArrayList<DealInterfaceGroup> dealFieldGroupList;
    /**
     * Source of saved values. It can stay null when creating a deal whose record has no events;
     * every lookup then yields a new empty field.
     */
    private EventDeal                     currentEventDeal;
    private DealRecordInfo                dealRecordInfo;
    /**
     * Stays null until setListAdapter is called. The callbacks skip the refresh while it is null,
     * which covers the replay run from the constructor.
     */
    private DetailsListAdapter listAdapter;
    private List<DetailsListItem>         detailsListItems;
    private Context                       ctx;
    /**
     * Brand used as the default value of the brand/model field when no brand was saved.
     */
    private String                        marcaBandeira;

    /**
     * Passes a null event, so the next constructor falls back to the record's first event, if
     * there is one.
     */
    public DealManager(DealRecordInfo dealRecordInfo, Context ctx, String pCarBrand) { //deal creation
    	this(dealRecordInfo, null, ctx, pCarBrand);
    }

    public DealManager(DealRecordInfo dealRecordInfo, EventDeal eventDeal, Context ctx, String pCarBrand) { //deal edition
        this.dealRecordInfo = dealRecordInfo;
        this.currentEventDeal = eventDeal;
        this.marcaBandeira = pCarBrand;

        // When no event is given, the first event of the record is used, so creating a deal on a
        // record with saved events starts from those values.
        if (currentEventDeal == null &&
                dealRecordInfo.getEventDealList() != null &&
                !dealRecordInfo.getEventDealList().isEmpty())
        {
            this.currentEventDeal = dealRecordInfo.getEventDealList().get(0);
        }

        if (!Util.isEmpty(dealRecordInfo.getDealInterface().getGroups())) {
            dealFieldGroupList   = new ArrayList<DealInterfaceGroup>(dealRecordInfo.getDealInterface().getGroups());
        } else {
            dealFieldGroupList = new ArrayList<DealInterfaceGroup>();
        }

        // ctx has to be set before loadDetailsListItems, which reads group names and row labels
        // through it.
        this.ctx             = ctx;
        this.listAdapter = null;

        // The rows have to exist before checkFieldsDependency, because it walks detailsListItems.
        loadDetailsListItems();

        // Replays the saved values so dependent rows start with the right visibility.
        checkFieldsDependency();
    }

    /**
     * Read-only construction from a saved event. dealRecordInfo, listAdapter and marcaBandeira are
     * left unset here, so getDealRecordInfo returns null for a manager built this way.
     */
    public DealManager(EventDealHistory eventDeal, Context ctx) {
        this.currentEventDeal = eventDeal;
        this.ctx              = ctx;

        if (!Util.isEmpty(eventDeal.getGroups())) {
            dealFieldGroupList   = new ArrayList<DealInterfaceGroup>(eventDeal.getGroups());
        } else {
            dealFieldGroupList = new ArrayList<DealInterfaceGroup>();
        }

        loadHistoryDealRecordFieldList();
    }

    /**
     * Puts each saved field under the group whose id equals the field's group. A header is added
     * only for a group that gets at least one field. A field whose group matches none of the
     * groups is not shown. Within a group, fields keep the event's order.
     */
    private void loadHistoryDealRecordFieldList() {
        detailsListItems = new ArrayList<DetailsListItem>();

        // Synthetic group 0 collects fields saved with group 0 under "others". It is appended
        // after the real groups, so it is listed after them.
        DealInterfaceGroup otherGroups = new DealInterfaceGroup();otherGroups.setGroupName(ctx.getString(R.string.others));otherGroups.setIdGroup(0);
        dealFieldGroupList.add(otherGroups);


        // Group -1 holds the deal description field, which loadDetailsListItems creates with group
        // -1.
        DealInterfaceGroup dealDescriptionGroup = new DealInterfaceGroup();dealDescriptionGroup.setGroupName(ctx.getString(R.string.deal_description));dealDescriptionGroup.setIdGroup(-1);
        dealFieldGroupList.add(dealDescriptionGroup);


        boolean addedGroupName;

        for (DealInterfaceGroup fieldGroup : dealFieldGroupList) {
            addedGroupName = false;

            for (EventDealField dealField : currentEventDeal.getFields()) {
                if (dealField.getGroup() != fieldGroup.getIdGroup()) {
                    continue;
                }

                if (!addedGroupName) {
                    detailsListItems.add(new ListHeader(fieldGroup.getGroupName()));

                    addedGroupName = true;
                }

                detailsListItems.add(new DealHistoryListItem(dealField));
            }
        }
    }


    /**
     * For each group, in list order with the appended group 0 last, walks all interface fields in
     * record order and adds a row for each field that belongs to it. The description header and
     * row are added last, outside any group.
     */
    private void loadDetailsListItems() {
        detailsListItems = new ArrayList<DetailsListItem>();

        List<String> availableInterestFields = getAvailableInterestFields();

        DealInterfaceGroup others = new DealInterfaceGroup();others.setGroupName(ctx.getString(R.string.others));others.setIdGroup(0);
        dealFieldGroupList.add(others);


        boolean addedGroupName = false;
        
         for (DealInterfaceGroup fieldGroup : dealFieldGroupList) {


             addedGroupName = false;

             for (DealInterfaceField dealField : dealRecordInfo.getDealInterfaceFieldList()) {
                 // Skips fields from another group and interest fields missing from the supported
                 // list. A field with an empty interest field passes this check; one with interest
                 // field "X" is skipped.
                 if ((dealField.getIdGroup() != fieldGroup.getIdGroup()) ||
                         ((!TextUtils.isEmpty(dealField.getInterestField())) && (!availableInterestFields.contains(dealField.getInterestField())))) {
                         continue;
                         
                 }

                 // Fields linked to client or vehicle data never become rows here.
                 if ((!TextUtils.isEmpty(dealField.getClientField())) ||
                         (!TextUtils.isEmpty(dealField.getVehicleField()))) {

                     continue;
                 }

                 // The header is added lazily, so a group with no displayable field gets no
                 // header.
                 if (!addedGroupName) {
                     detailsListItems.add(new ListHeader(fieldGroup.getGroupName()));

                     addedGroupName = true;
                 }

                 // An interest field can expand to more than one row, for example brand plus
                 // model. A plain field whose type is neither TEXTO nor SELECT produces no row.
                 if (!TextUtils.isEmpty(dealField.getInterestField())) {
                     detailsListItems.addAll(getInterestFields(dealField));
                 } else if ("TEXTO".equals(dealField.getFieldType())) {
                     detailsListItems.add(new DealNormalTextListItem(dealField, getEventDealField(dealField.getIdDealFieldInterface(), dealField.getTag(), dealField.getIdGroup()), this, ctx));
                 } else if ("SELECT".equals(dealField.getFieldType())) {
                     detailsListItems.add(new DealAlternativeSelectListItem(dealField, getEventDealField(dealField.getIdDealFieldInterface(), dealField.getTag(), dealField.getIdGroup()), getAlternatives(dealField.getIdDealFieldInterface()), ctx, this));
                 }
             }
         }
         
         // Synthetic description field with id -1 and group -1. Its saved value is found by id -1
         // and tag "Negociação", with the tag compared case-insensitively.
         DealInterfaceField descriptionField = new DealInterfaceField();
         descriptionField.setIdDealFieldInterface(-1);
         descriptionField.setIdGroup(-1);
         descriptionField.setFieldType("TEXTO");
         descriptionField.setTag("Negociação");

        detailsListItems.add(new ListHeader(ctx.getString(R.string.deal_description)));
        detailsListItems.add(new DealDescriptionTextListItem(descriptionField, getEventDealField(descriptionField.getIdDealFieldInterface(), descriptionField.getTag(), descriptionField.getIdGroup()), this, ctx));
    }
    
    public List<DetailsListItem> getDetailsListItems() {
        return detailsListItems;
    }

    /**
     * Interest field names that loadDetailsListItems accepts. Each one has a case in
     * getInterestFields.
     */
    private List<String> getAvailableInterestFields() {
        return Arrays.asList(
                "Marca",
                "PrevisaoFechamento",
                "ValorNegociado",
                "FezTestDrive",
                "Classificacao");
    }

    /**
     * Maps the interest name to a case number, then builds that case's rows. An unknown name
     * matches no case and yields an empty list. Any exception is logged and the list built so far
     * is returned, so the failing field is left out and the rest of the form still loads.
     */
    private ArrayList<DealListItem> getInterestFields(DealInterfaceField dIField) {
        ArrayList<DealListItem> clientFields = new ArrayList<DealListItem>();

        try {
            int idxField;

            switch (dIField.getInterestField()) {
                case "Marca":
                    idxField = 0;
                    break;
                case "FezTestDrive":
                    idxField = 1;
                    break;
                case "ValorNegociado":
                    idxField = 2;
                    break;
                case "PrevisaoFechamento":
                    idxField = 3;
                    break;
                case "Classificacao":
                    idxField = 4;
                    break;
                default:
                    idxField = -1;
                    break;
            }

            DealListItem brandListItem = null;

            switch (idxField) {
                case 0: //Brand/Models
                    // Turning the brand field into SELECT changes how children read it.
                    // checkParentDependency chooses its branch from the parent's type, so a brand
                    // value is matched as an alternative id.
                    dIField.setFieldType("SELECT");

                    // The clone is taken before the tag becomes "MARCA/MODELO". The model row
                    // keeps the same id and group but has tag "MODELO", so getEventDealField gives
                    // it a separate saved field. Its option list starts empty, and the brand row
                    // receives it so it can fill in the versions.
                    DealInterfaceField modelField = (DealInterfaceField)dIField.clone();
                    modelField.setTag("MODELO");

                    DealModelSelectListItem modelSelectListItem = new DealModelSelectListItem(modelField,
                            getEventDealField(modelField.getIdDealFieldInterface(), modelField.getTag(), modelField.getIdGroup()),
                            new ArrayList<>(),
                            ctx,
                            this);

                    // The brand row's saved value is looked up under this combined tag.
                    dIField.setTag("MARCA/MODELO");
                    
                    EventDealField theField = getEventDealField(dIField.getIdDealFieldInterface(), dIField.getTag(), dIField.getIdGroup());
                    // The default brand is applied only when nothing was saved. A saved brand is
                    // never overwritten.
                    if (TextUtils.isEmpty(theField.getValue())) {
                        if ( (marcaBandeira != null) && (!TextUtils.isEmpty(marcaBandeira)) ) {
                            theField.setValue(marcaBandeira);
                        }
                    }
                    
                    
                    // The brand options come from the record's brand list. The brand row is listed
                    // before the model row.
                    brandListItem = new DealBrandSelectListItem(dIField,
                            theField,
                            dealRecordInfo.getBrandList(),
                            ctx,
                            this,
                            modelSelectListItem);

                    clientFields.add(brandListItem);
                    clientFields.add(modelSelectListItem);

                    break;
                case 1: //Test Drive Question
                	
                    // The option labels come from the application context, not from ctx.
                    Resources res = CRMApp.getContext().getResources();
                    ArrayList<DealSelectionOption> options = new ArrayList<DealSelectionOption>();
                    
                    // The options carry "true" and "false" as ids. Children whose interest field
                    // is "FezTestDrive" turn these into "1" and "0" before matching an alternative
                    // id.
                    options.add(new DealSelectionOption("true", res.getString(R.string.sim)));
                    options.add(new DealSelectionOption("false", res.getString(R.string.nao)));
                	
                    dIField.setFieldType("SELECT");

                    clientFields.add(new DealTestDriveQuestionSelectListItem(dIField,
                            getEventDealField(dIField.getIdDealFieldInterface(), dIField.getTag(), dIField.getIdGroup()),
                            options,
                            ctx,
                            this));

                    // The reason row is a clone, so it shares the question's id and interest
                    // field. It differs only by tag, which gives it its own saved field. It names
                    // the question as its parent.
                    DealInterfaceField testDriveReasonField = (DealInterfaceField)dIField.clone();
                    testDriveReasonField.setTag("MOTIVO TEST DRIVE");
                    testDriveReasonField.setIdFieldFather(dIField.getIdDealFieldInterface());
                    // Trace: answer "false" reaches the reason row as "0", which equals this 0, so
                    // the reason is shown. "true" becomes "1", so the reason is hidden.
                    testDriveReasonField.setIdAlternativeFather(0);

                    clientFields.add(new DealTestDriveReasonSelectListItem(testDriveReasonField,
                            getEventDealField(testDriveReasonField.getIdDealFieldInterface(), testDriveReasonField.getTag(), testDriveReasonField.getIdGroup()),
                            dealRecordInfo.getTestDriveReasonList(),
                            ctx,
                            this));

                    break;
                // The negotiated value keeps its interface type. validateField treats "R$ 0,00" as
                // empty for this field.
                case 2: //Negotiated Value
                    DealNegotiatedValueTextListItem negotiatedValueItem = new DealNegotiatedValueTextListItem(dIField,
                            getEventDealField(dIField.getIdDealFieldInterface(), dIField.getTag(), dIField.getIdGroup()),
                            this,
                            ctx);

                    clientFields.add(negotiatedValueItem);

                    break;
                case 3: //Prev. Forecast
                    clientFields.add(new DealDateListItem(dIField,
                            getEventDealField(dIField.getIdDealFieldInterface(), dIField.getTag(), dIField.getIdGroup()),
                            this,
                            ctx));

                    break;
                case 4: //Deal Temperature
                    // Made a SELECT like the brand, so any child matches alternative ids against
                    // it.
                    dIField.setFieldType("SELECT");

                    clientFields.add(new DealTemperatureSelectListItem(dIField,
                            getEventDealField(dIField.getIdDealFieldInterface(), dIField.getTag(), dIField.getIdGroup()),
                            getDealTemperatureOptionList(),
                            ctx,
                            this));

                    break;
            }
        } catch (Exception e) {
            Log.e("ERROR", "DealManager - getInterestFields: " + e.toString());
        }
        
        return clientFields;
    }

    /**
     * Each string becomes an option whose id is the string itself and whose label is the same text
     * with only its first character capitalized.
     */
    private ArrayList<DealSelectionOption> getDealTemperatureOptionList() { 
    	List<String> temperatureList = new ArrayList<String>();
    	
    	ArrayList<DealSelectionOption> list = new ArrayList<DealSelectionOption>();
    	
    	for (String temp : temperatureList) {
    		list.add(new DealSelectionOption(temp, Util.capitalizeFirstCharOnly(temp)));
    	}
    	
    	return list;
    }
    
    /**
     * Método que busca no currentEventDeal o campo com o id e a
     * tag informados. Caso não exista, cria um campo vazio.
     * 
     * @param idInterfaceField
     * @param tag
     * @param idGroup
     */
    private EventDealField getEventDealField(int idInterfaceField, String tag, int idGroup) {

        // Returns the first saved field whose id matches and whose tag matches case-insensitively.
        // The object returned is the one inside currentEventDeal, so when a row edits it, the
        // event is changed too.
        if (currentEventDeal != null &&
                currentEventDeal.getFields() != null &&
                !currentEventDeal.getFields().isEmpty()) {
            for (EventDealField f : currentEventDeal.getFields()) {
                if (f.getIdField() == idInterfaceField &&
                        f.getTag().equalsIgnoreCase(tag)) { return f; }
            }
        }

        // The new field has value "" and the given group. It is not added to currentEventDeal.
        EventDealField emptyDealField = new EventDealField();
        emptyDealField.setIdField(idInterfaceField);
        emptyDealField.setTag(tag);
        emptyDealField.setValue("");
        emptyDealField.setGroup(idGroup);

        return emptyDealField;
    }

    /**
     * Returns the possible answers from a combo box drop down list
     *
     * @param field_id
     */
    private ArrayList<DealInterfaceAlternative> getAlternatives(int field_id) {
        // Keeps the alternatives whose field id equals field_id. A null or empty source list gives
        // an empty list.
        ArrayList<DealInterfaceAlternative> dIAltList = new ArrayList<DealInterfaceAlternative>();

        if (dealRecordInfo.getDealInterfaceAlternativeList() != null &&
                !dealRecordInfo.getDealInterfaceAlternativeList().isEmpty()) {
            for (DealInterfaceAlternative dIAlternative : dealRecordInfo.getDealInterfaceAlternativeList()) {
                if (dIAlternative.getIdField() == field_id) {
                    dIAltList.add(dIAlternative);
                }
            }
        }

        return dIAltList;
    }

    //FUNCTIONS TO VALIDATE THE DEAL FIELDS
    public boolean validateDealOnSave() {
        // Every item is checked and the loop never stops early, so each invalid row sets its own
        // error message. validateOnSave first clears the row's previous error.
        boolean isValid = true;

        for (DetailsListItem item : detailsListItems) {
            if ((item instanceof DealListItem) &&
                    (((DealListItem)item).validateOnSave() == false)) {
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Unlike validateOnSave, validateOnSuccess does not clear earlier errors, so a message set on
     * a previous run stays on rows that now pass.
     */
    public boolean validateDealOnSuccess() {
        boolean isValid = true;

        for (DetailsListItem item : detailsListItems) {
            if ((item instanceof DealListItem) &&
                    (((DealListItem)item).validateOnSuccess() == false)) {
                isValid = false;
            }
        }

        return isValid;
    }

    public boolean validateDealOnFailure() {
        boolean isValid = true;

        for (DetailsListItem item : detailsListItems) {
            if ((item instanceof DealListItem) &&
                    (((DealListItem)item).validateOnFailure() == false)) {
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Runs validateOnSuccess again, which also sets error messages, and collects the tags of the
     * failing rows with only their first character capitalized.
     */
    public ArrayList<String> getInvalidDealFieldsOnSuccess() {
        ArrayList<String> invalidFields = new ArrayList<String>();

        for (DetailsListItem item : detailsListItems) {
            if (!(item instanceof DealListItem)) {
                continue;
            }

            if (((DealListItem)item).validateOnSuccess() == false) {
                invalidFields.add(Util.capitalizeFirstCharOnly(((DealListItem)item).getField().getTag()));
            }
        }

        return invalidFields;
    }
    
    /**
     * Sets the same history flag on every form row. Headers are skipped.
     */
    public void setHistoryFields(boolean history) {
    	for (DetailsListItem item : detailsListItems) {
    		
    		if (!(item instanceof DealListItem)) {
    			continue;
    		}
    		
    		((DealListItem)item).setHistory(history);
    	}
    }
    
    /**
     * Only the first brand row is examined: the method returns after scanning it whether or not
     * the id was found. The id is compared with equals, so the match is exact and case-sensitive.
     * A match marks that row as history, and no match changes nothing.
     */
    public void setSelectedBrand(String brandId) {
    	for (DetailsListItem item : detailsListItems) {
    		
    		if (!(item instanceof DealBrandSelectListItem )) {
    			continue;
    		}
    		
    		DealBrandSelectListItem brandItem = (DealBrandSelectListItem)item;
    		
    		for (int index = 0; index < brandItem.getItemList().size(); index++) {
    			if (brandItem.getItemList().get(index)
    					.getIdBrand().equals(brandId)) {
    				brandItem.setHistory(true);
    				return;
    			}
    		}
    		return;
    	}
    }

    /**
     * The failure counterpart of getInvalidDealFieldsOnSuccess, with the same side effect on error
     * messages.
     */
    public ArrayList<String> getInvalidDealFieldsOnFailure() {
        ArrayList<String> invalidFields = new ArrayList<String>();

        for (DetailsListItem item : detailsListItems) {
            if (!(item instanceof DealListItem)) {
                continue;
            }

            if (((DealListItem)item).validateOnFailure() == false) {
                invalidFields.add(Util.capitalizeFirstCharOnly(((DealListItem)item).getField().getTag()));
            }
        }

        return invalidFields;
    }
    
    /**
     * For rows whose saved value is non-empty and that allow it, replays onInfoChanged as if the
     * user had just entered that value. A child becomes visible when its parent is replayed, and
     * visibility changes spread further through onItemVisibilityChanged. Model rows answer false,
     * so they never start a replay.
     */
    private void checkFieldsDependency() {
        String currentValue;

        for (DetailsListItem item : detailsListItems) {
            if ((item instanceof DealListItem)) {
                currentValue = ((DealListItem)item).getOriginalEventDealField().getValue();

                if (!TextUtils.isEmpty(currentValue) && ((DealListItem)item).shouldCallCallback()) {
                    onInfoChanged(((DealListItem)item).getField(), currentValue, ((DealListItem)item).isItemVisible());
                }
            }
        }
    }

    /**
     * Retorna um array somente com os EventDealFields visíveis
     * e preenchidos.
     */
    public ArrayList<EventDealField> getEventDealFields() {
        // Each row's getEventDealField writes its trimmed current value and its history value back
        // into the shared field. Rows that are hidden or empty return null and are left out.
        ArrayList<EventDealField> eventDealFields = new ArrayList<EventDealField>();
        EventDealField dealField;

        for (DetailsListItem item : detailsListItems) {
            if (!(item instanceof DealListItem)) {
                continue;
            }

            dealField = ((DealListItem)item).getEventDealField();

            if (dealField != null) {
                eventDealFields.add(dealField);
            }
        }

        return eventDealFields;
    }

    /**
     * Returns true at the first row whose value differs from its saved value. A hidden row is
     * compared against "", so a hidden row that has a saved value counts as changed.
     */
    private boolean hasInformationChanged() {
        for (DetailsListItem item : detailsListItems) {
            if ((!(item instanceof DealListItem)) ||
                    (!((DealListItem)item).hasValueChanged())) {
                continue;
            }

            return true;
        }

        return false;
    }

    public void setListAdapter(DetailsListAdapter listAdapter) {
        this.listAdapter = listAdapter;
    }

    /**
     * Sends the change to every row. Only the rows whose parent id equals originField's id react.
     * A row whose visibility flips calls onItemVisibilityChanged, which re-enters this manager for
     * its own children before this loop goes on. The adapter is refreshed once this pass ends.
     */
    @Override
    public void onInfoChanged(DealInterfaceField originField, String value, boolean fieldVisibility) {
        for (DetailsListItem item : detailsListItems) {
            if (!(item instanceof DealListItem)) {
                continue;
            }

            ((DealListItem)item).checkParentDependency(originField, value, fieldVisibility);
        }

        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same broadcast, but only the parent's visibility changes. Each child keeps the result of its
     * last value check.
     */
    @Override
    public void onItemVisibilityChanged(DealInterfaceField originField, boolean fieldVisibility) {
        for (DetailsListItem item : detailsListItems) {
            if (!(item instanceof DealListItem)) {
                continue;
            }

            ((DealListItem)item).checkParentDependency(originField, fieldVisibility);
        }

        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    public DealRecordInfo getDealRecordInfo() {
        return dealRecordInfo;
    }

    /**
     * Non-editable group title row. isEnabled returns false so it cannot be selected, and it
     * reports view type 0.
     */
    private class ListHeader implements DetailsListItem {
        private String title;

        public ListHeader(String title) {
            this.title = title;
        }

        @Override
        public View getView(View cellView, LayoutInflater inflater, ViewGroup viewGroup) {
            ListHeaderHolder holder;

            if (cellView == null) {
                cellView = (inflater.inflate(R.layout.header_list_cell, null));
                // The bottom padding is set only when the view is first inflated. A reused cell
                // already carries it from its holder.
                cellView.setPadding(0, 0, 0, 30);

                holder = new ListHeaderHolder();
                holder.tvTitle = (TextView) cellView.findViewById(R.id.tv_title);

                cellView.setTag(holder);
            } else {
                holder = (ListHeaderHolder)cellView.getTag();
            }

            setItemInfos(holder);

            return cellView;
        }

        private void setItemInfos(ListHeaderHolder holder) {
            holder.tvTitle.setText(title);
        }

        @Override
        public int getViewType() {
            return 0;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        class ListHeaderHolder {
            TextView tvTitle;
        }
    }
}
