/*
 * onCreate reads the request and the optional ads from the intent, shows the client's name and
 * photo, and sets up the footer ads and possibly a full-screen ad. Sending requires at least one
 * star. It then posts the request id, client id, saved provider id, whole star count and trimmed
 * comment under a dialog that cannot be cancelled. On success the returned Avaliacao is parsed
 * with Gson and handed back. A failure shows the server message or a default and keeps the form
 * filled.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Avaliacao;
import br.com.wellaren.cluberlibrary.prestador.classe.ListaAnuncios;
import br.com.wellaren.cluberlibrary.prestador.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.prestador.classe.SolicitacaoPrestador;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.prestador.view.AnuncioView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The provider rates the client of a request (type "PC", provider rates client): 1 to 5 stars and
 * an optional comment. The saved rating returns as RESULT_OK with the Avaliacao under
 * Avaliacao.EXTRA_KEY. The optional ModelAnuncios extra supplies the rating screen's ads.
 */
public class AvaliacaoActivity extends BaseActivity {

    /**
     * Also passed as the tela argument of AnuncioActivity.shouldAndOpenActivity, where it names
     * this screen in the log.
     */
    public static final String TAG = AvaliacaoActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private ProgressDialog progressDialog;

    private SolicitacaoPrestador objSolicitacaoPrestador;
    private ModelAnuncios objModelAnuncios;

    private RatingBar ratingNota;
    private EditText editComentario;
    private AnuncioView anuncioView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avaliacao);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Required: its client name, photo and ids are read without a null check.
        objSolicitacaoPrestador = (SolicitacaoPrestador) getIntent().getSerializableExtra(SolicitacaoPrestador.EXTRA_KEY);
        // Null when the caller passes no ads. carregarAnuncio then only hides the footer.
        objModelAnuncios = (ModelAnuncios) getIntent().getSerializableExtra(ModelAnuncios.EXTRA_KEY);

        ImageView imgCliente = findViewById(R.id.avaliacao_img_cliente);
        TextView textCliente = findViewById(R.id.avaliacao_text_cliente);
        ratingNota = findViewById(R.id.avaliacao_rating_nota);
        editComentario = findViewById(R.id.avaliacao_edit_comentario);
        Button btnEnviar = findViewById(R.id.avaliacao_btn_enviar);
        anuncioView = findViewById(R.id.avaliacao_anuncio_view);

        textCliente.setText(objSolicitacaoPrestador.getClienteNome());
        // ic_profile shows while the photo loads.
        Glide.with(activity).load(objSolicitacaoPrestador.getClienteFoto()).placeholder(R.drawable.ic_profile).into(imgCliente);

        btnEnviar.setOnClickListener(btnEnviarClickListener);

        carregarAnuncio();
    }

    private void carregarAnuncio() {
        // Starts hidden. It stays hidden when there is no ad model or no rating ad list.
        anuncioView.setVisibility(View.GONE);

        if (objModelAnuncios != null) {
            ListaAnuncios listaAnuncios = objModelAnuncios.getAnunciosAvaliacao();

            if (listaAnuncios != null) {
                anuncioView.setAnuncios(listaAnuncios.getListaRodape());
                // The returned boolean is not used. The full-screen ads open only when
                // getListaTela is non-null and non-empty.
                AnuncioActivity.shouldAndOpenActivity(activity, listaAnuncios.getListaTela(), TAG);
            }
        }
    }

    private View.OnClickListener btnEnviarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The bar starts at 0, so a rating needs at least one star.
            if (ratingNota.getRating() < 1) {
                Toast.makeText(activity, R.string.msg_avaliacao_nota_vazio, Toast.LENGTH_LONG).show();
                return;
            }
            enviarAvaliacao();
        }
    };

    private void enviarAvaliacao() {
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_avaliacao_processando), true, false);

        String url = getString(R.string.server_url_webservices) + "Avaliacao/CriarAvaliacao";
        Map<String, String> params = new HashMap<>();
        params.put("SolicitacaoID", String.valueOf(objSolicitacaoPrestador.getObjSolicitacao().getSolicitacaoID()));
        params.put("ClienteID", String.valueOf(objSolicitacaoPrestador.getObjSolicitacao().getClienteID()));
        // 0 when no user id was saved.
        params.put("PrestadorID", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)));
        params.put("TipoAvaliacao", "PC");
        // The cast truncates, so a bar value of 3.5 is sent as 3.
        params.put("Nota", String.valueOf((int) ratingNota.getRating()));
        params.put("Comentario", editComentario.getText().toString().trim());

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, avaliacaoVolleyCallback, "NOTA_ENVIAR");
    }

    private VolleyCallback avaliacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "avaliacaoVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null)
                progressDialog.dismiss();

            // The callers read the stars back from the saved rating.
            Avaliacao objAvaliacao = new Gson().fromJson(response.getString("Avaliacao"), Avaliacao.class);

            Toast.makeText(getApplicationContext(), R.string.msg_avaliacao_ok, Toast.LENGTH_LONG).show();

            Intent data = new Intent();
            // The same Avaliacao the server saved goes back to the caller under
            // Avaliacao.EXTRA_KEY.
            data.putExtra(Avaliacao.EXTRA_KEY, objAvaliacao);
            setResult(RESULT_OK, data);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "avaliacaoVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null)
                progressDialog.dismiss();

            // An empty server message falls back to the default. The stars and comment stay in
            // place for another send.
            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) msg = getString(R.string.msg_avaliacao_erro_default);
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onDestroy() {
        // A dialog still showing is dismissed so it does not outlive the screen. The pending save
        // is then cancelled by the same tag enviarAvaliacao used.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
        VolleyController.getInstance(activity).cancelRequest("NOTA_ENVIAR");
    }
}
