package com.br.belreren.data.whatsappContact;

/**
 * A dealer's WhatsApp contact. A title entry only carries the company name and heads the
 * contacts of that company in the list.
 */
public class WhatsappContact {
    private String name;
    private String number;
    private String companyName;
    private boolean title;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public boolean isTitle() {
        return title;
    }

    public void setTitle(boolean title) {
        this.title = title;
    }
}
