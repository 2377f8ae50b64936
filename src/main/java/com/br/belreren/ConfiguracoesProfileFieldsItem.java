package com.br.belreren;

public class ConfiguracoesProfileFieldsItem {
    private String fieldName, fieldHint;

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldHint() {
        return fieldHint;
    }
}
