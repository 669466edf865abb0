/*
 * Holds a service request as the provider sees it, decoded from JSON with Gson: price breakdown,
 * customer details, payment data, visibility switches and ordered destinations. Helper methods
 * walk lstDestino to find the first destination not yet reached, and that destination drives the
 * next target point, the destination id and the pause state. The price helpers combine the stored
 * components; the subtotal is the minimum fare whenever that fare covers the undiscounted value.
 * Many helpers dereference objSolicitacao and lstDestino without null checks, so they rely on the
 * JSON supplying both.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SolicitacaoPrestador implements Serializable {

    /**
     * Holds this class's fully qualified name as a string.
     */
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador";

    /**
     * Valor is net of ValorDesconto, because getValorSemDesconto adds the discount back.
     */
    private double Valor;
    private double ValorPrestador;
    private double ValorRetiradaPassageiro;
    private double ValorTempo;
    private double ValorParadaAdicional;
    private double ValorDistancia;
    private double ValorDesconto;
    private double SaldoPendente;
    private double ValorTaxaPorcentagem;
    private boolean ValorCombinado;
    private double TaxaFixa;

    /**
     * Multipliers: FatorPrecoBase scales PrecoBase and FatorTarifaMinima scales TarifaMinima;
     * getFatorTabelaDinamicaAux treats a non-positive dynamic factor as 1.
     */
    private double FatorTabelaDinamica;
    private double FatorPrecoBase;
    private double FatorTarifaMinima;

    private int ClienteViagensRealizadas;
    private double DistanciaTaxaCancelamento;
    private double PrecoBase;
    private double PrecoParadaAdicional;
    private double TarifaMinima;

    private double ClienteNota;
    private String ClienteNome, ClienteFoto, ClienteCelular;
    private String StatusSolicitacaoDesc;

    private String ServicoNome;

    private long TipoPagamentoID;
    private String TipoPagamentoDesc;
    /**
     * The value 3 means payment through the app, per isPagamentoViaApp.
     */
    private long PossePagamento;
    private boolean ExibeEndereco;
    private boolean ExibeCliente;
    private boolean ValorVisivel;
    private boolean ValorPrestadorVisivel;
    private double CustoKMTotal;

    /**
     * Ordered destinations; the sequence-based lookups below treat sequence n as index n - 1.
     */
    private List<Destino> lstDestino;
    private Avaliacao objAvaliacao;
    private Solicitacao objSolicitacao;
    /**
     * The two city price-range amounts are summed by getValorTotalFaixaPrecoCidade and enter the
     * subtotal.
     */
    private double ValorFixoFaixaPrecoCidade;
    private double ValorAdicionalFaixaPrecoCidade;

    /*Getters*/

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

    public double getValorPrestador() {
        return ValorPrestador;
    }

    public double getValorRetiradaPassageiro() {
        return ValorRetiradaPassageiro;
    }

    public double getValorTempo() {
        return ValorTempo;
    }

    public double getValorDistancia() {
        return ValorDistancia;
    }

    public double getValorDesconto() {
        return ValorDesconto;
    }

    public double getSaldoPendente() {
        return SaldoPendente;
    }

    public double getTarifaMinima() {
        return TarifaMinima;
    }

    public double getPrecoBase() {
        return PrecoBase;
    }

    public double getPrecoParadaAdicional() {
        return PrecoParadaAdicional;
    }

    public double getValorParadaAdicional() {
        return ValorParadaAdicional;
    }

    public Avaliacao getObjAvaliacao() {
        return objAvaliacao;
    }

    public List<Destino> getLstDestino() {
        return lstDestino;
    }

    public String getClienteNome() {
        return ClienteNome;
    }

    public String getClienteFoto() {
        return ClienteFoto;
    }

    public int getClienteViagensRealizadas() {
        return ClienteViagensRealizadas;
    }

    public long getTipoPagamentoID() {
        return TipoPagamentoID;
    }

    public String getTipoPagamentoDesc() {
        return TipoPagamentoDesc;
    }

    public long getPossePagamento() {
        return PossePagamento;
    }

    public double getClienteNota() {
        return ClienteNota;
    }

    public String getClienteCelular() {
        return ClienteCelular;
    }

    public void setObjAvaliacao(Avaliacao objAvaliacao) {
        this.objAvaliacao = objAvaliacao;
    }

    public boolean getExibeEndereco() {
        return ExibeEndereco;
    }

    public double getCustoKMTotal() {
        return CustoKMTotal;
    }

    public boolean isExibeCliente() {
        return ExibeCliente;
    }

    public boolean isValorVisivel() {
        return ValorVisivel;
    }

    public boolean isValorPrestadorVisivel() {
        return ValorPrestadorVisivel;
    }

    public boolean isValorCombinado() {
        return ValorCombinado;
    }

    public double getFatorTabelaDinamica() {
        return FatorTabelaDinamica;
    }

    public double getDistanciaTaxaCancelamento() {
        return DistanciaTaxaCancelamento;
    }

    /*Aux Metodos*/
    public String getServicoDescricao(Context context) {
        // Status 2 yields either the passenger-entered or the waiting-for-driver text; status 3
        // yields the trip text; any other status yields an empty string.
        String descricao = "";
        Resources resources = context.getResources();
        if (objSolicitacao.getStatusSolicitacaoID() == 2L) {
            // Reads the preference with ClUber.Defaults.TELA_ENCONTRAR_PASSAGEIRO as its default;
            // only when it is true and the provider has reached the origin does the
            // passenger-entered text apply.
            boolean telaEncontrarPassageiro = SharedPreferencesUtil.getAppSharedPreferences(context).getBoolean("TELA_ENCONTRAR_PASSAGEIRO", ClUber.Defaults.TELA_ENCONTRAR_PASSAGEIRO);
            if (telaEncontrarPassageiro && objSolicitacao.PrestadorChegouOrigem)
                descricao = resources.getString(R.string.solicitacao_status_passageiro_entrou);
            else
                descricao = resources.getString(R.string.solicitacao_status_aguardando_motorista);
        } else if (objSolicitacao.getStatusSolicitacaoID() == 3L)
            descricao = resources.getString(R.string.solicitacao_status_viagem);
        return descricao;
    }

    public Destino getNextDestino() {
        // Returns the first destination not yet reached; if every one is reached it returns the
        // last. An empty list throws on the index lookup.
        for (Destino destino : lstDestino)
            if (!destino.isChegou())
                return destino;

        return lstDestino.get(lstDestino.size() - 1);
    }

    public boolean isVariosDestinos() {
        return lstDestino.size() > 1;
    }

    public boolean isUltimoDestino() {
        Destino destinoAtual = getNextDestino();
        return destinoAtual != null && isUltimoDestino(destinoAtual);
    }

    public boolean isUltimoDestino(Destino destino) {
        // Compares sequence numbers rather than object identity, so a copy of the final
        // destination also counts as last.
        return destino.getSequencia() == lstDestino.get(lstDestino.size() - 1).getSequencia();
    }

    public boolean isDestinoExiste(int sequencia) {
        // Sequence is 1-based: with three destinations, sequence 3 gives 3 > 2 and so exists,
        // while sequence 4 gives 3 > 3 and so does not.
        return lstDestino != null && lstDestino.size() > sequencia - 1;
    }

    public boolean isDestinoChegou(int sequencia) {
        return isDestinoExiste(sequencia) && lstDestino.get(sequencia - 1).isChegou();
    }

    public long getDestinoID(int sequencia) {
        return isDestinoExiste(sequencia) ? lstDestino.get(sequencia - 1).getDestinoID() : 0;
    }

    public LatLng getNextLatLng() {
        // While the request is waiting, the target is the origin; afterwards it is the next
        // unreached destination.
        return getObjSolicitacao().isAguardando() ? getObjSolicitacao().getOrigemLatLng() : getNextDestino().getLatLng();
    }

    public long getNextDestinoID() {
        // Returns 0 when there are no destinations, and so avoids the index failure inside
        // getNextDestino.
        return lstDestino != null && !lstDestino.isEmpty() ? getNextDestino().getDestinoID() : 0;
    }

    public boolean isCartao() {
        // Payment types 1 and 3 count as card.
        return TipoPagamentoID == 1L || TipoPagamentoID == 3L;
    }

    @DrawableRes
    public int getDrawableRes() {
        @DrawableRes int res = 0;
        // Card icon for types 1, 3 and 4; bill icon for type 5; any other type leaves 0, which has
        // no drawable.
        if (isCartao() || TipoPagamentoID == 4L)
            res = R.drawable.ic_credit_card;
        else if (TipoPagamentoID == 5L)
            res = R.drawable.ic_money_bill_wave;
        return res;
    }

    @Nullable
    public Drawable getDrawable(Resources resources) {
        // With resource 0, getDrawable throws Resources.NotFoundException, which is caught here,
        // so null comes back.
        try {
            return ResourcesCompat.getDrawable(resources, getDrawableRes(), null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isExibeEndereco() {
        return ExibeEndereco;
    }

    /*Json*/
    private static Gson getGson() {
        // Builds a new Gson on each call; the pattern sets how any Date fields are parsed.
        return new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
    }

    public static SolicitacaoPrestador decodeJson(String json) {
        return getGson().fromJson(json, SolicitacaoPrestador.class);
    }

    public static List<SolicitacaoPrestador> decodeJsonList(String json) {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // SolicitacaoPrestador objects rather than maps.
        Type type = new TypeToken<ArrayList<SolicitacaoPrestador>>() {
        }.getType();
        return getGson().fromJson(json, type);
    }

    public double getValorTotal() {
        // Adds the customer's pending balance to the request value.
        return Valor + SaldoPendente;
    }
    
    public double getCustoFixo() {
        // Fixed fee plus the amount of the percentage fee.
        return TaxaFixa + ValorTaxaPorcentagem;
    }

    public boolean isPagamentoViaApp() {
        return PossePagamento == 3L;
    }

    public double getValorSemDesconto() {
        return Valor + ValorDesconto;
    }

    //Valor Minimo
    public double getValorMinimo() {
        // For example, TarifaMinima 10 and FatorTarifaMinima 1.5 give 15.
        return TarifaMinima * FatorTarifaMinima;
    }

    //Valor Base
    public double getValorBase() {
        return PrecoBase * FatorPrecoBase;
    }

    public boolean isValorMinimo() {
        // Compares against the value before discount: Valor 12 with discount 2 gives 14, below a
        // minimum of 15, so the minimum applies.
        return getValorMinimo() >= getValorSemDesconto();
    }

    public double getValorTotalFaixaPrecoCidade() {
        return ValorFixoFaixaPrecoCidade + ValorAdicionalFaixaPrecoCidade;
    }

    public double getFatorTabelaDinamicaAux() {
        return FatorTabelaDinamica <= 0 ? 1 : FatorTabelaDinamica;
    }

    public double getValorSubtotal() {
        // When the minimum does not apply, the subtotal is the sum of base, time, distance, fixed
        // costs, pickup, extra stops and city price range, without the discount.
        if (isValorMinimo())
            return getValorMinimo();
        else
            return getValorBase() + getValorTempo() + getValorDistancia() + getCustoFixo() + getValorRetiradaPassageiro() + getValorParadaAdicional() + getValorTotalFaixaPrecoCidade();
    }

    public double getValorDescontoNegativo() {
        // The discount as a negative amount.
        return ValorDesconto * -1;
    }

    public boolean isPausadoAux() {
        // While waiting, the pause state lives on the request; afterwards it lives on the next
        // unreached destination, and false is returned when there are no destinations.
        if (objSolicitacao.isAguardando())
            return objSolicitacao.isPausado();
        else
            return lstDestino != null && !lstDestino.isEmpty() && getNextDestino().isPausado();
    }

    public void setPausadoAux(boolean pausado) {
        // Unlike isPausadoAux, this needs at least one destination once the request is no longer
        // waiting.
        if (objSolicitacao.isAguardando())
            objSolicitacao.setPausado(pausado);
        else
            getNextDestino().setPausado(pausado);
    }
}
