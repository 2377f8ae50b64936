package com.br.belreren.model.deal;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.br.belreren.gson.DealInterfaceField;
import com.br.belreren.gson.EventDealField;
import com.br.belreren.helper.DetailsListItem;
import com.br.belreren.main_app.R;

/**
 * Classe genérica que define um item do formulário da negociação.
 */
public abstract class DealListItem<ViewHolder> implements DetailsListItem {
    protected Context           ctx;
    protected DealInterfaceField field;
    protected EventDealField    eventField;
    protected String            currentValue;
    protected String            errorMsg;
    protected boolean           isParentVisible;
    protected boolean           isParentValueOK;
    protected DealItemCallback  dealItemCallback;
    private   boolean           history;

    public DealListItem(DealInterfaceField field, EventDealField eventField, DealItemCallback dealItemCallback, Context ctx) {
        this.field            = field;
        this.eventField       = eventField;
        this.dealItemCallback = dealItemCallback;
        this.ctx              = ctx;
        // A field with no father (id 0) starts visible. Any other field starts hidden on both
        // counts and needs a visible parent plus a matching value.
        isParentVisible       = (field.getIdFieldFather() == 0);
        isParentValueOK       = isParentVisible;
        currentValue          = null;
        errorMsg              = null;
        history               = false;
    }

    @Override
    public View getView(View cellView, LayoutInflater inflater, ViewGroup viewGroup) {
        ViewHolder holder;

        if (cellView == null) {
            cellView  = inflater.inflate(getLayoutId(), null);
            holder    = createViewHolder(cellView);

            cellView.setTag(holder);
        } else {
            // The cast assumes a recycled cell was inflated by an item with the same holder type.
            holder = (ViewHolder) cellView.getTag();
        }

        // This runs for new and recycled cells alike, so data left over from another item is
        // overwritten.
        setViewHolderInfos(holder);

        return cellView;
    }

    protected abstract int getLayoutId();
    protected abstract ViewHolder createViewHolder(View cellView);
    protected abstract void setViewHolderInfos(ViewHolder holder);

    /**
     * Método que define se um determinado campo deve ou não ser exibido
     * de acordo com o valor informado pelo usuário no campo-pai.
     * 
     * Quando a visibilidade deste item muda, o callback é chamado para
     * que os itens filhos deste item também sejam atualizados.
     * 
     * @param parentField     Campo que está sendo modificado pelo usuário.
     * @param parentValue     Valor do item-pai (relação 1-para-1 com UM campo).
     * @param isParentVisible Dependência do item-pai.
     */
    public void checkParentDependency(DealInterfaceField parentField, String parentValue, boolean isParentVisible) {
        int parentIdAlternative = 0;

        //se o parentField não for o meu Pai, passa a bola
        if (field.getIdFieldFather() != parentField.getIdDealFieldInterface()) {
            return;
        }

        // Visibility is read before the state changes so the callback fires only on a real change.
        // The manager then re-checks every item, so the change cascades to grandchildren.
        boolean isVisible = isItemVisible();

        this.isParentVisible = isParentVisible;

        // For the test-drive field, the parent's "true" or "false" becomes "1" or "0" so it can be
        // compared as an alternative id. For example, "false" becomes "0", which matches the
        // reason field's idAlternativeFather of 0. The value "-1" is passed through unchanged.
        if ((field.getInterestField() != null) && (field.getInterestField().equals("FezTestDrive"))) {
            if (!parentValue.equals("-1")) {
                if (Boolean.parseBoolean(parentValue)) {
                    parentValue = "1";
                } else {
                    parentValue = "0";
                }
            }
        }

        // A TEXTO parent enables its children on any non-empty value, while a SELECT parent does
        // so only on the exact alternative id. Any other parent type leaves isParentValueOK
        // unchanged.
        if (parentField.getFieldType().equals("TEXTO")) {
            isParentValueOK = !TextUtils.isEmpty(parentValue);

        } else if (parentField.getFieldType().equals("SELECT")) {
            //o valor do pai deve ser o id da alternativa que libera este campo
            String digitsToCheck = parentValue.startsWith("-") ? parentValue.substring(1) : parentValue;

            // One leading minus is stripped so negative ids such as "-1" pass the digit check. A
            // non-numeric value, or one with no digits ("" or "-"), leaves the id at 0, which
            // matches a child whose idAlternativeFather is 0.
            if (!TextUtils.isEmpty(digitsToCheck) && TextUtils.isDigitsOnly(digitsToCheck)) {
                parentIdAlternative = Integer.parseInt(parentValue);
            }

            isParentValueOK = (field.getIdAlternativeFather() == parentIdAlternative);
        }

        //Verify if the item changed its visibility and then we call the callback.
        if (isItemVisible() != isVisible) {
            dealItemCallback.onItemVisibilityChanged(field, isItemVisible());
        }
    }

    /**
     * O item só é visível se o pai estiver visível e com o valor esperado.
     */
    public boolean isItemVisible() {
        return (isParentVisible && isParentValueOK);
    }

