/*
 * Holds one list row: a boxed id, eventoId and clienteId numbers, and name and subtitle texts,
 * each kept as set.
 */
package com.br.belreren;

public class PesquisasListViewItem {
    private Long id;
    private long eventoId, clienteId;
    private String name, subtitle;

    public Long getId() {
        return id;
    }

    /**
     * The primitive argument is autoboxed into the Long field, so getId returns null before this
     * call and never after it.
     */
    public void setId(long id) {
        this.id = id;
    }

    public long getEventoId() {
        return eventoId;
    }

    public void setEventoId(long eventoId) {
        this.eventoId = eventoId;
    }

    public long getClienteId() {
        return clienteId;
    }

    public void setClienteId(long clienteId) {
        this.clienteId = clienteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
