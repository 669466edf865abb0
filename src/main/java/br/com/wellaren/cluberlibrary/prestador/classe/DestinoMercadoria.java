package br.com.wellaren.cluberlibrary.prestador.classe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A delivery stop with its goods and payment method, built by Gson from JSON. It travels between
 * screens as a Serializable extra under EXTRA_KEY.
 */
public class DestinoMercadoria implements Serializable {

    public static String EXTRA_KEY = DestinoMercadoria.class.getName();

    private DestinoCompleto objDestino;
    private FormaPagamento objFormaPagamento;
    private List<MercadoriaCategoria> lstMercadoria;

    public DestinoCompleto getObjDestino() {
        return objDestino;
    }

    public FormaPagamento getObjFormaPagamento() {
        return objFormaPagamento;
    }

    public void setObjFormaPagamento(FormaPagamento objFormaPagamento) {
        this.objFormaPagamento = objFormaPagamento;
    }

    /**
     * Null when the JSON has no goods for this stop.
     */
    public List<MercadoriaCategoria> getLstMercadoria() {
        return lstMercadoria;
    }

    /**
     * The delivery-side twin of SolicitacaoPrestadorEntrega.showChatColetaAdmin: the admin chat is
     * shown while the stop is being delivered (status 4) or when its delivery failed (status 6).
     */
    public boolean showChatEntregaAdmin() {
        return objDestino.getStatusDestinoID() == 4L || objDestino.getStatusDestinoID() == 6L;
    }

    /**
     * The client chat is shown only while the stop is being delivered (status 4).
     */
    public boolean showChatEntregaClientePrestador() {
        return objDestino.getStatusDestinoID() == 4L;
    }

    /**
     * Dates are read as "yyyy-MM-dd'T'HH:mm:ss". Gson returns null for null or empty input.
     */
    public static List<DestinoMercadoria> decodeJsonList(String jsonString) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

        return gson.fromJson(jsonString, new TypeToken<ArrayList<DestinoMercadoria>>() {
        }.getType());
    }
}
