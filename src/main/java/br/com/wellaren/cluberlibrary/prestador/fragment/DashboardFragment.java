/*
 * Loads dashboard figures from a web service and shows them, along with buttons that lead to
 * history, top-up, settlement and withdrawal screens. onCreateView binds the views, reads feature
 * flags and the user id from the app's shared preferences, then calls carregarDados. That method
 * sends a GET whose callback decodes a Dashboard, fills and colors the views through exibirDados,
 * stores balance and points in preferences and sends two local broadcasts. The top-up and
 * settlement screens are started for result, so returning RESULT_OK reloads everything. A failed
 * load swaps in an error view whose retry calls carregarDados again.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;

import br.com.wellaren.cluberlibrary.prestador.BaseFragment;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Dashboard;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.ui.DashboardDetalheTabActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.PontosHistoricoActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.SaldoAcertoActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.SaldoAdicionarActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.SaldoHistoricoActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.SuspensaoHistoricoActivity;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class DashboardFragment extends BaseFragment {

    /**
     * Shared request code for both the pre-paid top-up screen and the post-paid settlement screen;
     * onActivityResult reloads the dashboard only when this code comes back with RESULT_OK.
     */
    public static final int REQUEST_SALDO = 1002;

    private static final String TAG = DashboardFragment.class.getSimpleName();

    private TextView textValorDia;
    private TextView textValorSemana;
    private TextView textValorMes;
    private TextView textSaldo;
    private TextView textJobAceitou;
    private TextView textPontos;
    private TextView textSuspensoes;
    private TextView textIndicacaoIsencao;

    private TextView textValorSemanaLabel;
    private Button btnDetalheSemanal;

    private TextView labelLimiteNegativo;
    private TextView labelValorPagar;
    private TextView labelPeriodicidade;

    private TextView textTipoAcerto;
    private TextView textLimiteNegativo;
    private TextView textValorPagar;
    private TextView textPeriodicidade;

    private Button btnPrePago;
    private Button btnPosPago;
    private Button btnRetirarSaldo;

    private ViewGroup layoutTipoAcerto;
    private ViewGroup layoutRetirarSaldo;
    private ViewGroup layoutPontuacao;
    private ViewGroup layoutIndicacao;

    private Activity activity;

    /**
     * Stays null until the first successful load. The withdrawal frame and the post-paid button,
     * which read it, are made visible only in exibirDados, which runs after this field is set.
     */
    private Dashboard objDashboard;

    private SharedPreferences sharedPreferences;

    /**
     * These three flags are read once in onCreateView, defaulting to false, and only gate which
     * sections exibirDados shows; a change in preferences takes effect on the next view creation.
     */
    private boolean exibeRetirarSaldoPrestador;
    private boolean utilizaSuspensao;
    private boolean utilizaIndicacao;

    /**
     * Defaults to 0 when the preference is absent and is appended as prestadorID to both request
     * URLs.
     */
    private long usuarioId;

    /**
     * The history listeners open their screens with a plain intent and pass no dashboard data
     * along.
     */
    private View.OnClickListener textSaldoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            startActivity(new Intent(activity, SaldoHistoricoActivity.class));
        }
    };

    private View.OnClickListener textPontosClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            startActivity(new Intent(activity, PontosHistoricoActivity.class));
        }
    };

    private View.OnClickListener textSuspensoesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            startActivity(new Intent(activity, SuspensaoHistoricoActivity.class));
        }
    };

    private View.OnClickListener btnDetalheSemanalClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            startActivity(new Intent(activity, DashboardDetalheTabActivity.class));
        }
    };

    /**
     * Tapping the week label, not a separate button, shows the explanatory dialog about the weekly
     * value.
     */
    private View.OnClickListener btnReceitaSemanalInfoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            AppUtil.showAlertDialog(activity, R.string.dashboard_valor_semana_info);
        }
    };

    private View.OnClickListener btnPrePagoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Started for result so that a successful top-up triggers a reload through
            // onActivityResult.
            startActivityForResult(new Intent(activity, SaldoAdicionarActivity.class), REQUEST_SALDO);
        }
    };

    private View.OnClickListener btnPosPagoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(activity, SaldoAcertoActivity.class);
            // Hands the last loaded Dashboard to the settlement screen, so it sees the values
            // currently shown rather than fetching them itself.
            intent.putExtra(Dashboard.EXTRA_KEY, objDashboard);
            startActivityForResult(intent, REQUEST_SALDO);
        }
    };

    private View.OnClickListener btnRetirarSaldoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The withdrawal goes through only after confirmation; the cancel button has a null
            // listener, so it just closes the dialog.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_dashboard_retirar_saldo)
                    .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            retirarSaldo();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, null)
                    .show();
        }
    };

    private VolleyCallback dashboardVolleyCallback = new VolleyCallback()
    {
        @Override
        public void onSuccess(JSONObject response) throws JSONException
        {
            LogUtil.d(TAG, "dashboardVolleyCallback: onSuccess: " + response.toString());

            // The dashboard arrives as a string under the "Dashboard" key and is decoded
            // separately. If the key is missing, getString throws JSONException, which this method
            // declares.
            objDashboard = Dashboard.decodeJson(response.getString("Dashboard"));

            // The views are filled before the values are persisted, so the screen updates even if
            // the preference writes are slow.
            exibirDados();

            // The balance is cast to float for storage. Each value is written through its own
            // editor with commit, which writes synchronously on this thread.
            sharedPreferences.edit().putFloat("SALDO", (float)objDashboard.getSaldo()).commit();
            sharedPreferences.edit().putInt("PRESTADOR_PONTOS", (objDashboard.getPontos())).commit();

            // Other components listen for these local broadcasts to refresh themselves; the action
            // strings must match what their receivers register.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("ACTION_ATUALIZAR_USUARIO"));
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("AP"));
        }

        @Override
        public void onError(ErrorMessage errorMessage)
        {
            LogUtil.d(TAG, "dashboardVolleyCallback: onError: " + errorMessage);

            // Only the day and month values are cleared; the week value keeps the currency
            // placeholder set by carregarDados.
            textValorDia.setText(null);
            textValorMes.setText(null);

            String mensagem = errorMessage.getMessage();
            // An empty server message falls back to the generic load-error string, so the error
            // view never shows blank text.
            if (mensagem.isEmpty()) mensagem = getString(R.string.msg_dashboard_erro_default);

            showErrorView(mensagem, new ErrorView.RetryListener()
            {
                @Override
                public void onRetry()
                {
                    // Retrying reruns the whole load, which first hides this error view again.
                    carregarDados();
                }
            });
        }
    };

    private VolleyCallback dashboardRetirarSaldoVolleyCallback = new VolleyCallback()
    {
        @Override
        public void onSuccess(JSONObject response) throws JSONException
        {
            LogUtil.d(TAG, "dashboardVolleyCallback: onSuccess: " + response.toString());

            // Success only shows a confirmation dialog. The dashboard is not reloaded, so the
            // displayed balance stays unchanged until the next load.
            AppUtil.showAlertDialogOK(activity, R.string.msg_dialog_dashboard_retirar_saldo_ok);
        }

        @Override
        public void onError(ErrorMessage errorMessage)
        {
            LogUtil.d(TAG, "dashboardRetirarSaldoVolleyCallback: onError: " + errorMessage);

            String mensagem = errorMessage.getMessage();
            // Same fallback as the load error, but using a withdrawal-specific default; failures
            // here show a toast instead of the error view.
            if (mensagem.isEmpty()) mensagem = getString(R.string.msg_dashboard_erro_retirar_saldo);

            Toast.makeText(activity, mensagem, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = layoutInflater.inflate(R.layout.fragment_dashboard, container, false);

        setupErrorView(view, R.id.error_view, R.id.view_data);

        // Captured before the preferences and any listener need it; the listeners and callbacks
        // use this field instead of calling getActivity each time.
        activity = getActivity();

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        textValorDia = view.findViewById(R.id.dashboard_text_valor_dia);
        textValorSemana = view.findViewById(R.id.dashboard_text_valor_semana);
        textValorMes = view.findViewById(R.id.dashboard_text_valor_mes);
        textSaldo = view.findViewById(R.id.dashboard_text_saldo);
        textJobAceitou = view.findViewById(R.id.dashboard_text_job_aceitou);
        textPontos = view.findViewById(R.id.dashboard_text_pontos);
        textSuspensoes = view.findViewById(R.id.dashboard_text_suspensoes);
        textIndicacaoIsencao = view.findViewById(R.id.dashboard_text_indicacao_isencao);

        textValorSemanaLabel = view.findViewById(R.id.dashboard_text_valor_semana_label);
        btnDetalheSemanal = view.findViewById(R.id.dashboard_btn_detalhe_semanal);

        labelLimiteNegativo = view.findViewById(R.id.dashboard_text_limite_negativo_label);
        labelValorPagar = view.findViewById(R.id.dashboard_text_valor_pagar_label);
        labelPeriodicidade = view.findViewById(R.id.dashboard_text_periodicidade_label);

        textTipoAcerto = view.findViewById(R.id.dashboard_text_tipo_acerto);
        textLimiteNegativo = view.findViewById(R.id.dashboard_text_limite_negativo);
        textValorPagar = view.findViewById(R.id.dashboard_text_valor_pagar);
        textPeriodicidade = view.findViewById(R.id.dashboard_text_periodicidade);

        btnPrePago = view.findViewById(R.id.dashboard_btn_pre_pago);
        btnPosPago = view.findViewById(R.id.dashboard_btn_pos_pago);
        btnRetirarSaldo = view.findViewById(R.id.dashboard_btn_retirar_saldo);

        layoutTipoAcerto = view.findViewById(R.id.dashboard_layout_tipo_acerto);
        layoutRetirarSaldo = view.findViewById(R.id.dashboard_layout_retirar_saldo_frame);
        layoutPontuacao = view.findViewById(R.id.dashboard_layout_pontuacao);
        layoutIndicacao = view.findViewById(R.id.dashboard_layout_indicacao);

        textSaldo.setOnClickListener(textSaldoClickListener);
        textPontos.setOnClickListener(textPontosClickListener);
        textSuspensoes.setOnClickListener(textSuspensoesClickListener);
        btnDetalheSemanal.setOnClickListener(btnDetalheSemanalClickListener);
        textValorSemanaLabel.setOnClickListener(btnReceitaSemanalInfoClickListener);

        btnPrePago.setOnClickListener(btnPrePagoClickListener);
        btnPosPago.setOnClickListener(btnPosPagoClickListener);
        btnRetirarSaldo.setOnClickListener(btnRetirarSaldoClickListener);

        // Keys absent from preferences read as false, which keeps the withdrawal, scoring and
        // referral sections hidden.
        exibeRetirarSaldoPrestador = sharedPreferences.getBoolean("EXIBE_RETIRAR_SALDO_PRESTADOR", false);
        utilizaSuspensao = sharedPreferences.getBoolean("UTILIZA_SUSPENSAO", false);
        utilizaIndicacao = sharedPreferences.getBoolean("UTILIZA_INDICACAO", false);
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // A fresh load is sent every time the view is created, not only the first time.
        carregarDados();

        return view;
    }

    private void carregarDados()
    {
        // Puts the screen into a neutral waiting state: it hides the settlement panel and
        // withdrawal frame and shows just the currency symbol in the three amount fields while the
        // request is pending.
        resetTipoAcerto();
        hideErrorView();
        layoutTipoAcerto.setVisibility(View.GONE);
        layoutRetirarSaldo.setVisibility(View.GONE);
        textValorDia.setText(R.string.moeda);
        textValorSemana.setText(R.string.moeda);
        textValorMes.setText(R.string.moeda);

        // For example, with usuarioId 42 the path ends in "Prestador/Dashboard?prestadorID=42".
        // The "DASHBOARD" tag passed below is the one onDestroy cancels.
        String url = getString(R.string.server_url_webservices) + "Prestador/Dashboard?prestadorID=" + usuarioId;

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, new HashMap<String, String>(), dashboardVolleyCallback, "DASHBOARD");
    }

    private void retirarSaldo()
    {
        hideErrorView();

        // Sends the balance from the last loaded Dashboard, not a freshly fetched value, as a
        // query parameter on a POST with an empty parameter map.
        String url = getString(R.string.server_url_webservices) + "Prestador/DashboardRetirarSaldo?prestadorID=" + usuarioId + "&saldo=" + objDashboard.getSaldo();

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, new HashMap<String, String>(), dashboardRetirarSaldoVolleyCallback, "DASHBOARD_RETIRAR_SALDO");
    }

    /**
     * Fills every text from objDashboard, then colors four of them by threshold. The balance is
     * positive-colored above 0, neutral at exactly 0 and negative below. Acceptance of 75 or more
     * is positive, 50 to 74 neutral, and lower is negative. Points of 90 or more are positive, 80
     * to 89 neutral. Suspensions of 0 are positive, 1 neutral and 2 or more negative. Finally, it
     * rebuilds the settlement panel for the account's type.
     */
    private void exibirDados()
    {
        textSaldo.setText(getString(R.string.valor, getString(R.string.moeda), objDashboard.getSaldo()));

        // The withdrawal frame needs both the flag and a strictly positive balance; a balance of 0
        // keeps it hidden even when the flag is on.
        layoutRetirarSaldo.setVisibility((exibeRetirarSaldoPrestador && (objDashboard.getSaldo() > 0)) ? View.VISIBLE : View.GONE);
        // The scoring section is tied to the suspension flag, not to a separate points flag.
        layoutPontuacao.setVisibility(utilizaSuspensao ? View.VISIBLE : View.GONE);
        // The referral section shows only when the flag is on and at least one exemption exists.
        layoutIndicacao.setVisibility((utilizaIndicacao && (objDashboard.getQuantidadeIsencoes() > 0)) ? View.VISIBLE : View.GONE);
        textJobAceitou.setText(getString(R.string.porcentagem, objDashboard.getPorcentagemJobAceitou()));

        textPontos.setText(String.valueOf(objDashboard.getPontos()));
        textSuspensoes.setText(String.valueOf(objDashboard.getSuspensoes()));

        textIndicacaoIsencao.setText(String.valueOf(objDashboard.getQuantidadeIsencoes()));

        textValorDia.setText(getString(R.string.valor, getString(R.string.moeda), objDashboard.getValorDia()));
        textValorSemana.setText(getString(R.string.valor, getString(R.string.moeda), objDashboard.getValorSemana()));
        textValorMes.setText(getString(R.string.valor, getString(R.string.moeda), objDashboard.getValorMes()));

        // Saldo
        textSaldo.setTextColor(getResources().getColor(
                objDashboard.getSaldo() > 0 ?
                        R.color.dashboard_positivo :
                        (objDashboard.getSaldo() == 0 ?
                                R.color.dashboard_neutro :
                                R.color.dashboard_negativo)));
        // Jobs aceitos
        textJobAceitou.setTextColor(getResources().getColor(
                objDashboard.getPorcentagemJobAceitou() >= 75 ?
                        R.color.dashboard_positivo :
                        (objDashboard.getPorcentagemJobAceitou() >= 50 ?
                                R.color.dashboard_neutro :
                                R.color.dashboard_negativo)));
        // Pontos
        textPontos.setTextColor(getResources().getColor(
                objDashboard.getPontos() >= 90 ?
                        R.color.dashboard_positivo :
                        (objDashboard.getPontos() >= 80 ?
                                R.color.dashboard_neutro :
                                R.color.dashboard_negativo)));
        // Suspensões
        textSuspensoes.setTextColor(getResources().getColor(
                objDashboard.getSuspensoes() == 0 ?
                        R.color.dashboard_positivo :
                        (objDashboard.getSuspensoes() < 2 ?
                                R.color.dashboard_neutro :
                                R.color.dashboard_negativo)));

        // Resetting again clears rows left over from a previous load whose settlement type
        // differed. Any type ID other than 1 or 2 leaves the whole panel hidden.
        resetTipoAcerto();

        // PRE PAGO
        if (objDashboard.getTipoAcertoID() == 1)
        {
            layoutTipoAcerto.setVisibility(View.VISIBLE);
            labelLimiteNegativo.setVisibility(View.VISIBLE);
            textLimiteNegativo.setVisibility(View.VISIBLE);

            // The top-up button appears only while recharge is active.
            btnPrePago.setVisibility(objDashboard.isRecargaAtiva() ? View.VISIBLE : View.GONE);

            textTipoAcerto.setText(objDashboard.getTipoAcertoDesc());
            textLimiteNegativo.setText(getString(R.string.valor, getString(R.string.moeda), objDashboard.getPrePago_LimiteNegativo()));
        }
        // POS PAGO
        else if (objDashboard.getTipoAcertoID() == 2)
        {
            layoutTipoAcerto.setVisibility(View.VISIBLE);
            labelValorPagar.setVisibility(View.VISIBLE);
            textValorPagar.setVisibility(View.VISIBLE);
            labelPeriodicidade.setVisibility(View.VISIBLE);
            textPeriodicidade.setVisibility(View.VISIBLE);

            // The settlement button needs both active recharge and an amount due above 0.
            btnPosPago.setVisibility((objDashboard.isRecargaAtiva() && (objDashboard.getPosPago_Valor() > 0)) ? View.VISIBLE : View.GONE);

            textTipoAcerto.setText(objDashboard.getTipoAcertoDesc());
            // An amount due of 0 or less is shown as "--" instead of a formatted currency value.
            textValorPagar.setText((objDashboard.getPosPago_Valor() > 0) ? getString(R.string.valor, getString(R.string.moeda), objDashboard.getPosPago_Valor()) : "--");
            textPeriodicidade.setText(objDashboard.getPeriodicidadeVencimento(getResources()));
        }
    }

    /**
     * Hides every settlement row and both payment buttons so that exibirDados can turn on only the
     * rows belonging to the current type.
     */
    private void resetTipoAcerto()
    {
        layoutTipoAcerto.setVisibility(View.GONE);

        labelLimiteNegativo.setVisibility(View.GONE);
        textLimiteNegativo.setVisibility(View.GONE);

        labelValorPagar.setVisibility(View.GONE);
        textValorPagar.setVisibility(View.GONE);

        labelPeriodicidade.setVisibility(View.GONE);
        textPeriodicidade.setVisibility(View.GONE);

        btnPrePago.setVisibility(View.GONE);
        btnPosPago.setVisibility(View.GONE);

        textTipoAcerto.setText(null);
        textLimiteNegativo.setText(null);
        textPeriodicidade.setText(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed top-up or settlement returns some other result code and leaves the
        // dashboard as it is.
        if ((requestCode == REQUEST_SALDO) && (resultCode == Activity.RESULT_OK)) {
            carregarDados();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels a pending dashboard load and withdrawal so their callbacks do not run after the
        // fragment is gone.
        VolleyController.getInstance(activity).cancelRequest("DASHBOARD");
        VolleyController.getInstance(activity).cancelRequest("DASHBOARD_RETIRAR_SALDO");
    }
}
