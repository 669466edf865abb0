package br.com.wellaren.cluberlibrary.prestador.classe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

/**
 * One suspension applied to the provider, as the server returns it after a reject, timeout or
 * cancel ("Suspensao", null when none was applied). DataHoraFim is null for a suspension with no
 * end.
 */
public class SuspensaoHist {

    private long SuspensaoHistID;
    private Date DataHoraInicio;
    private Date DataHoraFim;
    private String MotivoSuspensao;

    public long getSuspensaoHistID() {
        return SuspensaoHistID;
    }

    public Date getDataHoraInicio() {
        return DataHoraInicio;
    }

    public Date getDataHoraFim() {
        return DataHoraFim;
    }

    public String getMotivoSuspensao() {
        return MotivoSuspensao;
    }

    /**
     * Dates are read as "yyyy-MM-dd'T'HH:mm:ss". Gson returns null for null, "null" or empty
     * input.
     */
    public static SuspensaoHist decodeJson(String json) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        return gson.fromJson(json, SuspensaoHist.class);
    }
}
