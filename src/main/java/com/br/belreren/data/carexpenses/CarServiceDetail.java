package com.br.belreren.data.carexpenses;

import java.io.Serializable;

/**
 * A label/value row of a service order's details, or a section title when isTitle is true.
 */
public class CarServiceDetail implements Serializable {
    private String title;
    private String description;
    private boolean isTitle;

    public CarServiceDetail() {
    }

    public CarServiceDetail(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isTitle() {
        return isTitle;
    }

    public void setIsTitle(boolean isTitle) {
        this.isTitle = isTitle;
    }
}