    /**
     * Método que define se um determinado campo deve ou não ser exibido
     * considerando apenas a visibilidade do campo-pai.
     * 
     * @param parentField     Campo cuja visibilidade mudou.
     * @param isParentVisible Dependência do item-pai.
     */
    public void checkParentDependency(DealInterfaceField parentField, boolean isParentVisible) {
        //se o parentField não for o meu Pai, passa a bola
        if (field.getIdFieldFather() != parentField.getIdDealFieldInterface()) {
            return;
        }

        boolean isVisible      = isItemVisible();
        // Only the parent's visibility is updated here and the last value check is kept. A parent
        // that reappears therefore restores the child to its earlier state.
        this.isParentVisible   = isParentVisible;

        //Verify if the item changed its visibility and then we call the callback.
        if (isItemVisible() != isVisible) {
            dealItemCallback.onItemVisibilityChanged(field, isItemVisible());
        }
    }

    /**
     * Utilizaremos a IsRequired para validar esses campos.
     */
    public boolean validateOnSave() {
        errorMsg = null;

        return validateField(field.isRequired());
    }

    /**
     * Método uso para validar os campos necessários
     * quando um Fechamento Positivo é selecionado.
     * 
     * Utilizaremos a IsRequiredOnSuccess para validar
     * estes campos.
     */
    public boolean validateOnSuccess() {
        return validateField(field.isRequiredOnSuccess());
    }

    /**
     * Método uso para validar os campos necessários
     * quando um Fechamento Negativo é selecionado.
     * 
     * Utilizaremos a IsRequiredOnFailure para validar
     * estes campos.
     */
    public boolean validateOnFailure() {
        return validateField(field.isRequiredOnFailure());
    }

    /**
     * Hidden items, and items not required in the given mode, always pass. A pending edit in
     * currentValue takes precedence over the stored eventField value.
     */
    private boolean validateField(boolean fieldHasToBeFilled) {
        boolean isValid;

        if (isItemVisible() && fieldHasToBeFilled) {
            String valueToCheck = eventField.getValue() != null ? eventField.getValue() : "";

            if (currentValue != null) {
                valueToCheck = currentValue;
            }

            isValid = !isValueEmpty(valueToCheck);
        } else {
            isValid = true;
        }

        if (!isValid) {
            errorMsg = ctx.getString(R.string.required_field);
        }

        return isValid;
    }

    /**
     * Null, empty and whitespace-only values all count as empty.
     */
    private boolean isValueEmpty(String value) {
        if ((value == null) || TextUtils.isEmpty(value.trim())) {
            return true;
        }

        //A zero negotiated value also counts as empty.
        if ((field.getInterestField() != null) &&
                field.getInterestField().equals("ValorNegociado") &&
                value.equals("R$ 0,00")) {
            return true;
        }

        return false;
    }

    /**
     * Retorna a referência para o EventDealField definido já
     * na construção do objeto.
     */
    public EventDealField getOriginalEventDealField() {
        return eventField;
    }

    /**
     * Updates and returns the original EventDealField, or null when
     * the item is hidden or empty.
     */
    public EventDealField getEventDealField() {
        // This mutates and returns the same EventDealField instance. Hidden or empty items yield
        // null.
        String valueToSend;
        String currentValueToSend = eventField.getValue() != null ? eventField.getValue() : "";

        if (currentValue != null) {
            currentValueToSend = currentValue;
        }

        if ((!isItemVisible()) || (isValueEmpty(currentValueToSend))) {
            return null;
        }

        // The stored value is trimmed, but valueToSend keeps the untrimmed text unless a select
        // item supplies its own non-empty value.
        eventField.setValue(currentValueToSend.trim());

        valueToSend = currentValueToSend;

        if (this instanceof DealSelectListItem) {
            String val = ((DealSelectListItem)this).getValueForSelectedItem();

            if (!TextUtils.isEmpty(val)) {
                valueToSend = val;
            }
        }

        //we set this value since this value can be changed dynamically
        eventField.setHistoryValue(valueToSend);

        return eventField;
    }

    /**
     * A hidden item compares against "", so hiding a filled field counts as a change. For example,
     * stored "abc" with the item hidden gives "abc" vs "", which is true.
     */
    public boolean hasValueChanged() {
        String currentValueToCheck        = "";
        String eventFieldOriginalValue    = eventField.getValue() != null ? eventField.getValue() : "";

        if (isItemVisible()) {
            currentValueToCheck = currentValue != null ? currentValue : eventFieldOriginalValue;
        }

        if (!eventFieldOriginalValue.equals(currentValueToCheck)) {
            return true;
        }

        return false;
    }

    /**
     * Atualiza o valor atual, limpando a mensagem de erro
     * caso já houvesse um valor anterior.
     * @param value
     */
    protected void changeCurrentValue(String value) {
        // The error is cleared only when a value already existed, so the first edit after
        // construction leaves an error in place.
        if (currentValue != null) {
            errorMsg = null;
        }

        currentValue = value;
    }

    public DealInterfaceField getField() {
        return field;
    }

    public abstract boolean shouldCallCallback();

    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    public interface DealItemCallback {
        public void onInfoChanged(DealInterfaceField originField, String value, boolean visible);
        public void onItemVisibilityChanged(DealInterfaceField originField, boolean visible);
    }
}
