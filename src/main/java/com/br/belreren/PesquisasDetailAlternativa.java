/*
 * Holds one alternative: idAlternativa and idPergunta ids, the proximaPergunta number, and valor,
 * motivo and motivoResposta texts plus a motivos list, each stored as the setters give it.
 */
package com.br.belreren;

import java.util.ArrayList;
import java.util.List;

public class PesquisasDetailAlternativa {
    /**
     * Primitive ids default to 0, so an unset id reads the same as an id of 0.
     */
    private long id, idPergunta, idAlternativa;
    private int proximaPergunta;
    private String valor, motivo, motivoResposta;
    private List<String> motivos;

    public void setId(long id) {
        this.id = id;
    }

    public void setIdPergunta(long idPergunta) {
        this.idPergunta = idPergunta;
    }

    public long getIdAlternativa() {
        return idAlternativa;
    }

    public void setIdAlternativa(long idAlternativa) {
        this.idAlternativa = idAlternativa;
    }

    public int getProximaPergunta() {
        return proximaPergunta;
    }

    public void setProximaPergunta(int proximaPergunta) {
        this.proximaPergunta = proximaPergunta;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public String getMotivo() {
        return motivo;
    }

    public void setMotivo(String motivo) {
        this.motivo = motivo;
    }

    /**
     * Returns the same list object passed to setMotivos, so a caller's later changes to that list
     * show here; null until set.
     */
    public List<String> getMotivos() {
        return motivos;
    }

    /**
     * Takes an ArrayList even though the field and getter use List, so a caller must pass an
     * ArrayList.
     */
    public void setMotivos(ArrayList<String> motivos) {
        this.motivos = motivos;
    }

    public String getMotivoResposta() {
        return motivoResposta;
    }

    public void setMotivoResposta(String motivoResposta) {
        this.motivoResposta = motivoResposta;
    }
}
