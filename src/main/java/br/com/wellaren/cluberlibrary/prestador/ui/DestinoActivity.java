/*
 * Keeps the ride's origin and ordered stops as Geocode objects and hands them back when the user
 * confirms. Each key in either field restarts a timer on the main-thread handler. When it fires,
 * buscaRunnable records which field the suggestions belong to and runs the device geocoder. Each
 * search gets a number from buscaAtual, so an answer from an older search is dropped. A tapped
 * suggestion is geocoded again by GeocodeRequest, with its field stored in the params under CAMPO.
 * geocodeCallback reads that field back to decide whether the result becomes the origin or is
 * appended as a stop.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.adapter.EnderecoAdapter;
import br.com.wellaren.cluberlibrary.prestador.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.prestador.location.Geocode;
import br.com.wellaren.cluberlibrary.prestador.location.GeocodeRequest;
import br.com.wellaren.cluberlibrary.prestador.location.GeocodeSearch;
import br.com.wellaren.cluberlibrary.prestador.location.Places;
import br.com.wellaren.cluberlibrary.prestador.util.KeyboardUtils;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Picks the origin and the destinations of a street-hail ride. The origin starts as the address
 * of the position passed in EXTRA_LATITUDE/EXTRA_LONGITUDE. Typing in either field lists the
 * addresses the device's geocoder finds; a chosen one is geocoded with GeocodeRequest, so it comes
 * with city and UF like every other address of the app. RESULT_OK carries the origin under
 * Geocode.EXTRA_KEY and the destinations, in order, under EXTRA_DESTINOS; the list may be empty
 * only when the setting PERMITE_INFORMAR_DESTINO_DEPOIS allows it.
 */
public class DestinoActivity extends BaseActivity {

    private static final String TAG = DestinoActivity.class.getSimpleName();

    /**
     * Intent keys: the first three are read from the starting intent, and EXTRA_DESTINOS names the
     * result list.
     */
    public static final String EXTRA_LATITUDE = "EXTRA_LATITUDE";
    public static final String EXTRA_LONGITUDE = "EXTRA_LONGITUDE";
    public static final String EXTRA_CLIENTEID = "EXTRA_CLIENTEID";
    public static final String EXTRA_DESTINOS = "EXTRA_DESTINOS";

    /**
     * CAMPO is the params key that carries CAMPO_ORIGEM or CAMPO_DESTINO through GeocodeRequest to
     * geocodeCallback.
     */
    private static final String CAMPO = "CAMPO";
    private static final int CAMPO_ORIGEM = 1;
    private static final int CAMPO_DESTINO = 2;

    /**
     * Counted after trimming, so " ab " has length 2 and starts no search, although the earlier
     * suggestions are still cleared.
     */
    private static final int BUSCA_MIN_CARACTERES = 3;
    /**
     * Passed to the geocoder as its maximum number of results; addresses without coordinates are
     * dropped afterwards, so fewer may be shown.
     */
    private static final int BUSCA_QTDE_MAXIMA = 5;
    /**
     * The search waits this long after the last key, so it doesn't run for every letter.
     */
    private static final long BUSCA_ESPERA_MS = 600;

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Bound to the main looper, so buscaRunnable runs on the UI thread and can read the EditTexts
     * and touch the views.
     */
    private Handler handler;

    private TextInputLayout textInputOrigem;
    private TextInputLayout textInputDestino;
    private EditText editOrigem;
    private EditText editDestino;
    private ProgressBar progressBar;
    private TextView textMsg;
    private RecyclerView recyclerViewDestinos;
    private RecyclerView recyclerViewSugestoes;
    private Button btnConfirmar;

    private Geocode origem;
    /**
     * Appended in the order the stops are picked; that order is the stop numbering and the order
     * returned under EXTRA_DESTINOS.
     */
    private ArrayList<Geocode> destinos = new ArrayList<>();

