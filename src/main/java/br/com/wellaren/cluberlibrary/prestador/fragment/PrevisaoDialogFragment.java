/*
 * Asks the provider for an estimated time range and notifies the client about it. Two pickers hold
 * Previsao choices; choosing the "de" value limits the "ate" list to later entries and clears a
 * choice that no longer fits. The positive button is wired in onShow, so a failed check in validar
 * keeps the dialog open. notificar shows a blocking progress dialog and sends a POST with both ids
 * and the formatted time text. On success a toast appears and the dialog closes; on error a toast
 * appears and the dialog stays open for another try.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Destino;
import br.com.wellaren.cluberlibrary.prestador.classe.Previsao;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.prestador.network.VolleyController;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.view.ClickToSelectEditText;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PrevisaoDialogFragment extends AppCompatDialogFragment {
    private static String TAG = PrevisaoDialogFragment.class.getSimpleName();

    private Activity activity;

    private ClickToSelectEditText<Previsao> editDe;
    private ClickToSelectEditText<Previsao> editAte;

    /**
     * Both ids come from the arguments and stay 0 when they are absent.
     */
    private long solicitacaoId;
    private long destinoId;

    private ProgressDialog progressDialog;

    public PrevisaoDialogFragment() {
    }

    /**
     * Stores the ids in the arguments Bundle, which the fragment manager keeps when it recreates
     * the dialog.
     */
    public static PrevisaoDialogFragment newInstance(long solicitacaoId, long destinoId) {
        PrevisaoDialogFragment fragment = new PrevisaoDialogFragment();
        Bundle args = new Bundle();
        args.putLong(Solicitacao.EXTRA_SOLICITACAO_ID, solicitacaoId);
        args.putLong(Destino.EXTRA_DESTINO_ID, destinoId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.solicitacaoId = getArguments().getLong(Solicitacao.EXTRA_SOLICITACAO_ID, 0);
            this.destinoId = getArguments().getLong(Destino.EXTRA_DESTINO_ID, 0);
        }

        // Cached for the toasts, the progress dialog and the request controller.
        this.activity = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent is passed because the AlertDialog supplies the container for the view.
        View view = inflater.inflate(R.layout.dialog_previsao, null);

        editDe = view.findViewById(R.id.previsao_edit_de);
        editAte = view.findViewById(R.id.previsao_edit_ate);

        // Only the "de" list is filled here; the "ate" list stays empty until a "de" value is
        // chosen.
        editDe.setItems(Previsao.getListPrevisao());
        editDe.setOnItemSelectedListener(deItemSelectedListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setMessage(R.string.previsao_text)
                .setPositiveButton(R.string.dialog_previsao, null)
                .setNegativeButton(R.string.dialog_cancelar, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (validar()) {
                            notificar();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Example: with "ate" set to id 3 and "de" changed to id 3, the "ate" choice is cleared
     * because 3 <= 3, and the "ate" list is rebuilt from id 3.
     */
    private ClickToSelectEditText.OnItemSelectedListener<Previsao> deItemSelectedListener = new ClickToSelectEditText.OnItemSelectedListener<Previsao>() {
        @Override
        public void onItemSelectedListener(Previsao item, int selectedIndex) {
            if (item == null) {
                editAte.setSelectedItem(null);
                editAte.setItems(null);
            } else {
                if (editAte.getSelectedItem() != null && editAte.getSelectedItem().getId() <= item.getId()) {
                    editAte.setSelectedItem(null);
                }
                editAte.setItems(Previsao.getListPrevisao((int) item.getId()));
            }
        }
    };

    private boolean validar() {
        boolean isDataValid = false;
        String message = null;

        // Boxed so that null means nothing is selected.
        Long de = editDe.getSelectedItem() == null ? null : editDe.getSelectedItem().getId();
        Long ate = editAte.getSelectedItem() == null ? null : editAte.getSelectedItem().getId();

        // A missing choice gives the "empty" message; otherwise "de" must be strictly below "ate",
        // so de 2 with ate 2 gives the "invalid" message.
        if (de == null || ate == null) {
            message = getString(R.string.msg_previsao_vazios);
        } else if (de < ate) {
            isDataValid = true;
        } else {
            message = getString(R.string.msg_previsao_invalido);
        }

        if (message != null) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }

        return isDataValid;
    }

    private void notificar() {
        // This progress dialog is indeterminate and not cancelable. It is closed in both
        // callbacks, or in onDestroy, which cancels the request.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_previsao_processando), true, false);

        // The labels, not the ids, fill the previsao_tempo template in the order "de", then "ate".
        String de = editDe.getSelectedItem() == null ? "" : editDe.getSelectedItem().getLabel();
        String ate = editAte.getSelectedItem() == null ? "" : editAte.getSelectedItem().getLabel();
        String previsao = String.format(getString(R.string.previsao_tempo), de, ate);

        String url = getString(R.string.server_url_webservices) + "Prestador/NotificarCliente";
        Map<String, String> params = new HashMap<>();
        params.put("SolicitacaoID", String.valueOf(solicitacaoId));
        params.put("DestinoID", String.valueOf(destinoId));
        params.put("Tempo", previsao);

        // The tag must match the one cancelled in onDestroy.
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.POST, url, params, notificarVolleyCallback, "PRESTADOR_NOTIFICAR_CLIENTE");
    }

    private VolleyCallback notificarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "notificarVolleyCallback: onSuccess: " + result.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Toast.makeText(activity, R.string.msg_previsao_ok, Toast.LENGTH_LONG).show();
            // The dialog closes only after a successful notification.
            dismiss();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "notificarVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String message = errorMessage.getMessage();
            if (message.isEmpty()) {
                message = activity.getString(R.string.msg_previsao_erro_default);
            }
            // The dialog stays open so the user can press the button again.
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending notification and closes the progress dialog if it is still showing.
        VolleyController.getInstance(activity).cancelRequest("PRESTADOR_NOTIFICAR_CLIENTE");

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
