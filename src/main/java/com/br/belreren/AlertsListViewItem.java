package com.br.belreren;

public class AlertsListViewItem {
    private Long id;
    private String description, type, created, media_url, url_to_open, ultima_verificacao;
    private boolean viewed;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getMedia_url() {
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

    public String getUrl_to_open() {
        return url_to_open;
    }

    public void setUrl_to_open(String url_to_open) {
        this.url_to_open = url_to_open;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public String getUltima_verificacao() {
        return ultima_verificacao;
    }

    public void setUltima_verificacao(String ultima_verificacao) {
        this.ultima_verificacao = ultima_verificacao;
    }
}
