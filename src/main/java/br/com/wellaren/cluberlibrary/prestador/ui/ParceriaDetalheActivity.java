/*
 * Shows a partner's details and, below them, the provider's partnership with it. It drives four
 * server calls: look-up, create-or-change, cancel and purchase registration. onCreate draws the
 * partner, then either draws the partnership it was given or looks it up. objParceria is replaced
 * by each look-up answer and each create, change or cancel answer, and exibirParceria redraws the
 * partnership section from it. A card is chosen in CartaoCreditoListaActivity and comes back
 * through onActivityResult into salvarParceria. A purchase passes an input dialog and a
 * confirmation dialog before registrarMovimento. All writes share one progressDialog, and every
 * request tag is cancelled in onDestroy.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.FormaPagamentoAcerto;
import br.com.wellaren.cluberlibrary.prestador.classe.Parceiro;
import br.com.wellaren.cluberlibrary.prestador.classe.Parceria;
import br.com.wellaren.cluberlibrary.prestador.classe.ParceriaMovimento;
import br.com.wellaren.cluberlibrary.prestador.location.StaticMapUrl;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.view.NumericEditText;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * A partner and the provider's partnership with it. Opened with a Parceria (from the provider's
 * partnerships) or with a Parceiro (from the search), in which case the partnership, if any, is
 * looked up first. Without a partnership, or with a cancelled one, it can be made by choosing a
 * settlement card; an active one can change its card, be cancelled, and register purchases.
 * Any change sets RESULT_OK, so a caller listing partnerships reloads it.
 */
public class ParceriaDetalheActivity extends BaseActivity {

    private static final String TAG = ParceriaDetalheActivity.class.getSimpleName();

    /**
     * Identifies the card choice when it comes back in onActivityResult.
     */
    private static final int REQUEST_CARTAO = 1001;

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Sent as usuarioID in the look-up and as PrestadorID when a partnership is created.
     */
    private long usuarioId;

    /**
     * Null means no partnership is known. It is replaced by each look-up and write answer, and
     * every button's visibility follows from it.
     */
    private Parceria objParceria;
    /**
     * Non-null from the end of the check in onCreate onward. When a Parceria extra is present, its
     * partner wins over any Parceiro extra.
     */
    private Parceiro objParceiro;

    private ProgressBar progressBar;
    private ProgressDialog progressDialog;

    private ImageView imgCapa;
    private ImageView imgMapa;
    private TextView textTipo;
    private TextView textDesconto;
    private TextView textDescricao;
    private TextView textPromocao;
    private TextView textFuncionamento;
    private TextView textRegra;
    private TextView textEndereco;
    private Button btnSite;

