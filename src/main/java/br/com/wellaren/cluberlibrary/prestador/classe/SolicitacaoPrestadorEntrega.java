/*
 * Holds a provider's view of one request (destinations, amount, payment type and pending balance)
 * and decides from status codes when chat is shown. Instances come from JSON through the two
 * static decoders, which share the same Gson date setup. They are then only read, since no setters
 * exist. The chat checks read the status of objSolicitacao and of each destination, so both must
 * be filled before either check is called.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public class SolicitacaoPrestadorEntrega implements Serializable {
    /**
     * Fully qualified class name, so the key is distinct for this class.
     */
    public static String EXTRA_KEY = SolicitacaoPrestadorEntrega.class.getName();

    private Solicitacao objSolicitacao;
    private String StatusSolicitacaoDesc;
    private String ServicoNome;
    private List<DestinoMercadoria> lstDestino;
    private double Valor;
    private long TipoPagamentoID;
    private String TipoPagamentoDesc;
    private double SaldoPendente;
    private FormaPagamento objFormaPagamento;

    public Solicitacao getObjSolicitacao() {
        return objSolicitacao;
    }

    public String getStatusSolicitacaoDesc() {
        return StatusSolicitacaoDesc;
    }

    public String getServicoNome() {
        return ServicoNome;
    }

    public double getValor() {
        return Valor;
    }

    public List<DestinoMercadoria> getLstDestino() {
        return lstDestino;
    }

    public long getTipoPagamentoID() {
        return TipoPagamentoID;
    }

    public String getTipoPagamentoDesc() {
        return TipoPagamentoDesc;
    }

    public FormaPagamento getObjFormaPagamento() {
        return objFormaPagamento;
    }

    /**
     * True for status 2, 13 or 14, or for status 3 with any destination still at 1. For example,
     * destination statuses 2 and 1 give true, while 2 and 2 give false.
     */
    public boolean showChatColetaAdmin() {
        // status 3 com algum destino ainda no status 1
        boolean enviandoParaDestino = objSolicitacao.getStatusSolicitacaoID() == 3L &&
                FluentIterable.from(lstDestino).anyMatch(new Predicate<DestinoMercadoria>() {
                    @Override
                    public boolean apply(@NullableDecl DestinoMercadoria mercadoria) {
                        return mercadoria.getObjDestino().getStatusDestinoID() == 1L;
                    }
                });

        boolean coleta = objSolicitacao.getStatusSolicitacaoID() == 2L;

        return coleta || enviandoParaDestino
                || objSolicitacao.getStatusSolicitacaoID() == 13L
                || objSolicitacao.getStatusSolicitacaoID() == 14L
                ;
    }

    /**
     * This is only the status-3 case of showChatColetaAdmin, so a true here means a true there
     * too. The && skips walking lstDestino for other statuses, and an empty list gives false.
     */
    public boolean showChatColetaClientePrestador() {
        boolean enviandoParaDestino = objSolicitacao.getStatusSolicitacaoID() == 3L &&
                FluentIterable.from(lstDestino).anyMatch(new Predicate<DestinoMercadoria>() {
                    @Override
                    public boolean apply(@NullableDecl DestinoMercadoria mercadoria) {
                        return mercadoria.getObjDestino().getStatusDestinoID() == 1L;
                    }
                });

        return enviandoParaDestino;
    }

    /**
     * Gson matches JSON keys to field names exactly as spelled, for example StatusSolicitacaoDesc,
     * and parses dates with the pattern set here.
     */
    public static SolicitacaoPrestadorEntrega decodeJson(String jsonString) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        SolicitacaoPrestadorEntrega obj = gson.fromJson(jsonString, SolicitacaoPrestadorEntrega.class);
        return obj;
    }

    public static List<SolicitacaoPrestadorEntrega> decodeJsonList(String jsonString) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

        // The anonymous TypeToken subclass keeps the element type, so Gson builds
        // SolicitacaoPrestadorEntrega items rather than generic maps.
        List lst = gson.fromJson(jsonString, new TypeToken<ArrayList<SolicitacaoPrestadorEntrega>>() {
        }.getType());

        return lst;
    }

    /**
     * Valor 30.0 with SaldoPendente 12.5 gives 42.5.
     */
    public double getValorTotal(){
        return Valor + SaldoPendente;
    }
}
