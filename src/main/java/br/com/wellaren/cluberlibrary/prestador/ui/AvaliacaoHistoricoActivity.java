/*
 * Supplies the generic history list with everything specific to rating history: the endpoint path
 * and its query parameters, the request tag, how to turn the JSON reply into Avaliacao objects,
 * the adapter that shows them and the message ids for empty and failed loads.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.AvaliacaoAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.Avaliacao;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the ratings the provider received from clients (type "CP", client rates provider).
 */
public class AvaliacaoHistoricoActivity extends ListaHistoricoActivity<Avaliacao> {

    @Override
    protected String getCaminho() {
        return "Avaliacao/ListaAvaliacao";
    }

    @Override
    protected void putParams(Map<String, String> params, long usuarioId) {
        params.put("tipoAvaliacao", "CP");
        // usuarioId comes from the base class; the provider filter uses it together with the "CP"
        // type.
        params.put("prestadorID", String.valueOf(usuarioId));
    }

    @Override
    protected String getTag() {
        return "NOTA_HISTORICO";
    }

    @Override
    protected List<Avaliacao> decodeLista(JSONObject response) throws JSONException {
        // The "Avaliacao" field is read as a JSON array string and parsed by Gson. The anonymous
        // TypeToken subclass keeps ArrayList<Avaliacao> at runtime despite erasure. A missing key
        // throws JSONException to the caller.
        return new Gson().fromJson(response.getString("Avaliacao"),
                new TypeToken<ArrayList<Avaliacao>>(){}.getType());
    }

    @Override
    protected RecyclerView.Adapter<?> criarAdapter(List<Avaliacao> lista) {
        return new AvaliacaoAdapter(this, lista);
    }

    @Override
    protected int getMsgVazio() {
        return R.string.msg_avaliacao_historico_listar_vazio;
    }

    @Override
    protected int getMsgErro() {
        return R.string.msg_avaliacao_historico_listar_erro_default;
    }
}