    private View viewParceria;
    private TextView textStatus;
    private TextView textCartao;
    private TextView textVencimento;
    private Button btnCriar;
    private Button btnMovimento;
    private Button btnAlterarCartao;
    private Button btnCancelar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parceria_detalhe);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        // 0 when no user id was saved.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // A Parceria extra means the partnership is already known and no look-up is made.
        objParceria = (Parceria) getIntent().getSerializableExtra(Parceria.EXTRA_KEY);
        objParceiro = objParceria != null
                ? objParceria.getObjParceiroEndereco()
                : (Parceiro) getIntent().getSerializableExtra(Parceiro.EXTRA_KEY);

        // Nothing can be shown without a partner.
        if (objParceiro == null) {
            finish();
            return;
        }

        progressBar = findViewById(R.id.parceria_detalhe_progress);

        imgCapa = findViewById(R.id.parceria_detalhe_img_capa);
        imgMapa = findViewById(R.id.parceria_detalhe_img_mapa);
        textTipo = findViewById(R.id.parceria_detalhe_text_tipo);
        textDesconto = findViewById(R.id.parceria_detalhe_text_desconto);
        textDescricao = findViewById(R.id.parceria_detalhe_text_descricao);
        textPromocao = findViewById(R.id.parceria_detalhe_text_promocao);
        textFuncionamento = findViewById(R.id.parceria_detalhe_text_funcionamento);
        textRegra = findViewById(R.id.parceria_detalhe_text_regra);
        textEndereco = findViewById(R.id.parceria_detalhe_text_endereco);
        btnSite = findViewById(R.id.parceria_detalhe_btn_site);

        viewParceria = findViewById(R.id.parceria_detalhe_view_parceria);
        textStatus = findViewById(R.id.parceria_detalhe_text_status);
        textCartao = findViewById(R.id.parceria_detalhe_text_cartao);
        textVencimento = findViewById(R.id.parceria_detalhe_text_vencimento);
        btnCriar = findViewById(R.id.parceria_detalhe_btn_criar);
        btnMovimento = findViewById(R.id.parceria_detalhe_btn_movimento);
        btnAlterarCartao = findViewById(R.id.parceria_detalhe_btn_alterar_cartao);
        btnCancelar = findViewById(R.id.parceria_detalhe_btn_cancelar);

        btnSite.setOnClickListener(btnSiteClickListener);
        btnCriar.setOnClickListener(btnCartaoClickListener);
        btnAlterarCartao.setOnClickListener(btnCartaoClickListener);
        btnMovimento.setOnClickListener(btnMovimentoClickListener);
        btnCancelar.setOnClickListener(btnCancelarClickListener);

        // The partner is drawn straight away; the partnership section waits for the look-up when
        // none was passed in.
        exibirParceiro();

        if (objParceria == null) {
            consultarParceria();
        } else {
            exibirParceria();
        }
    }

    //region Exibicao

    private void exibirParceiro() {
        Resources res = getResources();

        setTitle(objParceiro.getParceiroNome());

        Glide.with(activity).load(objParceiro.getFotoCapa()).into(imgCapa);

        // Each detail goes through setTexto, so an empty field collapses instead of leaving a
        // blank line.
        setTexto(textTipo, objParceiro.getTipoParceiroDesc());
        setTexto(textDesconto, objParceiro.getDescontoText(res));
        setTexto(textDescricao, objParceiro.getDescricao());
        setTexto(textPromocao, objParceiro.getDescricaoPromocao());
        setTexto(textFuncionamento, objParceiro.getDescricaoFuncionamento());
        setTexto(textRegra, objParceiro.getDescricaoRegra());
        setTexto(textEndereco, objParceiro.getEnderecoCompleto());

        // The map needs the partner's position; the provider code in the settings may also give
        // no URL at all.
        String urlMapa = null;
        if (!TextUtils.isEmpty(objParceiro.getLatitude()) && !TextUtils.isEmpty(objParceiro.getLongitude())) {
            // The map is requested at 640 by 320, and only when both coordinates are present.
            urlMapa = StaticMapUrl.getStaticMap(activity, objParceiro, 640, 320);
        }
        if (!TextUtils.isEmpty(urlMapa)) {
            imgMapa.setVisibility(View.VISIBLE);
            Glide.with(activity).load(urlMapa).into(imgMapa);
        } else {
            imgMapa.setVisibility(View.GONE);
        }

        // The button shows only when getCampoURL has text, although the click opens
        // getCampoURLAlterada.
        btnSite.setVisibility(TextUtils.isEmpty(objParceiro.getCampoURL()) ? View.GONE : View.VISIBLE);
    }

    /**
     * A partnership that is missing or cancelled can be made (again); any other one shows its
     * card and due day, and only one in good standing (status 1) registers purchases.
     */
    private void exibirParceria() {
        // Clears the error from a failed look-up once a later answer arrives.
        hideErrorView();
        viewParceria.setVisibility(View.VISIBLE);

        // Worked cases: no partnership or a cancelled one leaves only Create shown; one not
        // cancelled with status 1 shows Change card, Cancel and Purchase; any other status not
        // cancelled shows Change card and Cancel but no Purchase.
        boolean ativa = objParceria != null && !objParceria.isCancelado();

        if (objParceria != null) {
            // An empty status description passes null, which hides the status line.
            setTexto(textStatus, TextUtils.isEmpty(objParceria.getStatusParceriaDesc()) ? null
                    : getString(R.string.parceria_detalhe_status, objParceria.getStatusParceriaDesc()));
        } else {
            setTexto(textStatus, getString(R.string.parceria_detalhe_sem_parceria));
        }

        if (ativa) {
            setTexto(textCartao, getString(R.string.parceria_detalhe_cartao, objParceria.getNumeroCartao()));
            // A due day of 0 or less hides the due-day line.
            setTexto(textVencimento, objParceria.getDiaVencimento() > 0
                    ? getString(R.string.parceria_detalhe_vencimento, objParceria.getDiaVencimento())
                    : null);
        } else {
            setTexto(textCartao, null);
            setTexto(textVencimento, null);
        }

        btnCriar.setVisibility(ativa ? View.GONE : View.VISIBLE);
        btnAlterarCartao.setVisibility(ativa ? View.VISIBLE : View.GONE);
        btnCancelar.setVisibility(ativa ? View.VISIBLE : View.GONE);
        // The status check is reached only when ativa is true, and then objParceria is non-null.
        btnMovimento.setVisibility(ativa && objParceria.getStatusParceriaID() == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the text and hides the view when there is none.
     */
    private void setTexto(TextView textView, String texto) {
        textView.setText(texto);
        textView.setVisibility(TextUtils.isEmpty(texto) ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills the R.string.valor format with the currency resource and the amount, for the three
     * figures in the purchase confirmation.
     */
    private String formatarValor(double valor) {
        return getString(R.string.valor, getString(R.string.moeda), valor);
    }

    //endregion

    //region Listeners

    private View.OnClickListener btnSiteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtil.openWebPage(activity, objParceiro.getCampoURLAlterada(activity));
        }
    };

    /**
     * Making a partnership and changing its card both start with choosing a settlement card.
     */
    private View.OnClickListener btnCartaoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, CartaoCreditoListaActivity.class);
            // The flag is passed to the card list for this use. Its answer arrives as a
            // FormaPagamentoAcerto in onActivityResult.
            intent.putExtra(CartaoCreditoListaActivity.EXTRA_PARCERIA, true);
            startActivityForResult(intent, REQUEST_CARTAO);
        }
    };

    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the positive button of this confirmation calls cancelarParceria; Cancel simply
            // closes it.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.parceria_detalhe_cancelar_confirmar)
                    .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelarParceria();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, null)
                    .show();
        }
    };

    /**
     * Asks for the purchase's total and litres; the discount is worked out from the partnership
     * and shown for confirmation before the purchase is sent.
     */
    private View.OnClickListener btnMovimentoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Inflated without a parent because the view becomes the dialog's content.
            View view = getLayoutInflater().inflate(R.layout.dialog_parceria_movimento, null);
            final TextInputLayout textInputValor = view.findViewById(R.id.parceria_movimento_textInput_valor);
            final NumericEditText editValor = view.findViewById(R.id.parceria_movimento_edit_valor);
            final NumericEditText editLitragem = view.findViewById(R.id.parceria_movimento_edit_litragem);

            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.parceria_detalhe_btn_movimento)
                    .setView(view)
                    .setPositiveButton(R.string.dialog_confirmar, null)
                    .setNegativeButton(R.string.dialog_cancelar, null)
                    .create();

            // The positive button is wired in onShow, so a zero total keeps the dialog open.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            textInputValor.setError(null);
                            textInputValor.setErrorEnabled(false);
                            // Only the total is checked; litres may be zero or empty and still go
                            // through.
                            if (editValor.getNumericValue() <= 0) {
                                textInputValor.setError(getString(R.string.msg_parceria_movimento_valor_vazio));
                                return;
                            }

                            ParceriaMovimento movimento = new ParceriaMovimento();
                            // objParceria is non-null here, because this button is only visible
                            // for an active partnership.
                            movimento.setDadosParceria(objParceria);
                            movimento.setValores(editValor.getNumericValue(), editLitragem.getNumericValue());
                            dialog.dismiss();
                            // The input dialog closes first, so the confirmation dialog replaces
                            // it rather than stacking on it.
                            confirmarMovimento(movimento);
                        }
                    });
                }
            });

            dialog.show();
        }
    };

    private void confirmarMovimento(final ParceriaMovimento movimento) {
        // The message shows the total, the discount and the charged amount, all read from the same
        // movimento that registrarMovimento will send.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.parceria_detalhe_btn_movimento)
                .setMessage(getString(R.string.parceria_movimento_confirmar,
                        formatarValor(movimento.getValorTotal()),
                        formatarValor(movimento.getValorDesconto()),
                        formatarValor(movimento.getValorCobrado())))
                .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        registrarMovimento(movimento);
                    }
                })
                .setNegativeButton(R.string.dialog_cancelar, null)
                .show();
    }

    //endregion

    //region Requisitions

    /**
     * Looks up the provider's partnership with this partner; the answer may hold none (null).
     */
    private void consultarParceria() {
        // Hides the partnership section and any error and shows the spinner until the answer
        // arrives.
        hideErrorView();
        viewParceria.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        String url = getString(R.string.server_url_webservices) + "Parceria/ConsultarParceria";
        Map<String, String> params = new HashMap<>();
        params.put("parceiroID", String.valueOf(objParceiro.getParceiroID()));
        // The client type is fixed at 2 here and again when a partnership is created.
        params.put("tipoClientePrestadorID", String.valueOf(2));
        params.put("usuarioID", String.valueOf(usuarioId));

        // The parameters go with a GET, under the "PARCERIA_CONSULTAR" tag cancelled in onDestroy.
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params, consultarVolleyCallback, "PARCERIA_CONSULTAR");
    }

    private VolleyCallback consultarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "consultarVolleyCallback: onSuccess: " + result.toString());
            // The spinner is hidden in both branches before anything else.
            progressBar.setVisibility(View.GONE);

            // A JSON null reads as the text "null", which Gson turns into a null partnership.
            objParceria = new Gson().fromJson(result.getString("Parceria"), Parceria.class);
            // A null partnership is drawn as "no partnership" with the Create button.
            exibirParceria();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "consultarVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) msg = getString(R.string.msg_parceria_consultar_erro_default);
            // The error view's retry runs the whole look-up again, spinner included.
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    consultarParceria();
                }
            });
        }
    };

    /**
     * Creates the partnership with the chosen card, or moves an active one to that card.
     */
    private void salvarParceria(long cartaoCreditoId) {
        // Create and change share this method. For example, an active partnership with ID 37 sends
        // a PUT to ".../Parceria/37" with ParceriaID and CartaoCreditoID under "PARCERIA_ALTERAR".
        // A missing or cancelled one sends a POST to ".../Parceria" with the card, client type,
        // provider, partner and partner type under "PARCERIA_CRIAR".
        String url = getString(R.string.server_url_webservices) + "Parceria";
        int method = Request.Method.POST;
        String tag = "PARCERIA_CRIAR";

        Map<String, String> params = new HashMap<>();
        params.put("CartaoCreditoID", String.valueOf(cartaoCreditoId));

        // Uses the same test as ativa in exibirParceria, so a cancelled partnership is created
        // again rather than changed.
        if (objParceria != null && !objParceria.isCancelado()) {
            url += "/" + objParceria.getParceriaID();
            params.put("ParceriaID", String.valueOf(objParceria.getParceriaID()));
            method = Request.Method.PUT;
            tag = "PARCERIA_ALTERAR";
        } else {
            params.put("TipoClientePrestadorID", String.valueOf(2));
            params.put("PrestadorID", String.valueOf(usuarioId));
            params.put("ParceiroID", String.valueOf(objParceiro.getParceiroID()));
            params.put("TipoParceiroID", String.valueOf(objParceiro.getTipoParceiroID()));
        }

        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_parceria_processando), true, false);
        VolleyController.getInstance(activity).makeRequest(method, url, params, parceriaVolleyCallback, tag);
    }

    private void cancelarParceria() {
        // The id goes in the query string and the body map stays empty. objParceria is non-null
        // here because Cancel is only shown for an active partnership.
        String url = getString(R.string.server_url_webservices) + "Parceria/CancelarParceria?parceriaID=" + objParceria.getParceriaID();
        Map<String, String> params = new HashMap<>();

        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_parceria_processando), true, false);
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, parceriaVolleyCallback, "PARCERIA_CANCELAR");
    }

    /**
     * Create, change and cancel all answer with the partnership as it now is.
     */
    private VolleyCallback parceriaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "parceriaVolleyCallback: onSuccess: " + result.toString());
            if (progressDialog != null) progressDialog.dismiss();

            // The answer becomes the new objParceria, so the buttons redrawn below match the
            // server's state after the change.
            objParceria = new Gson().fromJson(result.getString("Parceria"), Parceria.class);
            setResult(RESULT_OK);
            exibirParceria();

            Toast.makeText(getApplicationContext(), R.string.msg_parceria_ok, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "parceriaVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) progressDialog.dismiss();

            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) msg = getString(R.string.msg_parceria_erro_default);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    };

    private void registrarMovimento(ParceriaMovimento movimento) {
        String url = getString(R.string.server_url_webservices) + "ParceriaMovimento";

        Map<String, String> params = new HashMap<>();
        // Every figure was computed in ParceriaMovimento before confirmation, so the server gets
        // exactly what the user confirmed. String.valueOf writes a double such as 50 as "50.0".
        params.put("ParceriaID", String.valueOf(movimento.getParceriaID()));
        params.put("ValorTotal", String.valueOf(movimento.getValorTotal()));
        params.put("Litragem", String.valueOf(movimento.getLitragem()));
        params.put("ValorLitro", String.valueOf(movimento.getValorLitro()));
        params.put("TipoDesconto", String.valueOf(movimento.getTipoDesconto()));
        params.put("Desconto", String.valueOf(movimento.getDesconto()));
        params.put("ValorDesconto", String.valueOf(movimento.getValorDesconto()));
        params.put("ValorCobrado", String.valueOf(movimento.getValorCobrado()));

        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_parceria_movimento_processando), true, false);
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, movimentoVolleyCallback, "PARCERIA_MOVIMENTO");
    }

    private VolleyCallback movimentoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "movimentoVolleyCallback: onSuccess: " + result.toString());
            if (progressDialog != null) progressDialog.dismiss();

            // A purchase does not change objParceria, so the section is not redrawn; only the
            // result is set.
            setResult(RESULT_OK);
            Toast.makeText(getApplicationContext(), R.string.msg_parceria_movimento_ok, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "movimentoVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) progressDialog.dismiss();

            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) msg = getString(R.string.msg_parceria_movimento_erro_default);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    };

    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A card pick left without RESULT_OK, or with no data, is ignored with no message.
        if (requestCode == REQUEST_CARTAO && resultCode == RESULT_OK && data != null) {
            FormaPagamentoAcerto formaPagamento = (FormaPagamentoAcerto) data.getSerializableExtra(FormaPagamentoAcerto.EXTRA_KEY);
            // The list also offers payment forms that are not cards; a partnership needs a card.
            if (formaPagamento != null && formaPagamento.isCartao() && formaPagamento.getCartaoCredito() != null) {
                // Runs with no confirmation dialog, so the chosen card is saved at once.
                salvarParceria(formaPagamento.getCartaoCredito().getCartaoCreditoID());
            } else {
                Toast.makeText(getApplicationContext(), R.string.msg_parceria_cartao_invalido, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels every tag this screen uses with makeRequest.
        VolleyController.getInstance(getApplicationContext()).cancelRequest("PARCERIA_CONSULTAR",
                "PARCERIA_CRIAR", "PARCERIA_ALTERAR", "PARCERIA_CANCELAR", "PARCERIA_MOVIMENTO");

        // The dialog may already be dismissed by a callback, so it is closed only while it is
        // still showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
