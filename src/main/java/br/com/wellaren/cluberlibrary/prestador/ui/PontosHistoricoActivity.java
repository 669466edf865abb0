/*
 * Fills in the hooks of ListaHistoricoActivity for the points history: the server path to call,
 * the provider id parameter, the request tag, how the list is decoded from the response, which
 * adapter shows it, and the messages used when the list is empty or the load fails.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.PontosHistoricoAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.PontosHistorico;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the movements of the provider's points, newest first as the server sends them.
 */
public class PontosHistoricoActivity extends ListaHistoricoActivity<PontosHistorico> {

    @Override
    protected String getCaminho() {
        return "Prestador/PontosHistorico";
    }

    @Override
    protected void putParams(Map<String, String> params, long usuarioId) {
        // The key is prestadorID with a lowercase p, while the payment calls send PrestadorID.
        params.put("prestadorID", String.valueOf(usuarioId));
    }

    @Override
    protected String getTag() {
        return "PONTOS_HISTORICO";
    }

    @Override
    protected List<PontosHistorico> decodeLista(JSONObject response) throws JSONException {
        // getString throws JSONException when the PontosHistorico key is missing, and this method
        // passes it on.
        return PontosHistorico.decodeJsonList(response.getString("PontosHistorico"));
    }

    @Override
    protected RecyclerView.Adapter<?> criarAdapter(List<PontosHistorico> lista) {
        return new PontosHistoricoAdapter(this, lista);
    }

    @Override
    protected int getMsgVazio() {
        return R.string.msg_pontos_historico_listar_vazio;
    }

    @Override
    protected int getMsgErro() {
        return R.string.msg_pontos_historico_listar_erro_default;
    }
}
