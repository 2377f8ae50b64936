package com.br.belreren;

public class HomeListViewItem {
    private String texto;
    private Integer iconeRid;

    /**
     * Default item has empty text and icon id -1; set both before the item is displayed.
     */
    public HomeListViewItem() {
        this("", -1);
    }

    public HomeListViewItem(String texto, int iconeRid) {
        super();
        this.texto = texto;
        this.iconeRid = iconeRid;
    }

    public int getIconeRid() {
        return iconeRid;
    }

    public void setIconeRid(int iconeRid) {
        this.iconeRid = iconeRid;
    }

    public String getTexto() {
        return texto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }

}
