/*
 * Represents one in-progress delivery stop decoded from JSON, which DestinoID makes either the
 * pickup at the request's origin or a destination. The location, address, observation, description
 * and pause accessors all branch on isColeta. In pickup mode they read this object's origin
 * fields, and otherwise they read the first element of lstDestino, whatever DestinoID's value.
 * There is no explicit constructor and most fields have no setter, so the static Gson decoders,
 * which use a fixed date pattern, are the path by which fields get filled.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.prestador.R;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SolicitacaoAndamentoEntrega implements Serializable {

    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoAndamentoEntrega";


    private long SolicitacaoID;

    /**
     * Zero or a negative value selects the origin branch in every isColeta-based accessor, and any
     * positive value selects the destination branch. For example, 0 makes getLatitude return
     * OrigemLat, while 12 makes it return the latitude of lstDestino.get(0).
     */
    private long DestinoID; // <=0-coleta, >0-destino


    private long ClienteID;

    private Date DataHoraCriacao;

    private String NomeContato;

    private String EmailContato;

    private String CelularContato;

    private String StatusSolicitacaoDesc;

    private String ServicoNome;

    private long ServicoItemID;

    private FormaPagamento objFormaPagamento;

    private double ValorColetaCobrar;

    private double ValorEntregaCobrar;

    private double ValorProdutosCobrar;

    private String OrigemCEP;

    private String OrigemLat;

    private String OrigemLon;

    private String OrigemEndereco;

    private long StatusSolicitacaoID;

    private String OrigemObservacao;


    private int TrajetoAlterado;

    /**
     * Pause flag for the pickup leg only. For destination legs the flag lives on the Destino
     * instead; see isPausadoAux.
     */
    protected boolean Pausado;

    private List<DestinoMercadoria> lstDestino;







    // get
    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public long getDestinoID() {
        return DestinoID;
    }

    public long getClienteID() {
        return ClienteID;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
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

    public String getServicoNome() {
        return ServicoNome;
    }

    public List<DestinoMercadoria> getLstDestino() {
        return lstDestino;
    }


    /**
     * Always uses index 0, so in destination mode lstDestino must be non-null and non-empty or
     * this throws.
     */
    private Destino getDestino() {
        return lstDestino.get(0).getObjDestino();
    }


    // destino com forma pagamento da solicitacao (quando a do destino for null)
    public DestinoMercadoria getDestinoFormaPagamento() {
        // A missing payment method on the first destination is filled with the request-level one.
        // The change is written into that object, so it persists in lstDestino and later calls
        // find it already set.
        DestinoMercadoria destinoMercadoria = lstDestino.get(0);

        if(destinoMercadoria.getObjFormaPagamento() == null)
            destinoMercadoria.setObjFormaPagamento(getObjFormaPagamento());

        return destinoMercadoria;
    }


    public LatLng getOrigemLatLng() {
        return new LatLng(Double.parseDouble(OrigemLat), Double.parseDouble(OrigemLon));
    }

    public LatLng getDestinoLatLng() {
        // Unlike getLatLng, this reads the first destination even in pickup mode. It fails the
        // same way as getOrigemLatLng on null or non-numeric strings.
        Destino destino = lstDestino.get(0).getObjDestino();

        return new LatLng(Double.parseDouble(destino.getLat()), Double.parseDouble(destino.getLon()));
    }


    public LatLng getLatLng() {
        return isColeta() ? getOrigemLatLng() : getDestinoLatLng();
    }

    public String getLatitude() {
        return isColeta() ? OrigemLat : getDestino().getLat();
    }

    public String getLongitude() {
        return isColeta() ? OrigemLon : getDestino().getLon();
    }


    public String getEndereco() {
        return isColeta() ? OrigemEndereco : getDestino().getDestinoEndereco();
    }


    public FormaPagamento getObjFormaPagamento() {
        return objFormaPagamento;
    }

    public double getValorColetaCobrar() {
        return ValorColetaCobrar;
    }

    public double getValorEntregaCobrar() {
        return ValorEntregaCobrar;
    }

    public double getValorProdutosCobrar() {
        return ValorProdutosCobrar;
    }

    public String getObs() {
        return isColeta() ? OrigemObservacao : getDestino().getObservacao();
    }

    public String getTipoDescricao(Resources resources) {
        return isColeta() ? resources.getString(R.string.solicitacao_entrega_tipo_servico_descricao_coleta) : resources.getString(R.string.solicitacao_entrega_tipo_servico_descricao_entrega);
    }

    public boolean isColeta() {
        return DestinoID <= 0;
    }

    public boolean isAndamento() {
        return StatusSolicitacaoID == 3;
    }

    public boolean isDestinoAndamento() {
        // Tests the destination's own status against 4, not this request's status. It calls
        // getDestino even when isColeta is true.
        return getDestino().getStatusDestinoID() == 4;
    }

    public boolean isPausadoAux() {
        return isColeta() ? Pausado : getDestino().isPausado() ;
    }

    /**
     * Writes to the same flag that isPausadoAux reads for the current mode, so a set followed by a
     * get returns the new value.
     */
    public void setPausadoAux(boolean pausado) {
        if(isColeta())
            Pausado = pausado;
        else
            getDestino().setPausado(pausado);
    }

    // decode json
    public static SolicitacaoAndamentoEntrega decodeJson(String json) {
        // Builds a new Gson on each call, using this pattern for every Date field.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        SolicitacaoAndamentoEntrega classe = gson.fromJson(json, SolicitacaoAndamentoEntrega.class);

        return classe;
    }

    // decode lista json
    public static List<SolicitacaoAndamentoEntrega> decodeJsonList(String json) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        // The anonymous TypeToken subclass keeps the element type at runtime, so the list holds
        // SolicitacaoAndamentoEntrega objects rather than generic maps.
        List<SolicitacaoAndamentoEntrega> lstSolicitacao = gson.fromJson(json, new TypeToken<ArrayList<SolicitacaoAndamentoEntrega>>(){}.getType());

        return lstSolicitacao;
    }
}
