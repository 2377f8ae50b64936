/*
 * Holds one survey question: its server id, display text, type and ordem, and its alternatives
 * both as display strings and as PesquisasDetailAlternativa objects. It also holds the user's
 * state for the question: respostas with the selected indexes into alternativasItens (-1 meaning
 * none), resposta for text answers, idQuemMeChamou with the page index that led here, and the
 * disabled and obrigatoria flags. Only the no-argument constructor creates the respostas list.
 */
package com.br.belreren;

import java.util.ArrayList;
import java.util.List;

public class PesquisasDetailListViewItem {
    /**
     * idQuemMeChamou holds a page index rather than a question id, and onVoltarClick casts it to
     * int.
     */
    private long id, idAlternativaResposta, idQuemMeChamou;
    private String pergunta, selecionado, tipoPergunta;
    private int ordem, alternativaMotivoResultadoIndex;
    private List<PesquisasDetailAlternativa> alternativasItens;
    private List<Integer> respostas;
    private List alternativas;
    private String resposta;
    private boolean solicitaMotivoResultado;
    private boolean disabled, obrigatoria;

    /**
     * Delegates with empty text, id 0, null alternatives and an empty selecionado, then clears the
     * flags and creates an empty respostas list.
     */
    public PesquisasDetailListViewItem() {
        this("", 0L, null, "");
        setDisabled(false);
        respostas = new ArrayList<Integer>();
        setObrigatoria(false);
        setSolicitaMotivoResultado(false);
    }

    /**
     * Does not create respostas, so getRespostas returns null until setRespostas is called.
     */
    public PesquisasDetailListViewItem(String pergunta, Long id, ArrayList<String> alternativas, String selecionado) {
        this.pergunta = pergunta;
        this.id = id;
        this.setAlternativas(alternativas);
        this.selecionado = selecionado;
        setSolicitaMotivoResultado(false);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPergunta() {
        return pergunta;
    }

    public void setPergunta(String pergunta) {
        this.pergunta = pergunta;
    }

    public List getAlternativas() {
        return alternativas;
    }

    /**
     * Raw list. The load task passes the alternatives' display strings in the same order as
     * alternativasItens.
     */
    public void setAlternativas(List alternativas) {
        this.alternativas = alternativas;
    }

    public String getSelecionado() {
        return selecionado;
    }

    public void setSelecionado(String selecionado) {
        this.selecionado = selecionado;
    }

    public List<PesquisasDetailAlternativa> getAlternativasItens() {
        return alternativasItens;
    }

    public void setAlternativasItens(List<PesquisasDetailAlternativa> alternativasItens) {
        this.alternativasItens = alternativasItens;
    }

    public int getOrdem() {
        return ordem;
    }

    public void setOrdem(int ordem) {
        this.ordem = ordem;
    }

    public String getTipoPergunta() {
        return tipoPergunta;
    }

    public void setTipoPergunta(String tipoPergunta) {
        this.tipoPergunta = tipoPergunta;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public long getIdAlternativaResposta() {
        return idAlternativaResposta;
    }

    public void setIdAlternativaResposta(long idAlternativaResposta) {
        this.idAlternativaResposta = idAlternativaResposta;
    }

    public String getResposta() {
        return resposta;
    }

    public void setResposta(String resposta) {
        this.resposta = resposta;
    }

    public long getIdQuemMeChamou() {
        return idQuemMeChamou;
    }

    public void setIdQuemMeChamou(long idQuemMeChamou) {
        this.idQuemMeChamou = idQuemMeChamou;
    }

    /**
     * Returns the stored list itself, so a caller that clears it changes this question's answers.
     */
    public List<Integer> getRespostas() {
        return respostas;
    }

    /**
     * Keeps the caller's list, not a copy.
     */
    public void setRespostas(List<Integer> respostas) {
        this.respostas = respostas;
    }

    public boolean isObrigatoria() {
        return obrigatoria;
    }

    public void setObrigatoria(boolean obrigatoria) {
        this.obrigatoria = obrigatoria;
    }

    public boolean isSolicitaMotivoResultado() {
        return solicitaMotivoResultado;
    }

    public void setSolicitaMotivoResultado(boolean solicitaMotivoResultado) {
        this.solicitaMotivoResultado = solicitaMotivoResultado;
    }

    public int getAlternativaMotivoResultadoIndex() {
        return alternativaMotivoResultadoIndex;
    }

    public void setAlternativaMotivoResultadoIndex(int alternativaMotivoResultadoIndex) {
        this.alternativaMotivoResultadoIndex = alternativaMotivoResultadoIndex;
    }
}
