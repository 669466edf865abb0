/*
 * Offers two safety actions for the active ride request as a bottom sheet. Both click listeners
 * read the request id from the ATIVO_SOLICITACAO_ID preference when clicked, using 0 if it is
 * unset. The first starts InserirEmergenciaService with that id. The second builds share text from
 * a map URL resource plus the encrypted, URL-encoded id and passes it to AppUtil.shareText. Each
 * action closes the sheet once it has run.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.prestador.service.InserirEmergenciaService;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class SegurancaDialogFragment extends BottomSheetDialogFragment {
    private static final String TAG = SegurancaDialogFragment.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = getActivity();
        // Loaded in onCreate so the click listeners can read the preferences; they read at click
        // time, so they see the current active id.
        this.sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_seguranca, container, false);

        view.findViewById(R.id.seguranca_view_admin).setOnClickListener(viewAdminClickListener);
        view.findViewById(R.id.seguranca_view_share).setOnClickListener(viewShareClickListener);

        return view;
    }

    private View.OnClickListener viewAdminClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When no active request is stored, 0 is sent to the service.
            long solicitacaoId = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);

            Intent intent = new Intent(activity, InserirEmergenciaService.class);
            intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, solicitacaoId);
            activity.startService(intent);

            dismiss();
        }
    };

    private View.OnClickListener viewShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            long solicitacaoId = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);
            // The ClUber.Defaults value is used when the preference is unset.
            int tipoMapa = sharedPreferences.getInt("MAPA_WEB_MAPS_API", ClUber.Defaults.MAPA_WEB_MAPS_API);
            // Holds a string resource id, not the URL text; getString resolves it below.
            int url = R.string.google_url_shared_map;
            // 2 selects the Mapbox web map
            if (tipoMapa == 2) {
                url = R.string.mapbox_url_shared_map;
            }

            String shareTitle = getString(R.string.msg_dialog_compartilhar_viagem_titulo);
            String shareBody = getString(R.string.msg_compartilhar_viagem_texto_default,
                    getString(url) + Uri.encode(CryptoSecurity.encrypt(String.valueOf(solicitacaoId)))
            );

            AppUtil.shareText(activity, shareTitle, shareBody);

            dismiss();
        }
    };
}
