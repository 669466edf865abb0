/*
 * Holds one alert or notification decoded from JSON by Gson, and only the read flag can change
 * after decoding. getTitulo(Resources) falls back to a title from resources when the decoded one
 * is null or empty.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import android.content.res.Resources;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.prestador.R;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlertaNotificacao {

    /**
     * The field names keep the capitalised JSON keys, because Gson matches fields by their exact
     * names unless a naming policy is set.
     */
    private long AlertaNotificacaoID;
    private String AlertaNotificacaoDesc;
    private String Titulo;
    private String Texto;
    private Date DataHoraInicio;
    private Date DataHoraExpiracao;
    private boolean Lido;
    private long PrestadorID;
    private long ClienteID;
    private Date DataHoraCriacao;

    public long getAlertaNotificacaoID() {
        return AlertaNotificacaoID;
    }

    public String getAlertaNotificacaoDesc() {
        return AlertaNotificacaoDesc;
    }

    public String getTitulo() {
        return Titulo;
    }

    public String getTexto() {
        return Texto;
    }

    public Date getDataHoraInicio() {
        return DataHoraInicio;
    }

    public Date getDataHoraExpiracao() {
        return DataHoraExpiracao;
    }

    public boolean isLido() {
        return Lido;
    }

    public long getPrestadorID() {
        return PrestadorID;
    }

    public long getClienteID() {
        return ClienteID;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
    }

    /**
     * This is the only setter, so every other field stays as decoded.
     */
    public void setLido(boolean lido) {
        Lido = lido;
    }

    public String getTitulo(Resources resources) {
        return TextUtils.isEmpty(Titulo) ? resources.getString(R.string.alerta_notificacao_titulo) : Titulo;
    }

    /**
     * Builds a new Gson on each call and parses date fields with the pattern
     * yyyy-MM-dd'T'HH:mm:ss, which has no zone and no fractional seconds. A null or empty string
     * gives null, and malformed JSON throws JsonSyntaxException.
     */
    public static List<AlertaNotificacao> decodeJsonList(String json) {

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        // The anonymous TypeToken keeps the generic element type, which a plain class literal
        // would lose to erasure.
        return gson.fromJson(json, new TypeToken<ArrayList<AlertaNotificacao>>(){}.getType());
    }
}
