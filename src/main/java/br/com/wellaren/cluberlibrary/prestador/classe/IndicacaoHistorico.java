/*
 * Referral history entry, decoded in bulk from a JSON array; the getters only return the fields.
 * Field names must match the JSON keys exactly, including the underscores in IndicacaoDE_ID and
 * IndicacaoPARA_ID. Primitive fields default to 0 or false when a key is missing, so a 0 ID cannot
 * be told apart from an absent one.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IndicacaoHistorico {

    private long IndicacaoHistoricoID;
    private long AdministradorID;
    private long DeTipoEntidadeID;
    private long DeUsuarioID;
    private long ParaTipoEntidadeID;
    private long ParaUsuarioID;
    private long IndicacaoDE_ID;
    private long IndicacaoPARA_ID;
    private long CampanhaIndicacaoID;
    private long SolicitacaoID;
    private String Descricao;
    private long PromocaoID;
    private long SaldoPrestadorHistoricoID;
    private long SaldoClienteHistoricoID;
    private int QuantidadeIsencoes;
    /**
     * Parsed with the date pattern set in decodeJsonList.
     */
    private Date DataHoraCriacao;
    private boolean Utilizacao;
    private boolean HistoricoPARA;

    public long getIndicacaoHistoricoID() {
        return IndicacaoHistoricoID;
    }

    public long getAdministradorID() {
        return AdministradorID;
    }

    public long getDeTipoEntidadeID() {
        return DeTipoEntidadeID;
    }

    public long getDeUsuarioID() {
        return DeUsuarioID;
    }

    public long getParaTipoEntidadeID() {
        return ParaTipoEntidadeID;
    }

    public long getParaUsuarioID() {
        return ParaUsuarioID;
    }

    public long getIndicacaoDE_ID() {
        return IndicacaoDE_ID;
    }

    public long getIndicacaoPARA_ID() {
        return IndicacaoPARA_ID;
    }

    public long getCampanhaIndicacaoID() {
        return CampanhaIndicacaoID;
    }

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public String getDescricao() {
        return Descricao;
    }

    public long getPromocaoID() {
        return PromocaoID;
    }

    public long getSaldoPrestadorHistoricoID() {
        return SaldoPrestadorHistoricoID;
    }

    public long getSaldoClienteHistoricoID() {
        return SaldoClienteHistoricoID;
    }

    public int getQuantidadeIsencoes() {
        return QuantidadeIsencoes;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
    }

    public boolean isUtilizacao() {
        return Utilizacao;
    }

    public boolean isHistoricoPARA() {
        return HistoricoPARA;
    }

    /**
     * The TypeToken keeps the ArrayList element type at runtime, so each element is built as
     * IndicacaoHistorico rather than as a generic map. Dates use the same pattern as the other
     * decoders in this package, and empty input gives null instead of an empty list.
     */
    public static List<IndicacaoHistorico> decodeJsonList(final String json) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json,
                new TypeToken<ArrayList<IndicacaoHistorico>>(){}.getType());
    }
}
