/*
 * Extends Solicitacao with a distance, a goods count, a status description and a service name. It
 * decodes a JSON array of such entries with Gson, using the same date pattern as the other
 * decoders. Gson also fills the inherited protected fields of Solicitacao, so JSON keys must match
 * those field names too.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SolicitacaoCountMercadoria extends Solicitacao implements Serializable {

    /**
     * Hides Solicitacao.EXTRA_KEY rather than overriding it, so each class name yields its own
     * key.
     */
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoCountMercadoria";

    private double Distancia;

    private int CountMercadoria;

    private String StatusSolicitacaoDesc;

    private String ServicoNome;


    public double getDistancia() {
        return Distancia;
    }

    public int getCountMercadoria() {
        return CountMercadoria;
    }

    public String getStatusSolicitacaoDesc() {
        return StatusSolicitacaoDesc;
    }

    public String getServicoNome() {
        return ServicoNome;
    }

    // decode lista json
    public static List<SolicitacaoCountMercadoria> decodeJsonList(String json) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        List<SolicitacaoCountMercadoria> lstSolicitacao = gson.fromJson(json, new TypeToken<ArrayList<SolicitacaoCountMercadoria>>(){}.getType());

        return lstSolicitacao;
    }
}
