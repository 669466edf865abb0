/*
 * Lets the provider pay the post-paid amount due. onCreate reads the Dashboard extra and fills the
 * three texts. The pay button opens CartaoCreditoListaActivity for a result, and onActivityResult
 * accepts only a card payment form before asking for confirmation. pagar sends the confirmed form
 * in a POST, and its callback either finishes with RESULT_OK or shows the server message and
 * leaves the screen open for another try. The Dashboard object is the state read both when showing
 * the amount and when paying it.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Dashboard;
import br.com.wellaren.cluberlibrary.prestador.classe.FormaPagamentoAcerto;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Post-paid settlement: shows the amount due from the Dashboard extra and pays it with a settlement
 * card the provider chooses. Success returns RESULT_OK so the dashboard reloads.
 */
public class SaldoAcertoActivity extends BaseActivity {

    /**
     * Request code for the card list, and the only code onActivityResult reacts to; it has the
     * same value as SaldoAdicionarActivity.REQUEST_CARTAO.
     */
    public static final int REQUEST_CARTAO = 1001;

    private static final String TAG = SaldoAcertoActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Null until the first payment is sent; set by pagar and dismissed by either callback or by
     * onDestroy.
     */
    private ProgressDialog progressDialog;

    private Dashboard objDashboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saldo_acerto);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Read once here; the same object gives the amount shown and the Valor sent, so the two
        // always agree.
        objDashboard = (Dashboard) getIntent().getSerializableExtra(Dashboard.EXTRA_KEY);

        TextView textTipoAcerto = findViewById(R.id.saldo_acerto_text_tipo_acerto);
        TextView textValorPagar = findViewById(R.id.saldo_acerto_text_valor_pagar);
        TextView textPeriodicidade = findViewById(R.id.saldo_acerto_text_periodicidade);
        Button btnPagar = findViewById(R.id.saldo_acerto_btn_pagar);

        textTipoAcerto.setText(objDashboard.getTipoAcertoDesc());
        // R.string.valor takes the currency symbol and the amount as its two arguments, the same
        // format the confirmation dialog uses.
        textValorPagar.setText(getString(R.string.valor, getString(R.string.moeda), objDashboard.getPosPago_Valor()));
        textPeriodicidade.setText(objDashboard.getPeriodicidadeVencimento(getResources()));

        btnPagar.setOnClickListener(btnPagarClickListener);
    }

    private View.OnClickListener btnPagarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, CartaoCreditoListaActivity.class);
            // Sets EXTRA_PARCERIA to true, as SaldoAdicionarActivity does for its card packages.
            intent.putExtra(CartaoCreditoListaActivity.EXTRA_PARCERIA, true);
            startActivityForResult(intent, REQUEST_CARTAO);
        }
    };

    /**
     * The payment is sent only after the provider confirms. Cancel just closes the dialog, and a
     * card can be chosen again with the pay button.
     */
    private void confirmarPagamento(final FormaPagamentoAcerto formaPagamento) {
        String mensagem = getString(R.string.saldo_acerto_confirmar,
                getString(R.string.valor, getString(R.string.moeda), objDashboard.getPosPago_Valor()))
                + "\n" + getString(R.string.saldo_cartao, formaPagamento.getDescricao());

        new AlertDialog.Builder(activity)
                .setMessage(mensagem)
                .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pagar(formaPagamento);
                    }
                })
                .setNegativeButton(R.string.dialog_cancelar, null)
                .show();
    }

    private void pagar(FormaPagamentoAcerto formaPagamento) {
        // The last two arguments make the dialog indeterminate and not cancelable, so it stays up
        // while the POST runs.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_saldo_processando), true, false);

        String url = getString(R.string.server_url_webservices) + "Prestador/PagarAcerto";
        Map<String, String> params = new HashMap<>();
        // 0 is sent when no user id is saved.
        params.put("PrestadorID", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)));
        // The amount shown on this screen, as the dashboard loaded it.
        params.put("Valor", String.valueOf(objDashboard.getPosPago_Valor()));
        // onActivityResult checked that the card is not null before this form could reach here.
        params.put("CartaoCreditoID", String.valueOf(formaPagamento.getCartaoCredito().getCartaoCreditoID()));

        // The SALDO tag is the one onDestroy cancels.
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, pagarVolleyCallback, "SALDO");
    }

    private VolleyCallback pagarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "pagarVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null)
                progressDialog.dismiss();

            Toast.makeText(getApplicationContext(), R.string.msg_saldo_acerto_ok, Toast.LENGTH_LONG).show();
            // RESULT_OK tells the caller the payment went through, before finish closes the
            // screen.
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "pagarVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null)
                progressDialog.dismiss();

            String msg = errorMessage.getMessage();
            // An empty server message falls back to the default payment error.
            if (msg.isEmpty()) msg = getString(R.string.msg_saldo_erro_default);
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled card list, or a result for another request code, does nothing.
        if (requestCode == REQUEST_CARTAO && resultCode == RESULT_OK && data != null) {
            FormaPagamentoAcerto formaPagamento = (FormaPagamentoAcerto) data.getSerializableExtra(FormaPagamentoAcerto.EXTRA_KEY);
            // The list also offers payment forms that are not cards; paying here needs a card.
            if (formaPagamento != null && formaPagamento.isCartao() && formaPagamento.getCartaoCredito() != null) {
                confirmarPagamento(formaPagamento);
            } else {
                // The screen stays open, so another card can be picked.
                Toast.makeText(getApplicationContext(), R.string.msg_saldo_cartao_invalido, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the request made under the SALDO tag in pagar and closes a dialog that is still
        // showing, so neither outlives the screen.
        VolleyController.getInstance(activity).cancelRequest("SALDO");
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
