/*
 * Holds the data for one car row: plate text, current km text, background image as a path or
 * resource id, local id, server id and model text, each with a getter and setter.
 */
package com.br.belreren;

public class MeuCarroListViewItem {

    private String meu_carro_placaTextView;
    private String meu_carro_kmatualTextView;
    private String meu_carro_imageViewBackgroundPath;
    /**
     * Stored boxed but exposed as int, so the getter unboxes; only int values are assigned
     * anywhere in this class.
     */
    private Integer meu_carro_imageViewBackgroundRid;
    private Integer id;
    private Long server_id;
    private String model_TextView;


    public MeuCarroListViewItem(){
        // The defaults are empty strings, a resource id of -1, a local id of 0 and a server id of
        // 0L.
        this("","",-1, 0, "", 0L, "");
    }

    /**
     * The parameter order is easy to mix up: the resource id comes before the local id, and the
     * image path after it; for example, ("ABC","10",-1,0,"",0L,"") sets the resource id to -1 and
     * the id to 0.
     */
    public MeuCarroListViewItem(String meu_carro_placaTextView, String meu_carro_kmatualTextView, int meu_carro_imageViewBackgroundRid, int id, String meu_carro_imageViewBackgroundPath, Long server_id, String model_TextView)
    {
        this.meu_carro_placaTextView = meu_carro_placaTextView;
        this.meu_carro_kmatualTextView = meu_carro_kmatualTextView;
        this.meu_carro_imageViewBackgroundRid = meu_carro_imageViewBackgroundRid;
        this.meu_carro_imageViewBackgroundPath = meu_carro_imageViewBackgroundPath;
        this.setModel_TextView(model_TextView);
        this.id = id;
        this.setServer_id(server_id);
    }

    public String getMeu_carro_placaTextView() {
        return meu_carro_placaTextView;
    }
    public void setMeu_carro_placaTextView(String meu_carro_placaTextView) {
        this.meu_carro_placaTextView = meu_carro_placaTextView;
    }

    public String getMeu_carro_kmatualTextView() {
        return meu_carro_kmatualTextView;
    }
    public void setMeu_carro_kmatualTextView(String meu_carro_kmatualTextView) {
        this.meu_carro_kmatualTextView = meu_carro_kmatualTextView;
    }

    public String getMeu_carro_imageViewBackgroundPath() {
        return meu_carro_imageViewBackgroundPath;
    }
    public void setMeu_carro_imageViewBackgroundPath(String meu_carro_imageViewBackgroundPath) {
        this.meu_carro_imageViewBackgroundPath = meu_carro_imageViewBackgroundPath;
    }

    public int getMeu_carro_imageViewBackgroundRid() {
        return meu_carro_imageViewBackgroundRid;
    }
    public void setMeu_carro_imageViewBackgroundRid(int meu_carro_imageViewBackgroundRid) {
        this.meu_carro_imageViewBackgroundRid = meu_carro_imageViewBackgroundRid;
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public Long getServer_id() {
        return server_id;
    }
    public void setServer_id(Long server_id) {
        this.server_id = server_id;
    }

    public String getModel_TextView() {
        return model_TextView;
    }

    public void setModel_TextView(String model_TextView) {
        this.model_TextView = model_TextView;
    }
}
