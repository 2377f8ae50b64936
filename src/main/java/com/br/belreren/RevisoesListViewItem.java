/*
 * Holds one list row: a boxed id, description, date and license_plate texts, and a float rating,
 * each kept as set.
 */
package com.br.belreren;

public class RevisoesListViewItem {
    private Long id;
    private String description, date, license_plate;
    private float rating;

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * rating is a primitive float, so it holds 0.0 until set.
     */
    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setLicense_plate(String license_plate) {
        this.license_plate = license_plate;
    }
}
