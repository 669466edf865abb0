/*
 * Fits the referral history into ListaHistoricoActivity. It GETs
 * CampanhaIndicacao/IndicacaoHistorico with entity type 2 and the stored user id, under the tag
 * INDICACAO_HISTORICO. The records are read from the IndicacaoHistorico key and shown with
 * IndicacaoHistoricoAdapter.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.IndicacaoHistoricoAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.IndicacaoHistorico;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the referral history of the provider: the exemptions earned by referring and their use.
 */
public class IndicacaoHistoricoActivity extends ListaHistoricoActivity<IndicacaoHistorico> {

    @Override
    protected String getCaminho() {
        return "CampanhaIndicacao/IndicacaoHistorico";
    }

    @Override
    protected void putParams(Map<String, String> params, long usuarioId) {
        // Same owner params as the campaign list of CampanhaIndicacaoActivity.
        params.put("tipoEntidadeID", String.valueOf(2));
        params.put("usuarioID", String.valueOf(usuarioId));
    }

    @Override
    protected String getTag() {
        // The base class uses this both to send the request and to cancel it in onDestroy.
        return "INDICACAO_HISTORICO";
    }

    @Override
    protected List<IndicacaoHistorico> decodeLista(JSONObject response) throws JSONException {
        // The key is read as a string and that JSON text is handed to decodeJsonList.
        return IndicacaoHistorico.decodeJsonList(response.getString("IndicacaoHistorico"));
    }

    @Override
    protected RecyclerView.Adapter<?> criarAdapter(List<IndicacaoHistorico> lista) {
        return new IndicacaoHistoricoAdapter(this, lista);
    }

    @Override
    protected int getMsgVazio() {
        return R.string.msg_indicacao_historico_listar_vazio;
    }

    @Override
    protected int getMsgErro() {
        return R.string.msg_indicacao_historico_listar_erro_default;
    }
}
