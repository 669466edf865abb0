package br.com.wellaren.cluberlibrary.prestador.classe;

/**
 * City of one destination with the distance (km) and time (minutes) of the leg that reaches it.
 * Sent to the server as JSON, so the field names are the keys.
 */
public class DestCidade {

    private String EstadoSigla;
    private String CidadeDesc;
    private double DistanciaEstimada;
    private double TempoEstimado;

    public DestCidade(String estadoSigla, String cidadeDesc, double distanciaEstimada, double tempoEstimado) {
        EstadoSigla = estadoSigla;
        CidadeDesc = cidadeDesc;
        DistanciaEstimada = distanciaEstimada;
        TempoEstimado = tempoEstimado;
    }
}
