/*
 * Fills in the hooks of ListaHistoricoActivity for the balance history: the server path to call,
 * the provider id parameter, the request tag, how the list is decoded from the response, which
 * adapter shows it, and the messages used when the list is empty or the load fails.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.SaldoHistoricoAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.SaldoHistorico;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the movements of the provider's balance, newest first as the server sends them.
 */
public class SaldoHistoricoActivity extends ListaHistoricoActivity<SaldoHistorico> {

    @Override
    protected String getCaminho() {
        return "Prestador/SaldoHistorico";
    }

    @Override
    protected void putParams(Map<String, String> params, long usuarioId) {
        // The key is prestadorID with a lowercase p, as in the points history, while the payment
        // calls send PrestadorID.
        params.put("prestadorID", String.valueOf(usuarioId));
    }

    @Override
    protected String getTag() {
        return "SALDO_HISTORICO";
    }

    @Override
    protected List<SaldoHistorico> decodeLista(JSONObject response) throws JSONException {
        // getString throws JSONException when the SaldoHistorico key is missing, and this method
        // passes it on.
        return SaldoHistorico.decodeJsonList(response.getString("SaldoHistorico"));
    }

    @Override
    protected RecyclerView.Adapter<?> criarAdapter(List<SaldoHistorico> lista) {
        return new SaldoHistoricoAdapter(this, lista);
    }

    @Override
    protected int getMsgVazio() {
        return R.string.msg_saldo_historico_listar_vazio;
    }

    @Override
    protected int getMsgErro() {
        return R.string.msg_saldo_historico_listar_erro_default;
    }
}
