/*
 * Referral code record decoded by Gson into fields named exactly like the JSON keys. Absent
 * numeric keys stay 0, and absent strings or dates stay null.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import com.google.gson.GsonBuilder;

import java.util.Date;

public class IndicacaoDE {

    private long IndicacaoDE_ID;
    private long CampanhaIndicacaoID;
    private String Codigo;
    private long UsuarioID;
    private long TipoEntidadeID;
    private Date DataHora;

    public long getIndicacaoDE_ID() {
        return IndicacaoDE_ID;
    }

    public long getCampanhaIndicacaoID() {
        return CampanhaIndicacaoID;
    }

    public String getCodigo() {
        return Codigo;
    }

    public long getUsuarioID() {
        return UsuarioID;
    }

    public long getTipoEntidadeID() {
        return TipoEntidadeID;
    }

    public Date getDataHora() {
        return DataHora;
    }

    /**
     * Builds a fresh Gson per call with the yyyy-MM-dd'T'HH:mm:ss date pattern. Empty input gives
     * null rather than an object.
     */
    public static IndicacaoDE decodeJson(final String json) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json,
                IndicacaoDE.class);
    }
}
