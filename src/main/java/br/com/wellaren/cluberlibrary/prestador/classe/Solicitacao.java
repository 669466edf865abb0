/*
 * Holds one service request as decoded from JSON: IDs, status, timing, distance, origin address
 * and coordinates, and contact data. Most fields are read-only through getters, and only status,
 * provider ID, the origin-arrival flag and the pause flag have setters. Helper methods parse the
 * origin strings into map coordinates, group the numeric status into ranges, and turn total time
 * and distance into display text. SolicitacaoCountMercadoria inherits the protected fields, and
 * its Gson decoder fills them by matching JSON keys to field names.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;

public class Solicitacao implements Serializable {

    /**
     * These keys are public, static and non-final. The subclass declares its own EXTRA_KEY, which
     * hides this one rather than replacing it.
     */
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao";
    public static String EXTRA_SOLICITACAO_ID = "EXTRA_SOLICITACAO_ID";
    public static String EXTRA_STATUS_SOLICITACAO_ID = "EXTRA_STATUS_SOLICITACAO_ID";
    public static String EXTRA_TIPO_SOLICITACAO = "EXTRA_TIPO_SOLICITACAO";

    /**
     * Field names stay capitalized as they stand because Gson, with no naming policy, maps JSON
     * keys to these exact names. A renamed field keeps its default value after decoding.
     */
    protected long SolicitacaoID;

    protected long StatusSolicitacaoID;

    protected long ServicoItemID;

    protected Date DataHoraCriacao;

    protected double DistanciaEstimada;

    protected double DistanciaTotal;

    protected double TempoEstimado;

    protected double TempoTotal;

    protected long ClienteID;

    protected long PrestadorID;

    protected Date DataHoraInicio;

    protected Date DataHoraFim;

    protected String OrigemCEP;

    /**
     * Coordinates are stored as strings and are only parsed when getOrigemLatLng is called.
     */
    protected String OrigemLat;

    protected String OrigemLon;

    protected String OrigemEndereco;

    protected String OrigemObservacao;

    protected String OrigemPlaceID;

    protected long MapsApiID;

    protected String DevolucaoObjeto;

    protected Date DataHoraAgendamento;

    protected int TrajetoAlterado;

    protected boolean PrestadorChegouOrigem;

    protected String NomeContato;

    protected String EmailContato;

    protected String CelularContato;

    protected Date DataHoraColeta;

    protected boolean Pausado;

    protected double ValorColetaCobrar;


    // get
    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public long getStatusSolicitacaoID() {
        return StatusSolicitacaoID;
    }

    public long getServicoItemID() {
        return ServicoItemID;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
    }

    public double getDistanciaEstimada() {
        return DistanciaEstimada;
    }

    public double getDistanciaTotal() {
        return DistanciaTotal;
    }

    public double getTempoEstimado() {
        return TempoEstimado;
    }

    public double getTempoTotal() {
        return TempoTotal;
    }

    public long getClienteID() {
        return ClienteID;
    }

    public long getPrestadorID() {
        return PrestadorID;
    }

    public Date getDataHoraInicio() {
        return DataHoraInicio;
    }

    public Date getDataHoraFim() {
        return DataHoraFim;
    }

    public String getOrigemCEP() {
        return OrigemCEP;
    }

    public String getOrigemLat() {
        return OrigemLat;
    }

    public String getOrigemLon() {
        return OrigemLon;
    }

    public String getOrigemEndereco() {
        return OrigemEndereco;
    }

    public String getOrigemObservacao() {
        return OrigemObservacao;
    }

    public String getOrigemPlaceID() {
        return OrigemPlaceID;
    }

    public long getMapsApiID() {
        return MapsApiID;
    }

    public String getDevolucaoObjeto() {
        return DevolucaoObjeto;
    }

    public Date getDataHoraAgendamento() {
        return DataHoraAgendamento;
    }

    public int getTrajetoAlterado() {
        return TrajetoAlterado;
    }

    public boolean getPrestadorChegouOrigem() {
        return PrestadorChegouOrigem;
    }


    // set status solicitacao ID
    public void setStatusSolicitacaoID(long statusSolicitacaoID) {
        StatusSolicitacaoID = statusSolicitacaoID;
    }


    // set prestador chegou origem
    public void setPrestadorChegouOrigem(boolean prestadorChegouOrigem) {
        PrestadorChegouOrigem = prestadorChegouOrigem;
    }


    // set id prestador
    public void setPrestadorID(long prestadorID) {
        PrestadorID = prestadorID;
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

    public Date getDataHoraColeta() {
        return DataHoraColeta;
    }

    public boolean isPausado() {
        return Pausado;
    }

    public double getValorColetaCobrar() {
        return ValorColetaCobrar;
    }

    public void setPausado(boolean pausado) {
        Pausado = pausado;
    }

    @Override
    public String toString() {
        return "Solicitacao{" +
                "SolicitacaoID=" + SolicitacaoID +
                ", StatusSolicitacaoID=" + StatusSolicitacaoID +
                ", ServicoItemID=" + ServicoItemID +
                ", DataHoraCriacao=" + DataHoraCriacao +
                ", DistanciaEstimada=" + DistanciaEstimada +
                ", DistanciaTotal=" + DistanciaTotal +
                ", TempoEstimado=" + TempoEstimado +
                ", TempoTotal=" + TempoTotal +
                ", ClienteID=" + ClienteID +
                ", PrestadorID=" + PrestadorID +
                ", DataHoraInicio=" + DataHoraInicio +
                ", DataHoraFim=" + DataHoraFim +
                ", OrigemCEP='" + OrigemCEP + '\'' +
                ", OrigemLat='" + OrigemLat + '\'' +
                ", OrigemLon='" + OrigemLon + '\'' +
                ", OrigemEndereco='" + OrigemEndereco + '\'' +
                '}';
    }

    /**
     * Both origin strings are parsed with Double.parseDouble on every call. A null string throws
     * NullPointerException and non-numeric text throws NumberFormatException; for example, "1.5"
     * and "2.25" give LatLng(1.5, 2.25).
     */
    public LatLng getOrigemLatLng() {
        return new LatLng(Double.parseDouble(OrigemLat), Double.parseDouble(OrigemLon));
    }

    /**
     * Exact comparison against status 2. isViagem makes the same test against 3 and isHistorico
     * covers 4 to 10, so the three never overlap.
     */
    public boolean isAguardando() {
        return StatusSolicitacaoID == 2;
    }

    public boolean isViagem() {
        return StatusSolicitacaoID == 3;
    }

    // get tempo total (texto): Bh Cmin
    public String getTempoTotalText() {
        // The cast truncates rather than rounds: a TempoTotal of 125.7 becomes 125, which then
        // gives "2 h 5 min".
        return minutesToString((int) TempoTotal);
    }

    // get distancia total (texto): X km
    public String getDistanciaTotalText() {
        return kmToString(DistanciaTotal);
    }


    // minutos -> Bh Cmin
    private String minutesToString(int minutos) {
        // Below one hour only minutes are shown, so 45 gives "45 min". From 60 on, integer
        // division and remainder split the value, so 60 gives "1 h 0 min". Negative values also
        // take the first branch.
        if(minutos < 60) {
            return minutos + " min";

        } else {
            return String.format("%d h %d min", minutos / 60, minutos % 60);
        }
    }

    // km -> X km
    private String kmToString(double km) {
        // Distances under 0.1 km are shown as whole meters, truncated, so 0.0456 km gives "45 m".
        // Values of 0.1 km and above are formatted by AppUtil.formatDecimal and get a km suffix.
        if(km < 0.1) {
            return (int) (km * 1000) + " m";

        } else {
            return AppUtil.formatDecimal(km, 0, 1) + " km";
        }
    }

    /**
     * Uses the same split as kmToString but takes an integer meter count. Under 100 it prints
     * meters directly, so 85 gives "85 m". Otherwise it divides by 1000f before formatting, so
     * 1500 is passed on as 1.5.
     */
    private String metersToString(int meters) {
        if(meters < 100) {
            return meters + " m";

        } else {
            return AppUtil.formatDecimal(meters / 1000f, 0, 1) + " km";
        }
    }

    // status 4 a 10
    public boolean isHistorico() {
        // True only for status values 4 through 10 inclusive; 3 and 11 both return false.
        return StatusSolicitacaoID == 4
                || StatusSolicitacaoID == 5
                || StatusSolicitacaoID == 6
                || StatusSolicitacaoID == 7
                || StatusSolicitacaoID == 8
                || StatusSolicitacaoID == 9
                || StatusSolicitacaoID == 10
                ;

    }
}
