/*
 * Builds up a service request on the device and carries it between Android components as a
 * Parcelable. It holds the origin taken from a Geocode, an ordered list of destinations, the route
 * from Directions, the chosen service item, the price, payment ids and customer data. setOrigem
 * raises flagOrigemDestino, setRota and limparRota raise flagDirections, and both price setters
 * raise flagValor. setRota gives per-leg distance and time to destinations only when the leg count
 * matches the destination count, so destinations must be set before the route. writeToParcel and
 * the Parcel constructor must handle the fields in exactly the same order.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.prestador.location.Directions;
import br.com.wellaren.cluberlibrary.prestador.location.Geocode;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolicitacaoMacaneta implements Parcelable {

    /**
     * Holds this class's fully qualified name as a string.
     */
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoMacaneta";

    /**
     * Null until setDestino runs or the object is read from a parcel; after either it is a list,
     * possibly empty, whose entries carry sequence numbers starting at 1.
     */
    private List<Destino> lstDestino;
    private ServicoItem objServicoItem;
    /**
     * Holds the JSON text of the one array element whose ServicoItemID matched the selected item,
     * or null when nothing matched or parsing failed.
     */
    private String jsonServicoItem;
    private CalculoServicoItem objCalculoServicoItem;
    /**
     * Raw JSON of the price calculation; setValorCombinado sets it to null, and when present it
     * takes precedence in getJsonServicoItemOuCalculo.
     */
    private String jsonCalculoServicoItem;
    private Directions objDirections;

    /*Endereço*/
    private String OrigemCEP;
    /**
     * Latitude and longitude are kept as the String.valueOf text of the geocode doubles and are
     * parsed back in getOrigemLatLng.
     */
    private String OrigemLat;
    private String OrigemLon;
    private String OrigemEndereco;
    private String OrigemPlaceID;
    private long MapsApiID;
    private String CidadeDesc;
    private String EstadoSigla;

    /*Rota*/
    private double DistanciaEstimada;
    /**
     * Route totals copied from Directions: distance in kilometres and duration in minutes; both
     * are 0.0 after limparRota.
     */
    private double TempoEstimado;

    /*Pagamento*/
    private double Valor;
    /**
     * True only after setValorCombinado, when Valor is an agreed amount rather than the result of
     * a calculation.
     */
    private boolean ValorCombinado;
    private long TipoPagamentoID;
    private long SimulacaoID;

    /*Aux*/
    private boolean flagOrigemDestino, flagDirections, flagValor;
    /**
     * Route points from Directions; null before any route is set and after limparRota.
     */
    private List<LatLng> polyline;

    /*Cliente*/
    private long ClienteID;
    /**
     * True only when setPreCliente received a zero clienteId plus a non-empty name and phone.
     */
    private boolean PreCliente;
    /**
     * Only the pre-customer branch of setPreCliente writes these; the other branches leave earlier
     * values as they were.
     */
    private String PreClienteNome, PreClienteCelular;

    public List<Destino> getLstDestino() {
        return lstDestino;
    }

    public ServicoItem getObjServicoItem() {
        return objServicoItem;
    }

    public CalculoServicoItem getObjCalculoServicoItem() {
        return objCalculoServicoItem;
    }

    public Directions getObjDirections() {
        return objDirections;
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

    public String getOrigemPlaceID() {
        return OrigemPlaceID;
    }

    public long getMapsApiID() {
        return MapsApiID;
    }

    public String getCidadeDesc() {
        return CidadeDesc;
    }

    public String getEstadoSigla() {
        return EstadoSigla;
    }

    public double getDistanciaEstimada() {
        return DistanciaEstimada;
    }

    public double getTempoEstimado() {
        return TempoEstimado;
    }

    public double getValor() {
        return Valor;
    }

    public boolean isValorCombinado() {
        return ValorCombinado;
    }

    public long getTipoPagamentoID() {
        return TipoPagamentoID;
    }

    public long getSimulacaoID() {
        return SimulacaoID;
    }

    public void setTipoPagamentoID(long tipoPagamentoID) {
        TipoPagamentoID = tipoPagamentoID;
    }

    public void setSimulacaoID(long simulacaoID) {
        SimulacaoID = simulacaoID;
    }

    public boolean isFlagOrigemDestino() {
        return flagOrigemDestino;
    }

    public boolean isFlagDirections() {
        return flagDirections;
    }

    public boolean isFlagValor() {
        return flagValor;
    }

    public List<LatLng> getPolyline() {
        return polyline;
    }

    public long getClienteID() {
        return ClienteID;
    }

    public boolean isPreCliente() {
        return PreCliente;
    }

    public String getPreClienteNome() {
        return PreClienteNome;
    }

    public String getPreClienteCelular() {
        return PreClienteCelular;
    }

    /*Metodos aux*/
    public LatLng getOrigemLatLng() {
        // Requires an origin from setOrigem or from a parcel; with null strings Double.parseDouble
        // throws.
        return new LatLng(Double.parseDouble(OrigemLat), Double.parseDouble(OrigemLon));
    }

    public List<LatLng> getListLatLngDestino() {
        // Requires lstDestino to be non-null; points come out in destination order.
        List<LatLng> lat = new ArrayList<>();
        for (Destino destino : lstDestino)
            lat.add(destino.getLatLng());
        return lat;
    }

    public int getQuantidadeDestinos() {
        // Returns 0 rather than failing when no destination list exists yet.
        return lstDestino != null ? lstDestino.size() : 0;
    }

    public List<DestCidade> getListDestCidades() {
        List<DestCidade> listCidades = new ArrayList<>();
        // Gives one DestCidade per destination in list order; the distance and time are those that
        // setRota assigned from matching legs.
        if (lstDestino != null)
            for (Destino d : lstDestino)
                listCidades.add(new DestCidade(d.getEstadoSigla(), d.getCidadeDesc(), d.getDistanciaEstimada(), d.getTempoEstimado()));
        return listCidades;
    }

    public String getJsonServicoItemOuCalculo() {
        // Prefers the calculation JSON and falls back to the service item JSON, for example after
        // setValorCombinado has set the calculation JSON to null.
        return jsonCalculoServicoItem == null ? jsonServicoItem : jsonCalculoServicoItem;
    }

    public String getUltimoDestinoEndereco() {
        // Returns the address of the final destination, or null when the list is null or empty.
        return lstDestino != null && lstDestino.size() > 0 ? lstDestino.get(lstDestino.size() - 1).getDestinoEndereco() : null;
    }

    /*Metodos setters*/
    public void setOrigem(Geocode geocode) {
        this.OrigemEndereco = geocode.getAddressDescription();
        this.OrigemCEP = geocode.getPostalCode();
        this.OrigemLat = String.valueOf(geocode.getLatitude());
        this.OrigemLon = String.valueOf(geocode.getLongitude());
        this.OrigemPlaceID = geocode.getPlaceId();
        this.MapsApiID = geocode.getMapsApiId();
        this.CidadeDesc = geocode.getCity();
        this.EstadoSigla = geocode.getState();

        // Marks the origin step as done; no code in this class sets it back to false.
        flagOrigemDestino = true;
    }

    public void setDestino(List<Geocode> geocodeList) {
        List<Destino> lstDestinoAux = new ArrayList<>();
        // A null or empty list clears the route via limparRota and still leaves lstDestino as an
        // empty list, not null.
        if (geocodeList == null || geocodeList.isEmpty()) {
            setRota(null);
        } else {
            // Sequence is i + 1, so three geocodes become destinations 1, 2 and 3.
            for (int i = 0; i < geocodeList.size(); i++)
                lstDestinoAux.add(Destino.fromGeocode(geocodeList.get(i), i + 1));
        }

        // A non-empty list does not trigger any route work; a route set earlier keeps its totals,
        // and its legs are not copied onto the new destinations.
        this.lstDestino = lstDestinoAux;
    }

    /**
     * Resets all route data but still sets flagDirections, so that flag records that the route
     * step ran even when no route exists.
     */
    public void limparRota() {
        objDirections = null;
        DistanciaEstimada = 0.0;
        TempoEstimado = 0.0;
        polyline = null;
        flagDirections = true;

        if (lstDestino != null)
            for (int i = 0; i < lstDestino.size(); i++)
                lstDestino.get(i).setDistanciaETempo(null);
    }

    public void setRota(Directions directions) {
        if (directions == null) {
            limparRota();
            return;
        }

        this.objDirections = directions;
        this.DistanciaEstimada = directions.getDistanceKM();
        this.TempoEstimado = directions.getDurationMinute();
        this.polyline = directions.getPolyline();

        flagDirections = true;

        // Legs map to destinations by index only when the counts agree: three destinations and
        // three legs give leg 0 to destination 1, and so on; with two legs for three destinations,
        // every destination keeps its previous values.
        if (lstDestino != null && directions.getLegs() != null && directions.getLegs().size() == lstDestino.size())
            for (int i = 0; i < lstDestino.size(); i++)
                lstDestino.get(i).setDistanciaETempo(directions.getLegs().get(i));
    }

    /**
     * Takes the full service item array as JSON and keeps only the element whose ServicoItemID
     * equals the selected item's id. For example, with elements of id 5 and 7 and an item of id 7,
     * the second element's text is stored. optLong yields 0 when the key is missing.
     */
    public void setObjServicoItem(ServicoItem objServicoItem, String jsonServicoItem) {
        this.objServicoItem = objServicoItem;

        // Resets first, so a failed match or a parse error never leaves the JSON of a previously
        // selected item.
        this.jsonServicoItem = null;
        try {
            JSONArray jsonArray = new JSONArray(jsonServicoItem);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (objServicoItem.getServicoItemID() == jsonObject.optLong("ServicoItemID")) {
                    this.jsonServicoItem = jsonObject.toString();
                    break;
                }
            }
        } catch (JSONException e) {
            // A parse failure is only printed; the stored JSON stays null and the item object is
            // kept.
            e.printStackTrace();
        }
    }

    /**
     * A null calculation gives Valor 0.0; choosing a calculated price always turns ValorCombinado
     * off.
     */
    public void setValorCalculado(CalculoServicoItem objCalculoServicoItem, String jsonCalculoServicoItem) {
        this.objCalculoServicoItem = objCalculoServicoItem;
        this.jsonCalculoServicoItem = jsonCalculoServicoItem;
        this.Valor = objCalculoServicoItem == null ? 0.0 : objCalculoServicoItem.getValor();
        this.ValorCombinado = false;
        flagValor = true;
    }

    public void setValorCombinado(double valorCombinado) {
        // Drops any calculation so that the two price sources never coexist.
        this.objCalculoServicoItem = null;
        this.jsonCalculoServicoItem = null;
        this.Valor = valorCombinado;
        this.ValorCombinado = true;
        flagValor = true;
    }

    /**
     * A non-zero clienteId wins. Otherwise, a missing name or phone means no customer, with id 0.
     * Only a zero id with both fields present makes a pre-customer. For example, (name, phone, 42)
     * gives ClienteID 42 and PreCliente false.
     */
    public void setPreCliente(String preClienteNome, String preClienteCelular, long clienteId) {
        if (clienteId != 0) {
            ClienteID = clienteId;
            PreCliente = false;
        } else if (TextUtils.isEmpty(preClienteNome) || TextUtils.isEmpty(preClienteCelular)) {
            ClienteID = 0;
            PreCliente = false;
        } else {
            ClienteID = 0;
            PreClienteNome = preClienteNome;
            PreClienteCelular = preClienteCelular;
            PreCliente = true;
        }
    }

    /*Parcelable*/
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field for
        // field; any reordering shifts every later value.
        dest.writeList(this.lstDestino);
        dest.writeSerializable(this.objServicoItem);
        dest.writeString(this.jsonServicoItem);
        dest.writeSerializable(this.objCalculoServicoItem);
        dest.writeString(this.jsonCalculoServicoItem);
        dest.writeParcelable(this.objDirections, flags);
        dest.writeString(this.OrigemCEP);
        dest.writeString(this.OrigemLat);
        dest.writeString(this.OrigemLon);
        dest.writeString(this.OrigemEndereco);
        dest.writeString(this.OrigemPlaceID);
        dest.writeLong(this.MapsApiID);
        dest.writeString(this.CidadeDesc);
        dest.writeString(this.EstadoSigla);
        dest.writeDouble(this.DistanciaEstimada);
        dest.writeDouble(this.TempoEstimado);
        dest.writeDouble(this.Valor);
        // Booleans are written as one byte each, 1 or 0, and read back as not equal to 0.
        dest.writeByte(this.ValorCombinado ? (byte) 1 : (byte) 0);
        dest.writeLong(this.TipoPagamentoID);
        dest.writeLong(this.SimulacaoID);
        dest.writeByte(this.flagOrigemDestino ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flagDirections ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flagValor ? (byte) 1 : (byte) 0);
        // A null polyline is written as a -1 length, and createTypedArrayList reads it back as
        // null.
        dest.writeTypedList(this.polyline);
        dest.writeLong(this.ClienteID);
        dest.writeByte(this.PreCliente ? (byte) 1 : (byte) 0);
        dest.writeString(this.PreClienteNome);
        dest.writeString(this.PreClienteCelular);
    }

    public SolicitacaoMacaneta() {
    }

    protected SolicitacaoMacaneta(Parcel in) {
        // A fresh list is filled here, so after unparcelling lstDestino is never null, even if it
        // was null when written.
        this.lstDestino = new ArrayList<>();
        in.readList(this.lstDestino, Destino.class.getClassLoader());
        // The service item and the calculation travel through Java serialization, not as
        // Parcelables.
        this.objServicoItem = (ServicoItem) in.readSerializable();
        this.jsonServicoItem = in.readString();
        this.objCalculoServicoItem = (CalculoServicoItem) in.readSerializable();
        this.jsonCalculoServicoItem = in.readString();
        this.objDirections = in.readParcelable(Directions.class.getClassLoader());
        this.OrigemCEP = in.readString();
        this.OrigemLat = in.readString();
        this.OrigemLon = in.readString();
        this.OrigemEndereco = in.readString();
        this.OrigemPlaceID = in.readString();
        this.MapsApiID = in.readLong();
        this.CidadeDesc = in.readString();
        this.EstadoSigla = in.readString();
        this.DistanciaEstimada = in.readDouble();
        this.TempoEstimado = in.readDouble();
        this.Valor = in.readDouble();
        this.ValorCombinado = in.readByte() != 0;
        this.TipoPagamentoID = in.readLong();
        this.SimulacaoID = in.readLong();
        this.flagOrigemDestino = in.readByte() != 0;
        this.flagDirections = in.readByte() != 0;
        this.flagValor = in.readByte() != 0;
        this.polyline = in.createTypedArrayList(LatLng.CREATOR);
        this.ClienteID = in.readLong();
        this.PreCliente = in.readByte() != 0;
        this.PreClienteNome = in.readString();
        this.PreClienteCelular = in.readString();
    }

    /**
     * Used by Android to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<SolicitacaoMacaneta> CREATOR = new Creator<SolicitacaoMacaneta>() {
        @Override
        public SolicitacaoMacaneta createFromParcel(Parcel source) {
            return new SolicitacaoMacaneta(source);
        }

        @Override
        public SolicitacaoMacaneta[] newArray(int size) {
            return new SolicitacaoMacaneta[size];
        }
    };
}
