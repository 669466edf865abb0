/*
 * Holds one points-history entry for a provider: the points change, resulting balance, creation
 * time, reason and related request, and decodes a JSON array of such entries with Gson.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PontosHistorico {
    private long PontosPrestadorHistoricoID;
    private long SolicitacaoID;
    private int Pontos;
    private int SaldoPontos;
    private Date DataHoraCriacao;
    private String MotivoPontos;

    public long getPontosPrestadorHistoricoID() {
        return PontosPrestadorHistoricoID;
    }

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public int getPontos() {
        return Pontos;
    }

    public int getSaldoPontos() {
        return SaldoPontos;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
    }

    public String getMotivoPontos() {
        return MotivoPontos;
    }

    public static List<PontosHistorico> decodeJsonList(String json) {
        GsonBuilder builder = new GsonBuilder();
        // Sets the pattern Gson uses for Date fields such as DataHoraCriacao: local time with
        // seconds and no zone.
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Gson gson = builder.create();

        // The anonymous TypeToken subclass keeps the ArrayList<PontosHistorico> element type that
        // erasure would otherwise drop, so each element becomes a PontosHistorico rather than a
        // map.
        return gson.fromJson(json, new TypeToken<ArrayList<PontosHistorico>>(){}.getType());
    }
}
