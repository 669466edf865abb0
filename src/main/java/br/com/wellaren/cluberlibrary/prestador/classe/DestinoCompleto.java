/*
 * Holds a delivery stop as DestinoMercadoria decodes it: Gson fills these fields and the inherited
 * Destino ones from one JSON object, and the getters only read them back, so nothing here changes
 * after decoding. Being a Destino, it is Serializable and travels inside the DestinoMercadoria
 * extra.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import java.util.Date;

/**
 * Full record of a delivery stop: the Destino fields plus the request, contact, goods totals and
 * amounts to collect. Filled by Gson, so the field names are the JSON keys.
 */
public class DestinoCompleto extends Destino {

    private long SolicitacaoID;
    private long StatusSolicitacaoID;
    /**
     * Text of the stop status; its id, StatusDestinoID, is inherited and is what DestinoMercadoria
     * compares to decide which chats show.
     */
    private String StatusDestinoDesc;
    /**
     * Both dates are parsed with the pattern set in DestinoMercadoria.decodeJsonList; a key
     * missing from the JSON leaves them null.
     */
    private Date DataHoraCriacao;
    private Date DataHoraChegada;
    private String ServicoNome;
    private String NomeContato;
    private String EmailContato;
    private String CelularContato;
    /**
     * With no setter or constructor, an amount absent from the JSON stays 0, the same as a real
     * zero.
     */
    private double ValorTotal;
    private int QuantidadeTotal;
    private double PesoTotal;
    private double PesoCubado;
    private double PesoTaxado;
    private double ValorEntregaCobrar;
    private double ValorProdutosCobrar;

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public long getStatusSolicitacaoID() {
        return StatusSolicitacaoID;
    }

    public String getStatusDestinoDesc() {
        return StatusDestinoDesc;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
    }

    /**
     * Null while the stop has not been reached.
     */
    public Date getDataHoraChegada() {
        return DataHoraChegada;
    }

    public String getServicoNome() {
        return ServicoNome;
    }

    public String getNomeContato() {
        return NomeContato;
    }

    public String getEmailContato() {
        return EmailContato;
    }

    public String getCelularContato() {
        return CelularContato;
    }

    public double getValorTotal() {
        return ValorTotal;
    }

    public int getQuantidadeTotal() {
        return QuantidadeTotal;
    }

    public double getPesoTotal() {
        return PesoTotal;
    }

    public double getPesoCubado() {
        return PesoCubado;
    }

    public double getPesoTaxado() {
        return PesoTaxado;
    }

    public double getValorEntregaCobrar() {
        return ValorEntregaCobrar;
    }

    public double getValorProdutosCobrar() {
        return ValorProdutosCobrar;
    }
}
