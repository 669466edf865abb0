package br.com.wellaren.cluberlibrary.prestador.classe;

/**
 * Points configuration of SuspensaoRegras, filled only by Gson from the objConfigPontos key: the
 * starting and maximum points and the points gained or lost per accepted, rejected, timed-out or
 * cancelled request.
 */
public class ConfigPontos {

    private long ConfigPontosID;
    private int PontosIniciais;
    private int PontosMaximo;
    private int PontosAceitar;
    private int PontosRejeitar;
    private int PontosTimeout;
    private int PontosCancelar;

    public long getConfigPontosID() {
        return ConfigPontosID;
    }

    public int getPontosIniciais() {
        return PontosIniciais;
    }

    public int getPontosMaximo() {
        return PontosMaximo;
    }

    public int getPontosAceitar() {
        return PontosAceitar;
    }

    public int getPontosRejeitar() {
        return PontosRejeitar;
    }

    public int getPontosTimeout() {
        return PontosTimeout;
    }

    public int getPontosCancelar() {
        return PontosCancelar;
    }
}
