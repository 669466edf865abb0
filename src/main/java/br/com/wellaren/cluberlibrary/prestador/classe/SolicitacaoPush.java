/*
 * Carries one request offer sent to a provider: origin and provider coordinates as strings, client
 * details, destinations, amounts with visibility flags, weights and timing. With no setters or
 * constructor, its values are only read. The helpers derive map positions, a short type code, the
 * countdown to show, and a dynamic-table factor that falls back to 1. Coordinates are parsed only
 * when asked for, so bad text surfaces at that call rather than when the object is made.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.List;

public class SolicitacaoPush implements Serializable {

    public static String EXTRA_KEY = SolicitacaoPush.class.getName();

    private long SolicitacaoID;
    private String OrigemLat;
    private String OrigemLon;
    private String PrestadorLat;
    private String PrestadorLon;
    private long TimeoutAceiteSolicitacao;
    private boolean ExibeCliente;
    private boolean ExibeEndereco;
    private String ClienteNome;
    private String ClienteFoto;
    private double ClienteNota;
    private String OrigemEndereco;
    private List<Destino> lstDestino;
    private boolean ValorVisivel;
    private boolean ValorPrestadorVisivel;
    private double Valor;
    private double ValorPrestador;
    private String ServicoNome;
    private String DevolucaoObjeto;
    private int TipoSolicitacao;
    private String TipoPagamentoDesc;
    /**
     * Countdown used only when TipoSolicitacao is 1.
     */
    private int TempoRestante;
    private double PesoCubado;
    private double PesoTotal;

    private String OrigemObservacao;
    private double CustoKMTotal;
    private boolean Expresso;
    private double ValorRetiradaPassageiro;
    private double FatorTabelaDinamica;

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public String getOrigemLat() {
        return OrigemLat;
    }

    public String getOrigemLon() {
        return OrigemLon;
    }

    public long getTimeoutAceiteSolicitacao() {
        return TimeoutAceiteSolicitacao;
    }

    public boolean getExibeCliente() {
        return ExibeCliente;
    }

    public boolean getExibeEndereco() {
        return ExibeEndereco;
    }

    public String getClienteNome() {
        return ClienteNome;
    }

    public String getClienteFoto() {
        return ClienteFoto;
    }

    public double getClienteNota() {
        return ClienteNota;
    }

    public String getOrigemEndereco() {
        return OrigemEndereco;
    }

    public List<Destino> getLstDestino() {
        return lstDestino;
    }

    public boolean getValorVisivel() {
        return ValorVisivel;
    }

    public boolean getValorPrestadorVisivel() {
        return ValorPrestadorVisivel;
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

    public String getServicoNome() {
        return ServicoNome;
    }

    public String getDevolucaoObjeto() {
        return DevolucaoObjeto;
    }

    public double getCustoKMTotal() {
        return CustoKMTotal;
    }

    public int getTipoSolicitacao() {
        return TipoSolicitacao;
    }

    public String getTipoPagamentoDesc() {
        return TipoPagamentoDesc;
    }

    public String getOrigemObservacao() {
        return OrigemObservacao;
    }

    public double getPesoCubado() {
        return PesoCubado;
    }

    public double getPesoTotal() {
        return PesoTotal;
    }

    @Override
    public String toString() {
        // Prints only the ID, the timeout and the origin coordinates, leaving out client and value
        // fields.
        return "SolicitacaoPush{" +
                "SolicitacaoID=" + SolicitacaoID +
                ", TimeoutAceiteSolicitacao=" + TimeoutAceiteSolicitacao +
                ", OrigemLat='" + OrigemLat + '\'' +
                ", OrigemLon='" + OrigemLon + '\'' +
                '}';
    }

    /**
     * Double.parseDouble throws NumberFormatException on non-numeric text and NullPointerException
     * on null. Unlike getPrestadorLatLng, nothing here catches either.
     */
    public LatLng getOrigemLatLng() {
        return new LatLng(Double.parseDouble(this.OrigemLat), Double.parseDouble(this.OrigemLon));
    }

    public LatLng getPrestadorLatLng() {
        // Any parse failure, including a null or blank coordinate, becomes a null result, so
        // callers must check for null.
        try {
            return new LatLng(Double.parseDouble(this.PrestadorLat), Double.parseDouble(this.PrestadorLon));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * These is-getters return the same fields as the get-getters above, so either naming works for
     * callers.
     */
    public boolean isExibeCliente() {
        return ExibeCliente;
    }

    public boolean isExibeEndereco() {
        return ExibeEndereco;
    }

    public boolean isValorVisivel() {
        return ValorVisivel;
    }

    public boolean isValorPrestadorVisivel() {
        return ValorPrestadorVisivel;
    }

    /**
     * Maps type 1 to S, 2 to D, 3 to V and 4 to SE; any other value gives an empty string.
     */
    public String getIdentificador() {
        return TipoSolicitacao == 1 ? "S" : TipoSolicitacao == 2 ? "D" : TipoSolicitacao == 3 ? "V" : TipoSolicitacao == 4 ? "SE" : "";
    }

    /**
     * Type 1 takes TempoRestante. Other types take TimeoutAceiteSolicitacao, narrowed from long to
     * int by the cast.
     */
    public int getTempoRestanteIdentificador() {
        return TipoSolicitacao == 1 ? TempoRestante : (int) TimeoutAceiteSolicitacao;
    }

    /**
     * Zero or negative factors become 1: for example, 0 gives 1 and 1.5 stays 1.5. Multiplying by
     * the result therefore leaves a value unchanged when no factor is set.
     */
    public double getFatorTabelaDinamicaAux() {
        return FatorTabelaDinamica <= 0 ? 1 : FatorTabelaDinamica;
    }
}
