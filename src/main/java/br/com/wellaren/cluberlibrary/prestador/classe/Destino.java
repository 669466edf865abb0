package br.com.wellaren.cluberlibrary.prestador.classe;

import br.com.wellaren.cluberlibrary.prestador.location.Directions;
import br.com.wellaren.cluberlibrary.prestador.location.Geocode;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * One stop of a request, built by Gson from JSON and also sent back to the server as JSON
 * (lstDestino of Solicitacao/CriarSolicitacao), so the field names are the keys both ways.
 * Coordinates are kept as text, like the origin in Solicitacao, and no map type is held as a
 * field, so the object stays Serializable.
 */
public class Destino implements Serializable {

    public static String EXTRA_DESTINO_ID = "EXTRA_DESTINO_ID";

    protected long DestinoID;
    protected int Sequencia;
    protected String DestinoEndereco;
    protected String CEP;
    protected String Lat;
    protected String Lon;
    protected String PlaceID;
    protected long MapsApiID;
    protected String CidadeDesc;
    protected String EstadoSigla;
    protected String Observacao;
    protected long StatusDestinoID;
    protected boolean Chegou;
    protected boolean Pausado;
    protected double DistanciaEstimada;
    protected double TempoEstimado;

    public long getDestinoID() {
        return DestinoID;
    }

    public int getSequencia() {
        return Sequencia;
    }

    public String getDestinoEndereco() {
        return DestinoEndereco;
    }

    public String getLat() {
        return Lat;
    }

    public String getLon() {
        return Lon;
    }

    public String getCidadeDesc() {
        return CidadeDesc;
    }

    public String getEstadoSigla() {
        return EstadoSigla;
    }

    public String getObservacao() {
        return Observacao;
    }

    public long getStatusDestinoID() {
        return StatusDestinoID;
    }

    public boolean isChegou() {
        return Chegou;
    }

    public void setChegou(boolean chegou) {
        Chegou = chegou;
    }

    public boolean isPausado() {
        return Pausado;
    }

    public void setPausado(boolean pausado) {
        Pausado = pausado;
    }

    public double getDistanciaEstimada() {
        return DistanciaEstimada;
    }

    public double getTempoEstimado() {
        return TempoEstimado;
    }

    /**
     * Double.parseDouble throws when a coordinate is null or not numeric.
     */
    public LatLng getLatLng() {
        return new LatLng(Double.parseDouble(Lat), Double.parseDouble(Lon));
    }

    /**
     * Distance in km and time in minutes of the route leg that ends at this stop. A null leg
     * resets both to 0.
     */
    public void setDistanciaETempo(Directions.Leg leg) {
        DistanciaEstimada = leg == null ? 0.0 : leg.getDistanceKM();
        TempoEstimado = leg == null ? 0.0 : leg.getDurationMinute();
    }

    /**
     * A new stop from a geocoded address; the same values SolicitacaoMacaneta.setOrigem takes for
     * the origin. The sequence is 1-based.
     */
    public static Destino fromGeocode(Geocode geocode, int sequencia) {
        Destino destino = new Destino();
        destino.Sequencia = sequencia;
        destino.DestinoEndereco = geocode.getAddressDescription();
        destino.CEP = geocode.getPostalCode();
        destino.Lat = String.valueOf(geocode.getLatitude());
        destino.Lon = String.valueOf(geocode.getLongitude());
        destino.PlaceID = geocode.getPlaceId();
        destino.MapsApiID = geocode.getMapsApiId();
        destino.CidadeDesc = geocode.getCity();
        destino.EstadoSigla = geocode.getState();
        return destino;
    }
}
