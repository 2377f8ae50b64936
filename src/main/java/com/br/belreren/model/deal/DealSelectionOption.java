package com.br.belreren.model.deal;

/**
 * A fixed option of a select cell: the stored id and the text shown.
 */
public class DealSelectionOption {
    private String id, value;

    public DealSelectionOption(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
