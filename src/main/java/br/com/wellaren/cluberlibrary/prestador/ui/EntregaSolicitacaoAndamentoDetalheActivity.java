/*
 * Shows the details of a delivery request the provider is carrying out, read from a serialized
 * SolicitacaoAndamentoEntrega passed in the launching Intent. onCreate binds the views, sets up
 * the destination list and then calls exibirDados, which fills in the header, origin contact,
 * charge rows and destination adapter. Tapping a destination opens EntregaAndamentoDetalheActivity
 * with both the request and the chosen destination. The stop button asks for confirmation and then
 * calls the AbandonarColeta web service under a request tag. On success the activity returns
 * RESULT_OK with MapsFragment.EXTRA_PAROU set and finishes, and onDestroy cancels that tag and
 * closes any open progress dialog.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.EntregaDestinoDetalheAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoAndamentoEntrega;
import br.com.wellaren.cluberlibrary.prestador.fragment.MapsFragment;
import br.com.wellaren.cluberlibrary.prestador.fragment.PrevisaoDialogFragment;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.MaskUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EntregaSolicitacaoAndamentoDetalheActivity extends BaseActivity {

	public static final int REQUEST_CRUD = 1001;
	private static final String TAG = EntregaSolicitacaoAndamentoDetalheActivity.class.getSimpleName();

	private SharedPreferences sharedPreferences;
	/**
	 * The request read in onCreate; every display method, listener and the web service URL read
	 * from it, so it must be set before exibirDados runs.
	 */
	private SolicitacaoAndamentoEntrega objSolicitacaoAndamentoEntrega;
	private Activity activity;
	/**
	 * Stays null until parar first runs, which is why every dismissal checks for null first.
	 */
	private ProgressDialog progressDialog;

	private TextView
			textNumeroPedido,
			textCriadaDatahora,
			textTipoServico,
			textOrigemEndereco,
			textOrigemObs,
			textOrigemDatahora,
			textOrigemContato,
			textOrigemEmail,
			textOrigemCelular,
			textValorCobranca,
			textFormaPagamento;

	private ViewGroup
			viewLayoutOrigemContato;

	private RecyclerView
			recyclerViewDestinos;

	private Button
			btnParar,
			btnPrevisao;

	private TableRow
			trCobrancaTitulo,
			trCobrancaValores;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entrega_solicitacao_andamento_detalhe);

		setDisplayHomeAsUpEnabled(true, true);
		setupErrorView(R.id.error_view, R.id.view_data);

		activity = this;
		sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

		// The cast expects the extra stored under SolicitacaoAndamentoEntrega.EXTRA_KEY to hold
		// this type, and the whole screen is built from it.
		objSolicitacaoAndamentoEntrega = (SolicitacaoAndamentoEntrega) getIntent().getSerializableExtra(SolicitacaoAndamentoEntrega.EXTRA_KEY);

		textNumeroPedido = findViewById(R.id.entrega_detalhe_text_numero_pedido);
		textCriadaDatahora = findViewById(R.id.entrega_detalhe_text_criada_datahora);
		textTipoServico = findViewById(R.id.entrega_detalhe_text_tipo_servico);
		textOrigemEndereco = findViewById(R.id.entrega_detalhe_text_origem_endereco);
		textOrigemObs = findViewById(R.id.entrega_detalhe_text_origem_obs);
		textOrigemDatahora = findViewById(R.id.entrega_detalhe_text_origem_datahora);
		textOrigemContato = findViewById(R.id.entrega_detalhe_text_origem_contato);
		textOrigemEmail = findViewById(R.id.entrega_detalhe_text_origem_contato_email);
		textOrigemCelular = findViewById(R.id.entrega_detalhe_text_origem_contato_celular);
		textValorCobranca = findViewById(R.id.entrega_detalhe_text_valor_cobranca);
		textFormaPagamento =findViewById(R.id.entrega_detalhe_text_forma_pagamento);
		viewLayoutOrigemContato = findViewById(R.id.entrega_detalhe_layout_origem_contato);
		recyclerViewDestinos = findViewById(R.id.entrega_solicitacao_detalhe_recyclerView_destino);
		btnParar = findViewById(R.id.solicitacao_detalhe_btn_parar);
		btnPrevisao = findViewById(R.id.solicitacao_detalhe_btn_previsao);

		btnParar.setOnClickListener(btnPararClickListener);
		btnPrevisao.setOnClickListener(btnPrevisaoClickListener);

		trCobrancaTitulo = findViewById(R.id.entrega_detalhe_tablerow_cobranca_titulo);
		trCobrancaValores = findViewById(R.id.entrega_detalhe_tablerow_cobranca_valores);

		// Sets up a vertical list with divider lines between destinations, and does not declare a
		// fixed size.
		LinearLayoutManager llm = new LinearLayoutManager(activity);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerViewDestinos.setLayoutManager(llm);
		recyclerViewDestinos.setHasFixedSize(false);
		recyclerViewDestinos.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

		// Called last because it uses every view field found above and the list's layout manager.
		exibirDados();
	}

	private void exibirDados() {
		textNumeroPedido.setText(String.valueOf(objSolicitacaoAndamentoEntrega.getSolicitacaoID()));
		textCriadaDatahora.setText(getDateText(objSolicitacaoAndamentoEntrega.getDataHoraCriacao()));
		textTipoServico.setText(objSolicitacaoAndamentoEntrega.getServicoNome());
		textOrigemEndereco.setText(objSolicitacaoAndamentoEntrega.getEndereco());
		textOrigemObs.setText(objSolicitacaoAndamentoEntrega.getObs());

		// The contact block is hidden only when name, email and phone are all null or empty. For
		// example, an empty name with an email set still shows the block and writes all three
		// texts.
		if(TextUtils.isEmpty(objSolicitacaoAndamentoEntrega.getNomeContato())
				&& TextUtils.isEmpty(objSolicitacaoAndamentoEntrega.getEmailContato())
				&& TextUtils.isEmpty(objSolicitacaoAndamentoEntrega.getCelularContato())) {
			viewLayoutOrigemContato.setVisibility(View.GONE);
		} else {
			viewLayoutOrigemContato.setVisibility(View.VISIBLE);

			textOrigemContato.setText(objSolicitacaoAndamentoEntrega.getNomeContato());
			textOrigemEmail.setText(objSolicitacaoAndamentoEntrega.getEmailContato());
			// The raw phone number goes through the TEL mask before it is displayed.
			textOrigemCelular.setText(MaskUtil.mask(MaskUtil.MaskType.TEL, objSolicitacaoAndamentoEntrega.getCelularContato()));
		}

		// Both charge rows are hidden when there is no amount to collect. Otherwise the amount is
		// formatted through R.string.valor with the currency string.
		if(objSolicitacaoAndamentoEntrega.getValorColetaCobrar() == 0) {
			trCobrancaTitulo.setVisibility(View.GONE);
			trCobrancaValores.setVisibility(View.GONE);
		} else {
			textValorCobranca.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoAndamentoEntrega.getValorColetaCobrar()));

			// With no payment form, the text and left icon are cleared so that no stale value
			// stays in the view.
			if(objSolicitacaoAndamentoEntrega.getObjFormaPagamento() != null) {
				textFormaPagamento.setText(objSolicitacaoAndamentoEntrega.getObjFormaPagamento().getDescricao());
				textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(objSolicitacaoAndamentoEntrega.getObjFormaPagamento().getDrawable(getResources()), null, null, null);
			} else {
				textFormaPagamento.setText(null);
				textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}

			trCobrancaTitulo.setVisibility(View.VISIBLE);
			trCobrancaValores.setVisibility(View.VISIBLE);
		}

		// These calls come after every setText above, so they work on the final text of each view.
		AppUtil.setVisibleTextView(textOrigemObs);
		AppUtil.setVisibleTextView(textOrigemDatahora);
		AppUtil.setVisibleTextView(textOrigemContato);
		AppUtil.setVisibleTextView(textOrigemEmail);
		AppUtil.setVisibleTextView(textOrigemCelular);

		// The adapter gets the request's destination list and the click listener below, which
		// opens a destination's detail screen.
		recyclerViewDestinos.setAdapter(new EntregaDestinoDetalheAdapter(activity, objSolicitacaoAndamentoEntrega.getLstDestino(), listDestinoClickListener, null));
	}

	private String getDateText(Date date) {
		// A null creation date shows as an empty string and is not passed to the formatter.
		return (date == null) ? "" : AppUtil.formatDateTime(date);
	}

	/* Listener para a lista de destinos */
	private RecyclerViewListenerHack.OnClickListener listDestinoClickListener = new RecyclerViewListenerHack.OnClickListener<DestinoMercadoria>() {
		@Override
		public void onClickListener(View view, int position, DestinoMercadoria objDestinoMercadoria) {
			// Passes the whole request together with the tapped destination, so the next screen
			// has both the order context and the specific stop.
			Intent intent = new Intent(activity, EntregaAndamentoDetalheActivity.class);
			intent.putExtra(SolicitacaoAndamentoEntrega.EXTRA_KEY, objSolicitacaoAndamentoEntrega);
			intent.putExtra(DestinoMercadoria.EXTRA_KEY, objDestinoMercadoria);
			startActivity(intent);
		}
	};

	/* Cliques nos botões */
	private View.OnClickListener btnPararClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// parar runs only when the positive button is pressed. The negative button has no
			// listener, so it just closes the dialog.
			new AlertDialog.Builder(activity)
					.setMessage(R.string.msg_dialog_parar_solicitacao)
					.setPositiveButton(R.string.dialog_parar_solicitacao, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							parar();
						}
					})
					.setNegativeButton(R.string.dialog_cancelar, null)
					.show();
		}
	};

	private View.OnClickListener btnPrevisaoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Opens the forecast dialog for this request ID with 0L as its second argument, tagged
			// with the fragment's simple class name.
			PrevisaoDialogFragment
					.newInstance(objSolicitacaoAndamentoEntrega.getSolicitacaoID(), 0L)
					.show(getSupportFragmentManager(), PrevisaoDialogFragment.class.getSimpleName());
		}
	};

	/**
	 * The progress dialog is indeterminate and cannot be cancelled, so it stays up until one of
	 * the callbacks below dismisses it.
	 */
	private void parar() {
		/* Set the ProgressDialog */
		progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_entrega_detalhe_parar_coleta_processando), true, false);

		/* Chamada ao WebService */
		String url = getString(R.string.server_url_webservices);
		// The URL is the server base plus the endpoint path and the request ID as a query
		// parameter, for example ID 42 gives ...Prestador/AbandonarColeta?solicitacaoID=42.
		url += "Prestador/AbandonarColeta";
		url += "?solicitacaoID=" + objSolicitacaoAndamentoEntrega.getSolicitacaoID();
		// Sends an empty parameter map because the ID travels in the URL. The tag must match the
		// one cancelled in onDestroy.
		VolleyController.getInstance(activity).makeRequest(1, url, new HashMap<String, String>(), pararVolleyCallback, "PRESTADOR_SOLICITACAO_ABANDONAR");
	}

	/* Método de Callback do parar */
	private VolleyCallback pararVolleyCallback = new VolleyCallback() {
		@Override
		public void onSuccess(JSONObject response) throws JSONException {
			/* Dismiss the ProgressDialog */
			if(progressDialog != null) {
				// Dismisses the dialog before finishing so that it does not outlive the activity's
				// window.
				progressDialog.dismiss();
			}

			/* Seta o resultado OK */
			Intent intent = new Intent();
			// The response body is not read. Any success sets EXTRA_PAROU to true, which tells the
			// caller the request was abandoned.
			intent.putExtra(MapsFragment.EXTRA_PAROU, true);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}

		@Override
		public void onError(ErrorMessage errorMessage) {
			LogUtil.d(TAG, "pararVolleyCallback: onError: " + errorMessage);

			/* Dismiss the ProgressDialog */
			if(progressDialog != null) {
				progressDialog.dismiss();
			}

			String message = errorMessage.getMessage();
			// An empty server message is replaced by the default error text. The activity stays
			// open, so the user can try again.
			message = message.isEmpty() ? activity.getString(R.string.msg_entrega_detalhe_parar_coleta_erro_default) : message;
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels the abandon call by the same tag used in parar, so that it is not left pending
		// once the activity is gone.
		VolleyController.getInstance(activity).cancelRequest("PRESTADOR_SOLICITACAO_ABANDONAR");

		// Dismisses a dialog that is still showing so that it does not outlive the destroyed
		// activity.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