    /**
     * Suggestions of the last search, in the order shown, and the field they are for.
     */
    private List<Address> enderecos = new ArrayList<>();
    /**
     * Set only when a search actually runs, so a tap still refers to the field the list was built
     * for, even if the user has since typed in the other field.
     */
    private int campoSugestoes;
    /**
     * The field last typed in.
     */
    private int campoBusca;
    /**
     * Numbers each search, so the answer of an older one is dropped.
     */
    private int buscaAtual;
    /**
     * Set while the code itself writes a field, so that text starts no search.
     */
    private boolean preenchendo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destino);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        handler = new Handler(Looper.getMainLooper());

        textInputOrigem = findViewById(R.id.destino_textInput_origem);
        textInputDestino = findViewById(R.id.destino_textInput_destino);
        editOrigem = findViewById(R.id.destino_edit_origem);
        editDestino = findViewById(R.id.destino_edit_destino);
        progressBar = findViewById(R.id.destino_progress);
        textMsg = findViewById(R.id.destino_text_msg);
        recyclerViewDestinos = findViewById(R.id.destino_recyclerView_destinos);
        recyclerViewSugestoes = findViewById(R.id.destino_recyclerView);
        btnConfirmar = findViewById(R.id.destino_btn_confirmar);

        recyclerViewDestinos.setLayoutManager(new LinearLayoutManager(activity));
        recyclerViewSugestoes.setLayoutManager(new LinearLayoutManager(activity));

        editOrigem.addTextChangedListener(new BuscaTextWatcher(CAMPO_ORIGEM));
        editDestino.addTextChangedListener(new BuscaTextWatcher(CAMPO_DESTINO));
        btnConfirmar.setOnClickListener(btnConfirmarClickListener);

        exibirDestinos();

        // Both coordinates are needed to look up the starting origin; without them the origin
        // stays empty until one is searched and picked.
        if (getIntent().hasExtra(EXTRA_LATITUDE) && getIntent().hasExtra(EXTRA_LONGITUDE)) {
            LatLng latLng = new LatLng(getIntent().getDoubleExtra(EXTRA_LATITUDE, 0), getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0));
            geocodificar(latLng, CAMPO_ORIGEM);
        }
    }

    //
    // Search
    //

    private class BuscaTextWatcher implements TextWatcher {
        private final int campo;

        BuscaTextWatcher(int campo) {
            this.campo = campo;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // TextWatcher callbacks run synchronously inside setText, so this flag, set around
            // preencher's call, keeps the code's own writes from clearing the origin or starting a
            // search.
            if (preenchendo)
                return;

            // An origin being retyped is no longer the one chosen.
            if (campo == CAMPO_ORIGEM)
                origem = null;

            // Debounce: typing "Rua" with under 600 ms between keys cancels the first two posts,
            // so one search runs 600 ms after the "a".
            campoBusca = campo;
            handler.removeCallbacks(buscaRunnable);
            handler.postDelayed(buscaRunnable, BUSCA_ESPERA_MS);
        }
    }

    private Runnable buscaRunnable = new Runnable() {
        @Override
        public void run() {
            // Fixes the field of this search before it runs, so sugestaoClickListener routes the
            // tapped result to the same field.
            campoSugestoes = campoBusca;
            buscar(campoBusca == CAMPO_ORIGEM ? editOrigem.getText().toString() : editDestino.getText().toString());
        }
    };

    /**
     * Asks the device's geocoder; the suggestions come back to exibirSugestoes on the UI thread.
     * From SDK 33 the geocoder answers a listener; before, its blocking call runs on a thread.
     */
    private void buscar(final String texto) {
        // The number is taken before the length check, so even a text too short to search makes
        // the answer of an earlier, still-running search stale.
        final int busca = ++buscaAtual;
        // Empties enderecos, and with it the position mapping the old adapter used.
        limparSugestoes();

        if (texto.trim().length() < BUSCA_MIN_CARACTERES)
            return;

        if (!Geocoder.isPresent()) {
            exibirMsg(getString(R.string.msg_destino_busca_erro));
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        // Brazilian Portuguese locale, so the returned address parts come in that language where
        // the geocoder supports it.
        final Geocoder geocoder = new Geocoder(getApplicationContext(), new Locale("pt", "BR"));

        // TIRAMISU is API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(texto.trim(), BUSCA_QTDE_MAXIMA, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(@NonNull List<Address> addresses) {
                    entregarSugestoes(busca, addresses);
                }

                @Override
                public void onError(@Nullable String errorMessage) {
                    LogUtil.e(TAG, "buscar: " + errorMessage);
                    // Null is passed on as a failure, so exibirSugestoes shows the error message
                    // rather than "nothing found".
                    entregarSugestoes(busca, null);
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Stays null if the call throws, which exibirSugestoes shows as a search
                    // error.
                    List<Address> resultado = null;
                    try {
                        resultado = geocoder.getFromLocationName(texto.trim(), BUSCA_QTDE_MAXIMA);
                    } catch (Exception ex) {
                        LogUtil.e(TAG, "buscar: " + ex);
                    }
                    entregarSugestoes(busca, resultado);
                }
            }).start();
        }
    }

    /**
     * Only the answer of the latest search is shown.
     */
    private void entregarSugestoes(final int busca, final List<Address> resultado) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stale answers are dropped here. Checking isFinishing keeps a late answer from
                // touching the views of a closing activity.
                if (busca == buscaAtual && !isFinishing())
                    exibirSugestoes(resultado);
            }
        });
    }

    /**
     * Null means the search failed; an empty list that nothing was found. Addresses without
     * coordinates can't be used and are left out.
     */
    private void exibirSugestoes(@Nullable List<Address> resultado) {
        progressBar.setVisibility(View.GONE);

        if (resultado == null) {
            exibirMsg(getString(R.string.msg_destino_busca_erro));
            return;
        }

        // enderecos and places are filled in lockstep, so a position in the adapter is also the
        // index of its Address in enderecos.
        List<Places> places = new ArrayList<>();
        for (Address address : resultado) {
            if (address.hasLatitude() && address.hasLongitude()) {
                enderecos.add(address);
                places.add(getPlaces(address));
            }
        }

        if (places.isEmpty()) {
            exibirMsg(getString(R.string.msg_destino_busca_vazio));
        } else {
            recyclerViewSugestoes.setAdapter(new EnderecoAdapter(activity, places, sugestaoClickListener, null));
        }
    }

    /**
     * Street and number on the first line; district, city and state below.
     */
    private Places getPlaces(Address address) {
        // Example: thoroughfare "Rua A" with subThoroughfare "100" gives "Rua A, 100". Without a
        // thoroughfare, the feature name is used, or else the first address line.
        String principal = address.getThoroughfare();
        if (principal == null) {
            principal = address.getFeatureName() != null ? address.getFeatureName() : address.getAddressLine(0);
        } else if (address.getSubThoroughfare() != null) {
            principal += ", " + address.getSubThoroughfare();
        }

        List<String> partes = new ArrayList<>();
        // Locality falls back to subAdminArea. Empty and repeated parts are skipped, so "Centro",
        // "Campinas", "SP" becomes "Centro - Campinas - SP". A district equal to the city shows
        // only once.
        for (String parte : new String[]{address.getSubLocality(), address.getLocality() != null ? address.getLocality() : address.getSubAdminArea(), address.getAdminArea()}) {
            if (!TextUtils.isEmpty(parte) && !partes.contains(parte))
                partes.add(parte);
        }

        return new Places(principal, TextUtils.join(" - ", partes));
    }

    private void limparSugestoes() {
        enderecos = new ArrayList<>();
        recyclerViewSugestoes.setAdapter(null);
        progressBar.setVisibility(View.GONE);
        // A null message hides the message view.
        exibirMsg(null);
    }

    private void exibirMsg(String msg) {
        textMsg.setText(msg);
        textMsg.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
    }

    private RecyclerViewListenerHack.OnClickListener sugestaoClickListener = new RecyclerViewListenerHack.OnClickListener<Places>() {
        @Override
        public void onClickListener(View view, int position, Places item) {
            // Valid because exibirSugestoes added each shown place and its Address at the same
            // index.
            Address address = enderecos.get(position);
            int campo = campoSugestoes;

            // A search still pending or running would bring suggestions back.
            handler.removeCallbacks(buscaRunnable);
            // Bumping the counter makes any geocoder answer still on its way stale, so the list
            // doesn't reappear after the tap.
            buscaAtual++;
            limparSugestoes();
            KeyboardUtils.hideKeyboard(activity);
            // The suggestion's coordinates are geocoded again so that the stored value is a
            // Geocode built by GeocodeRequest.
            geocodificar(new LatLng(address.getLatitude(), address.getLongitude()), campo);
        }
    };

    //
    // Geocode
    //

    private void geocodificar(LatLng latLng, int campo) {
        progressBar.setVisibility(View.VISIBLE);

        Map<String, Object> params = new HashMap<>();
        // The field travels with the request and returns in the callback's extras, so one callback
        // can serve both fields.
        params.put(CAMPO, campo);

        GeocodeRequest.getGeocode(activity, GeocodeSearch.withLatLng(latLng), geocodeCallback, params, false, true);
    }

    private GeocodeRequest.GeocodeCallback geocodeCallback = new GeocodeRequest.GeocodeCallback() {
        @Override
        public void onSuccess(@Nullable Geocode geocode, @NonNull Map<String, Object> extras) {
            progressBar.setVisibility(View.GONE);
            if (geocode == null) {
                notFound(extras);
                return;
            }

            // Unboxes the Integer stored in geocodificar. Anything other than CAMPO_ORIGEM counts
            // as a stop.
            if ((Integer) extras.get(CAMPO) == CAMPO_ORIGEM) {
                origem = geocode;
                textInputOrigem.setError(null);
                textInputOrigem.setErrorEnabled(false);
                // Shows the chosen address without starting a search or clearing origem, because
                // preencher sets preenchendo.
                preencher(editOrigem, geocode.getAddressDescription());
            } else {
                destinos.add(geocode);
                textInputDestino.setError(null);
                textInputDestino.setErrorEnabled(false);
                // The destination field is emptied so the next stop can be typed; the chosen
                // address appears in the stop list instead.
                preencher(editDestino, null);
                exibirDestinos();
            }
        }

        @Override
        public void onError(Exception exception, @NonNull Map<String, Object> extras) {
            // Neither origem nor destinos changes on failure, so the user can pick the suggestion
            // again.
            LogUtil.e(TAG, "geocodeCallback: onError: " + exception);
            progressBar.setVisibility(View.GONE);
            exibirMsg(getString(R.string.msg_destino_busca_erro));
        }

        @Override
        public void notFound(@NonNull Map<String, Object> extras) {
            progressBar.setVisibility(View.GONE);
            exibirMsg(getString(R.string.msg_destino_busca_vazio));
        }
    };

    /**
     * The reset runs right after setText returns, so only the watcher calls triggered by this
     * write see the flag.
     */
    private void preencher(EditText editText, String texto) {
        preenchendo = true;
        editText.setText(texto);
        preenchendo = false;
    }

    //
    // Destinations
    //

    /**
     * The chosen destinations, numbered as stops; a tap offers to remove one.
     */
    private void exibirDestinos() {
        List<Places> places = new ArrayList<>();
        // Stops are numbered from 1 and renumbered on each rebuild: removing the second of three
        // makes the old third stop number 2.
        for (int i = 0; i < destinos.size(); i++)
            places.add(new Places(destinos.get(i).getAddressDescription(), getString(R.string.destino_parada, i + 1)));

        recyclerViewDestinos.setAdapter(new EnderecoAdapter(activity, places, destinoClickListener, null));
        // The list is hidden while there are no stops.
        recyclerViewDestinos.setVisibility(destinos.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private RecyclerViewListenerHack.OnClickListener destinoClickListener = new RecyclerViewListenerHack.OnClickListener<Places>() {
        @Override
        public void onClickListener(View view, final int position, Places item) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_destino_remover)
                    .setPositiveButton(R.string.dialog_destino_remover, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes by index with the position captured when the row was tapped;
                            // the list is then rebuilt so the numbering closes the gap.
                            destinos.remove(position);
                            exibirDestinos();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, null)
                    .show();
        }
    };

    private View.OnClickListener btnConfirmarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // RESULT_OK is set only after validar passes; the result carries origem and the
            // destinos list itself.
            if (validar()) {
                Intent data = new Intent();
                data.putExtra(Geocode.EXTRA_KEY, origem);
                data.putExtra(EXTRA_DESTINOS, destinos);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    };

    private boolean validar() {
        // Both checks run, so both fields can show their errors at once. The errors are cleared
        // only when a geocode for that field succeeds.
        boolean valido = true;

        if (origem == null) {
            textInputOrigem.setError(getString(R.string.msg_destino_origem_vazio));
            valido = false;
        }

        // A value stored under this key wins; otherwise the library default decides whether an
        // empty stop list is accepted.
        boolean permiteDestinoDepois = sharedPreferences.getBoolean("PERMITE_INFORMAR_DESTINO_DEPOIS", ClUber.Defaults.PERMITE_INFORMAR_DESTINO_DEPOIS);
        if (destinos.isEmpty() && !permiteDestinoDepois) {
            textInputDestino.setError(getString(R.string.msg_destino_destino_vazio));
            valido = false;
        }

        return valido;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a debounced search that hasn't started yet; an answer already running is discarded
        // by the isFinishing check in entregarSugestoes.
        handler.removeCallbacks(buscaRunnable);
    }
}
