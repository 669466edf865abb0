/*
 * Position sample for a provider, built from an Android Location by create. Coordinates are kept
 * as decimal strings, and the links to a request and a destination are optional.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.location.Location;

public class GeoLocalizacao {

    public static String EXTRA_KEY = Avaliacao.class.getName();

    private long PrestadorID;
    private String Latitude;
    private String Longitude;
    private double Precisao;
    private double Velocidade;
    private double Tempo;
    private Long SolicitacaoID;
    private Long DestinoID;
    private int Index;

    public GeoLocalizacao(long prestadorID, String latitude, String longitude, double precisao, double velocidade, double tempo, Long solicitacaoID, Long destinoID, int index) {
        PrestadorID = prestadorID;
        Latitude = latitude;
        Longitude = longitude;
        Precisao = precisao;
        Velocidade = velocidade;
        Tempo = tempo;
        SolicitacaoID = solicitacaoID;
        DestinoID = destinoID;
        Index = index;
    }

    /**
     * Converts speed from metres per second to kilometres per hour, e.g. 10 m/s becomes 36.0.
     * Accuracy and the fix time in milliseconds are copied as doubles. SolicitacaoID and DestinoID
     * are unboxed for the > 0 test, so both must be non-null; zero or negative values are stored
     * as null.
     */
    public static GeoLocalizacao create(Location location, long PrestadorID, Long SolicitacaoID, Long DestinoID, int Index) {
        double speed = location.getSpeed();
        Double.isNaN(speed);
        return new GeoLocalizacao(PrestadorID,
                String.valueOf(location.getLatitude()),
                String.valueOf(location.getLongitude()),
                location.getAccuracy(),
                (double) (speed * 3.6d),
                location.getTime(),
                (SolicitacaoID > 0) ? SolicitacaoID : null,
                (DestinoID > 0) ? DestinoID : null,
                Index);
    }
}
