/*
 * Provides a chat between the provider and either a client (tipoChat 0) or an administrator
 * (tipoChat 1) about one request. onCreateView registers a local broadcast receiver and calls
 * carregarDados, which disables input and GETs the participants and message history. On success,
 * the result is stored in objUsuariosMensagemChat and exibirDados fills the header; loadMessages
 * then fills the list and re-enables input. Sending POSTs the text and appends the message the
 * server returns. Messages pushed through the ACTION_CHAT_MENSAGEM broadcast are appended only
 * when they match this fragment's request, destination and chat type. onDestroy cancels the
 * history request and unregisters the receiver.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.com.wellaren.cluberlibrary.prestador.BaseFragment;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.ChatAdapter;
import br.com.wellaren.cluberlibrary.prestador.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.prestador.classe.UsuariosMensagemChat;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class ChatFragment extends BaseFragment {

    /**
     * Public because incoming chat broadcasts carry the chat type under this same key.
     */
    public static final String EXTRA_CHAT_TIPO = "EXTRA_CHAT_TIPO";
    private static final String EXTRA_CHAT_SOLICITACAO = "EXTRA_CHAT_SOLICITACAO";
    private static final String EXTRA_CHAT_DESTINO = "EXTRA_CHAT_DESTINO";
    private static final String EXTRA_CHAT_TIPO_SOLICITACAO = "EXTRA_CHAT_TIPO_SOLICITACAO";

    private static String TAG = ChatFragment.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * 0 sends to entity type 1 and 1 sends to entity type 3. Any other value omits
     * paraTipoEntidadeID from both the load and the send requests.
     */
    private int tipoChat;
    private long solicitacaoId;
    private int intentTipoChat;
    private long destinoId;
    private ProgressBar progress;
    private ProgressBar progressBtn;
    private ImageView imgCliente;
    private TextView textClienteNome;

    /**
     * Written by the history callback and read by exibirDados.
     */
    private UsuariosMensagemChat objUsuariosMensagemChat;
    private long usuarioId;

    private RecyclerView recyclerView;
    private ChatAdapter adapter;
    private EditText editMensagem;
    private ImageButton btnEnviar;
    private MensagemChat objMensagemChat;
    private int tipoSolicitacao;

    public static ChatFragment newInstance(int tipoChat, long solicitacaoId, long destinoId, int tipoSolicitacao) {

        ChatFragment fragment = new ChatFragment();

        Bundle args = new Bundle();

        args.putInt(EXTRA_CHAT_TIPO, tipoChat);
        args.putLong(EXTRA_CHAT_SOLICITACAO, solicitacaoId);
        args.putLong(EXTRA_CHAT_DESTINO, destinoId);
        args.putInt(EXTRA_CHAT_TIPO_SOLICITACAO, tipoSolicitacao);

        fragment.setArguments(args);

        return fragment;

    }

    public ChatFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            // Missing keys read as 0, so a fragment built without arguments acts as a client chat
            // for request 0.
            tipoChat = getArguments().getInt(EXTRA_CHAT_TIPO);
            solicitacaoId = getArguments().getLong(EXTRA_CHAT_SOLICITACAO);
            destinoId = getArguments().getLong(EXTRA_CHAT_DESTINO);
            tipoSolicitacao = getArguments().getInt(EXTRA_CHAT_TIPO_SOLICITACAO);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        setupErrorView(view, R.id.error_view, R.id.view_data);

        activity = getActivity();

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        progress = view.findViewById(R.id.chat_progress);
        progressBtn = view.findViewById(R.id.chat_progress_btn);
        imgCliente = view.findViewById(R.id.chat_img);
        textClienteNome = view.findViewById(R.id.chat_text_nome);
        editMensagem = view.findViewById(R.id.chat_text_mensagem);
        btnEnviar = view.findViewById(R.id.chat_btn_enviar);

        recyclerView = view.findViewById(R.id.chat_recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // False because the list grows as messages are appended.
        recyclerView.setHasFixedSize(false);

        btnEnviar.setOnClickListener(btnEnviarClickListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CHAT_MENSAGEM");

        // Unregistering first prevents a second registration when the view is recreated in the
        // same fragment. A duplicate registration would deliver, and so append, every message
        // twice.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mChatReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mChatReceiver, filter);

        // Sent as PrestadorID when a message is posted.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        carregarDados();

        return view;
    }

    private void carregarDados() {

        hideErrorView();

        // Input stays disabled until loadMessages runs.
        setMessageInputEnabled(false);

        consultarSolicitacao(solicitacaoId);

    }

    private void consultarSolicitacao(long solicitacaoID) {

        progress.setVisibility(View.VISIBLE);

        String url = getString(R.string.server_url_webservices) + "MensagemChat/MensagemChatBySolicitacaoID";
        Map<String, String> params = new HashMap<>();

        // entity types: 1 = client, 2 = provider, 3 = administrator
        params.put("solicitacaoID", String.valueOf(solicitacaoID));
        // The sender type is fixed at 2, the provider; the receiver type depends on tipoChat.
        params.put("destinoID", String.valueOf(destinoId));
        params.put("deTipoEntidadeID", String.valueOf(2));

        if (tipoChat == 0) {

            params.put("paraTipoEntidadeID", String.valueOf(1));

        } else if (tipoChat == 1) {

            params.put("paraTipoEntidadeID", String.valueOf(3));

        }

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, usuariosMensagemChatVolleyCallback, "USUARIOS_MENSAGEM_CHAT_CONSULTAR");

    }

    private VolleyCallback usuariosMensagemChatVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject jsonObjectResult) throws JSONException {
            LogUtil.d(TAG, "mensagemChatVolleyCallback: onSuccess: " + jsonObjectResult.toString());

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

            JSONObject objJSONObjectResult = jsonObjectResult.getJSONObject("UsuariosMensagemChat");

            // The spinner stays visible here because exibirDados or loadMessages hides it.
            objUsuariosMensagemChat = gson.fromJson(objJSONObjectResult.toString(), UsuariosMensagemChat.class);

            exibirDados();

        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "usuariosMensagemChatVolleyCallback: onError: " + errorMessage);

            progress.setVisibility(View.GONE);

            String msg = errorMessage.getMessage();

            if (msg.isEmpty()) {

                msg = getString(R.string.msg_mensagem_erro_default);
            }

            showErrorView(msg, new ErrorView.RetryListener() {

                @Override
                public void onRetry() {
                    carregarDados();
                }
            });

        }
    };

    private void exibirDados() {

        // A request of type 1 whose status is neither 2 nor 3 (for example, status 1) only hides
        // the spinner. The header and messages stay empty, and input stays disabled.
        if (tipoSolicitacao == 1 && (objUsuariosMensagemChat.getStatusSolicitacaoID() != 2L && objUsuariosMensagemChat.getStatusSolicitacaoID() != 3L)) {

            progress.setVisibility(View.GONE);

        } else {

            if (tipoChat == 0) {

                textClienteNome.setText(objUsuariosMensagemChat.getClienteNome());

                if (!TextUtils.isEmpty(objUsuariosMensagemChat.getClienteFoto())) {

                    // The 0.5f thumbnail shows a half-size version first while the full image
                    // loads.
                    Glide.with(activity).load(objUsuariosMensagemChat.getClienteFoto()).thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imgCliente);

                }

            } else if (tipoChat == 1) {

                textClienteNome.setText(objUsuariosMensagemChat.getAdministradorNome());

                if (!TextUtils.isEmpty(objUsuariosMensagemChat.getAdministradorFoto())) {

                    Glide.with(activity).load(objUsuariosMensagemChat.getAdministradorFoto()).thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imgCliente);

                }

            }

            loadMessages(objUsuariosMensagemChat.getLstMensagemChat());

        }

    }

    private void loadMessages(List<MensagemChat> itens) {

        if (itens != null) {

            // Tells the host whether the admin tab has any messages: true when the list is
            // non-empty, and false for a null list in the branch below.
            if (tipoChat == 1) {

                Intent intentFilter = new Intent("ACTION_CHAT_EXIBE_ADMIN");

                intentFilter.putExtra("EXTRA_CHAT_EXIBE_ADMIN", (itens.size() > 0));

                LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intentFilter);

            }

            adapter = new ChatAdapter(activity, itens);
            recyclerView.setAdapter(adapter);

            // The scroll waits until the next pre-draw so the adapter's rows exist. The listener
            // removes itself so it runs only once, and returning true lets that frame draw.
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {

                    try {

                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);

                        recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);

                    } catch (Exception e) {
                    }

                    return true;

                }

            });

        } else {

            if (tipoChat == 1) {

                Intent intentFilter = new Intent("ACTION_CHAT_EXIBE_ADMIN");

                intentFilter.putExtra("EXTRA_CHAT_EXIBE_ADMIN", false);

                LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intentFilter);

            }

        }

        // Reached for both null and non-null lists, so input is re-enabled once history has been
        // handled.
        setMessageInputEnabled(true);

        progress.setVisibility(View.GONE);

    }

    private View.OnClickListener btnEnviarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String mensage = editMensagem.getText().toString();

            // TextUtils.isEmpty checks only length, so text that is all spaces is still sent.
            if (!TextUtils.isEmpty(mensage)) {

                sendMessage(mensage);

            }

        }
    };

    private void sendMessage(String mensage) {

        // The send button is replaced by a spinner until either callback restores it, which blocks
        // a second send.
        btnEnviar.setVisibility(View.GONE);
        progressBtn.setVisibility(View.VISIBLE);

        String url = getString(R.string.server_url_webservices) + "MensagemChat/EnviarMensagem";
        // The entity types go in the query string, while the remaining fields are passed as POST
        // params.
        url += "?deTipoEntidadeID=" + 2;

        if (tipoChat == 0) {

            url += "&paraTipoEntidadeID=" + 1;

        } else if (tipoChat == 1) {

            url += "&paraTipoEntidadeID=" + 3;

        }

        Map<String, String> params = new HashMap<>();
        params.put("PrestadorID", String.valueOf(usuarioId));
        params.put("SolicitacaoID", String.valueOf(solicitacaoId));
        params.put("Mensagem", mensage);

        // DestinoID is sent only when positive, so a destination of 0 is left out.
        if (destinoId > 0) {

            params.put("DestinoID", String.valueOf(destinoId));

        }

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, enviarMensagemVolleyCallback, "ENVIAR_MENSAGEM_CHAT");

    }

    private void setMessageInputEnabled(final boolean enabled) {

        // Posting to the UI thread lets this be called from any thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                btnEnviar.setEnabled(enabled);
                editMensagem.setEnabled(enabled);

            }
        });
    }

    private VolleyCallback enviarMensagemVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject jsonObjectResult) throws JSONException {
            LogUtil.d(TAG, "enviarMensagemVolleyCallback: onSuccess: " + jsonObjectResult.toString());

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

            // getString returns the nested object's JSON text, which Gson then maps to
            // MensagemChat.
            objMensagemChat = gson.fromJson(jsonObjectResult.getString("MensagemChat"), MensagemChat.class);

            onMessageAdded(objMensagemChat);

            // The text is cleared only on success, so after an error it stays in the field for
            // another attempt.
            editMensagem.setText(null);

            btnEnviar.setVisibility(View.VISIBLE);
            progressBtn.setVisibility(View.GONE);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "enviarMensagemVolleyCallback: onError: " + errorMessage);

            String msg = errorMessage.getMessage();

            if (msg.isEmpty()) {

                msg = activity.getString(R.string.msg_enviar_mensagem_erro_erro_default);

            }

            btnEnviar.setVisibility(View.VISIBLE);
            progressBtn.setVisibility(View.GONE);

            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();

        }

    };

    /**
     * Appends one message and scrolls to it. With no adapter yet, it creates one with a single
     * item and scrolls after layout. Otherwise it adds to the list and smooth-scrolls to the last
     * index, for example position 4 when the list holds 5 messages.
     */
    public void onMessageAdded(MensagemChat mensagem) {

        if (adapter == null) {

            List<MensagemChat> itens = new ArrayList<>();
            itens.add(mensagem);

            adapter = new ChatAdapter(activity, itens);
            recyclerView.setAdapter(adapter);

            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {

                    try {

                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);

                        recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);

                    } catch (Exception e) {
                    }

                    return true;

                }

            });

        } else {

            adapter.add(mensagem);
            recyclerView.smoothScrollToPosition(adapter.getList().size() - 1);

        }

    }

    /**
     * Handles messages pushed to the device while this chat is open.
     */
    private BroadcastReceiver mChatReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mChatReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_CHAT_MENSAGEM")) {

                objMensagemChat = (MensagemChat) intent.getSerializableExtra(MensagemChat.EXTRA_KEY);
                // A missing type reads as 0, the client chat.
                intentTipoChat = intent.getIntExtra(EXTRA_CHAT_TIPO, 0);

                // All three must match, so messages for another request, another destination or
                // the other tab are ignored.
                if (solicitacaoId == objMensagemChat.getSolicitacaoID() &&
                        (destinoId == objMensagemChat.getDestinoID()) &&
                        (tipoChat == intentTipoChat)) {

                    onMessageAdded(objMensagemChat);

                    // Switches the host's pager to the tab whose index equals the message's chat
                    // type, which relies on tab 0 being the client chat and tab 1 the admin chat.
                    ViewPager viewPager = activity.findViewById(R.id.chat_tab_viewpager);
                    viewPager.setCurrentItem(intentTipoChat);

                }

            }

        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the history load by its tag.
        VolleyController.getInstance(activity).cancelRequest("USUARIOS_MENSAGEM_CHAT_CONSULTAR");

        // Pairs with the registration in onCreateView so the receiver stops getting messages after
        // this fragment is gone.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mChatReceiver);

    }

}
