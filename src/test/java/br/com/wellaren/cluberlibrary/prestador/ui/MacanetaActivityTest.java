/*
 * Runs the street-hail screen end to end against the in-process server, with the device side
 * replaced: iniciar simulates one GPS fix, and GeocoderDoAparelho answers from two fixed
 * addresses. Each test opens the screen, waits for driver 1's two services, taps one, fills the
 * destination and payment screens by building them from the intents the screen started and feeding
 * their results back with receiveResult, then confirms. criada waits for the screen to close and
 * checks the last ride stored, the active-ride id and the local broadcast. Map contents are
 * counted by reading GoogleMap's internal lists by reflection.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.fragment.ValorCombinadoDialogFragment;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** The street-hail ride: service, origin and destinations, route and fare, payment, passenger, and the ride created. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MacanetaActivityTest.GeocoderDoAparelho.class)
public class MacanetaActivityTest {

    /**
     * The device's geocoder, a platform service absent here: it knows two addresses of this
     * test, found by a piece of their text or by a point within 100 m.
     */
    @Implements(Geocoder.class)
    public static class GeocoderDoAparelho {

        /**
         * A new immutable list on each call; its order decides which match comes first.
         */
        private static List<Address> enderecos() {
            return List.of(
                    endereco("Avenida Paulista", "1000", "Bela Vista", "01310-100", -23.5617, -46.6560),
                    endereco("Rua dos Pinheiros", "800", "Pinheiros", "05422-001", -23.5658, -46.6843));
        }

        private static Address endereco(String rua, String numero, String bairro, String cep, double lat, double lng) {
            Address a = new Address(new Locale("pt", "BR"));
            // The line starts with street and number, the prefix the tests wait for in the origin
            // field and tap among suggestions; name searches match against this line.
            a.setAddressLine(0, rua + ", " + numero + " - " + bairro + ", São Paulo - SP, " + cep);
            a.setThoroughfare(rua);
            a.setSubThoroughfare(numero);
            a.setSubLocality(bairro);
            a.setLocality("São Paulo");
            a.setAdminArea("São Paulo");
            a.setPostalCode(cep);
            a.setLatitude(lat);
            a.setLongitude(lng);
            return a;
        }

        /**
         * Reports a geocoder as present, for code that checks Geocoder.isPresent() before
         * geocoding.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> achados = new ArrayList<>();
            for (Address a : enderecos()) {
                float[] metros = new float[1];
                Location.distanceBetween(latitude, longitude, a.getLatitude(), a.getLongitude(), metros);
                if (metros[0] < 100 && achados.size() < maxResults)
                    achados.add(a);
            }
            return achados;
        }

        @Implementation
        protected void getFromLocationName(String locationName, int maxResults, Geocoder.GeocodeListener listener) {
            List<Address> achados = new ArrayList<>();
            for (Address a : enderecos())
                if (a.getAddressLine(0).toLowerCase().contains(locationName.toLowerCase()) && achados.size() < maxResults)
                    achados.add(a);
            listener.onGeocode(achados);
        }
    }

    private Servidor servidor;
    private Application app;
    private SharedPreferences prefs;
    /**
     * Actions of the local broadcasts caught by the receiver set in iniciar; criada waits here for
     * the boarding one.
     */
    private final List<String> avisos = new ArrayList<>();

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted so the screen may read the GPS fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
        // dados.json: driver 1 drives a car (services 1 and 2); the device's geocoder is used
        prefs.edit().putLong("USUARIO_ID", 1).putBoolean("GEOCODE_MAPA_NATIVO", true).commit();
        // Started before the fix below is simulated.
        Ambiente.ligarServicoGps();
        // the driver stands on Avenida Paulista, inside the dynamic-fare zone of factor 1.5
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5617);
        fix.setLongitude(-46.6560);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp come from the current clocks, so
        // the fix is as new as the test.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow hands the fix to the GPS provider's listeners and keeps it as its last known
        // location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Registered on the app's LocalBroadcastManager for ACTION_INICIAR_EMBARQUE only; each
        // action received is appended to avisos.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                avisos.add(intent.getAction());
            }
        }, new IntentFilter("ACTION_INICIAR_EMBARQUE"));
    }

    @After
    public void parar() {
        servidor.parar();
    }

    private MacanetaActivity abrir() {
        MacanetaActivity activity = Robolectric.buildActivity(MacanetaActivity.class).setup().get();
        RecyclerView lista = activity.findViewById(R.id.macaneta_recyclerView_servico);
        // Exactly two service rows, driver 1's car services, before any test taps one.
        Ambiente.aguardar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 2);
        return activity;
    }

    /** Taps the row of the list that shows that text, scrolling to it. */
    private static void tocar(RecyclerView lista, String texto) {
        // Each position is scrolled to first, since findViewByPosition gives null for a row not
        // laid out; a null row is passed over.
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++) {
            lista.scrollToPosition(i);
            // Its texts are dropped; the call is made for what it does to the views before the row
            // is looked up.
            Ambiente.textos(lista.getRootView());
            View linha = lista.getLayoutManager().findViewByPosition(i);
            if (linha != null && mostra(linha, texto)) {
                linha.performClick();
                return;
            }
        }
        // No row shows the text: the test fails with that text in its message.
        throw new AssertionError(texto + " não está na lista");
    }

    private static boolean mostra(View view, String texto) {
        // The whole text must be equal, not merely contained; groups are searched depth first.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(texto))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (mostra(((ViewGroup) view).getChildAt(i), texto))
                    return true;
        return false;
    }

    private static Intent pedido(Activity activity, Class<?> tela) {
        // Takes the next intent started for a result, consuming it, and checks that it targets the
        // expected screen before returning it.
        Intent pedido = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(tela.getName(), pedido.getComponent().getClassName());
        return pedido;
    }

    /**
     * In the screen the service row opens: the origin comes from the driver's position; each
     * destination is searched by a piece of its address and picked from the suggestions.
     */
    private void escolherEnderecos(MacanetaActivity macaneta, String... destinos) {
        Intent pedido = pedido(macaneta, DestinoActivity.class);
        // Built from the service row's intent so it receives the extras the street-hail screen
        // set.
        DestinoActivity destino = Robolectric.buildActivity(DestinoActivity.class, pedido).setup().get();
        EditText origem = destino.findViewById(R.id.destino_edit_origem);
        // The origin is filled by reverse geocoding the fix, which the geocoder above answers with
        // the first address.
        Ambiente.aguardar(() -> origem.getText().toString().startsWith("Avenida Paulista, 1000"));
        RecyclerView sugestoes = destino.findViewById(R.id.destino_recyclerView);
        for (String busca : destinos) {
            ((EditText) destino.findViewById(R.id.destino_edit_destino)).setText(busca);
            // Runs the main looper 600 ms ahead, so work posted with a delay after typing runs
            // before suggestions are awaited.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Ambiente.aguardar(() -> sugestoes.getAdapter() != null && sugestoes.getAdapter().getItemCount() > 0);
            // The suggestion tapped is always the second address, whatever was searched; the
            // chosen destinations are then awaited at one entry.
            tocar(sugestoes, "Rua dos Pinheiros, 800");
            Ambiente.aguardar(() -> ((RecyclerView) destino.findViewById(R.id.destino_recyclerView_destinos)).getAdapter().getItemCount() == 1);
        }
        // With no searches, only the origin is confirmed, as the agreed-value test does.
        destino.findViewById(R.id.destino_btn_confirmar).performClick();
        assertTrue(destino.isFinishing());
        // The destination screen's result goes back to the street-hail screen as RESULT_OK.
        shadowOf(macaneta).receiveResult(pedido, Activity.RESULT_OK, shadowOf(destino).getResultIntent());
    }

    private void escolherPagamento(MacanetaActivity macaneta, String forma) {
        macaneta.findViewById(R.id.macaneta_btn_forma_pagamento).performClick();
        Intent pedido = pedido(macaneta, FormaPagamentoActivity.class);
        FormaPagamentoActivity pagamento = Robolectric.buildActivity(FormaPagamentoActivity.class, pedido).setup().get();
        RecyclerView lista = pagamento.findViewById(R.id.forma_pagamento_recyclerView);
        // Only the adapter is awaited; tocar scrolls through the rows to find the form.
        Ambiente.aguardar(() -> lista.getAdapter() != null);
        tocar(lista, forma);
        assertTrue(pagamento.isFinishing());
        shadowOf(macaneta).receiveResult(pedido, Activity.RESULT_OK, shadowOf(pagamento).getResultIntent());
        // The payment button then shows the form chosen.
        assertEquals(forma, ((Button) macaneta.findViewById(R.id.macaneta_btn_forma_pagamento)).getText().toString());
    }

    /** The ride the server created last, once the screen has handed it to the map and closed. */
    private JsonObject criada(MacanetaActivity macaneta) {
        // Read only after the screen closes; the last ride in solicitacoes must then match the id
        // kept under ATIVO_SOLICITACAO_ID.
        Ambiente.aguardar(macaneta::isFinishing);
        JsonArray solicitacoes = servidor.colecao("solicitacoes");
        JsonObject corrida = solicitacoes.get(solicitacoes.size() - 1).getAsJsonObject();
        assertEquals(corrida.get("SolicitacaoID").getAsLong(), prefs.getLong("ATIVO_SOLICITACAO_ID", 0));
        // The boarding broadcast is awaited apart from the close, before the stored ride's status
        // 2 and driver 1 are checked.
        Ambiente.aguardar(() -> avisos.contains("ACTION_INICIAR_EMBARQUE"));
        assertEquals(2, corrida.get("StatusSolicitacaoID").getAsInt());
        assertEquals(1, corrida.get("PrestadorID").getAsInt());
        return corrida;
    }

    private String valor(double valor) {
        // Formats with the app's own valor and moeda strings, so valor(40) gives the same text the
        // screen shows for 40.
        return app.getString(R.string.valor, app.getString(R.string.moeda), valor);
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static int noMapa(MacanetaActivity activity, String lista) {
        // getMapAsync hands the map to the callback; the one-element array carries it out of the
        // lambda, and the wait holds until it arrives.
        GoogleMap[] mapa = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(googleMap -> mapa[0] = googleMap);
        Ambiente.aguardar(() -> mapa[0] != null);
        try {
            // The field is named by the caller, mPolylines or mMarkers, and must hold a List whose
            // size is the count on the map; a missing field fails with IllegalStateException.
            Field campo = GoogleMap.class.getDeclaredField(lista);
            campo.setAccessible(true);
            return ((List<Object>) campo.get(mapa[0])).size();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void corridaComDestinoRotaETarifaCalculada() {
        MacanetaActivity macaneta = abrir();
        // Tapping the service starts the destination screen, where one destination is searched.
        tocar(macaneta.findViewById(R.id.macaneta_recyclerView_servico), "Carro Comum");
        escolherEnderecos(macaneta, "pinheiros");

        // the route, its simulation and the fare, with the factor of the zone at the origin
        TextView valor = macaneta.findViewById(R.id.macaneta_text_servico_valor);
        // The label starts with this text once route, simulation and fare are in.
        Ambiente.aguardar(() -> valor.getText().toString().startsWith("Valor calculado"));
        assertEquals(1, noMapa(macaneta, "mPolylines"));
        // One route line and two markers, for origin and destination.
        assertEquals(2, noMapa(macaneta, "mMarkers"));
        // The first simulation stored; the ride created later must refer to it.
        JsonObject simulacao = servidor.colecao("simulacoes").get(0).getAsJsonObject();
        assertTrue(simulacao.get("EnderecoDestino").getAsString().startsWith("Rua dos Pinheiros, 800"));
        // The dynamic-fare icon is shown for the zone the origin lies in.
        assertTrue(macaneta.findViewById(R.id.macaneta_img_servico_valor_tarifa_dinamica).isShown());

        macaneta.findViewById(R.id.macaneta_layout_servico_item).performClick();
        ServicoItemDetalheActivity detalhe = Robolectric.buildActivity(ServicoItemDetalheActivity.class,
                shadowOf(macaneta).getNextStartedActivity()).setup().get();
        // The factor text is expected as the app formats 1.5 with AppUtil.formatDecimal inside
        // valor_detalhe_fator.
        assertEquals(app.getString(R.string.valor_detalhe_fator, AppUtil.formatDecimal(1.5, 0, 2)), texto(detalhe, R.id.valor_detalhe_text_fator));

        macaneta.findViewById(R.id.macaneta_btn_confirmar).performClick();
        // Confirming before a payment form is picked is refused with this toast.
        assertEquals("Escolha a forma de pagamento.", ShadowToast.getTextOfLatestToast());
        escolherPagamento(macaneta, "Dinheiro");
        macaneta.findViewById(R.id.macaneta_btn_confirmar).performClick();

        JsonObject corrida = criada(macaneta);
        // The calculated label shows the very Valor the server stored, formatted the same way.
        assertEquals(app.getString(R.string.macaneta_valor_calculado, valor(corrida.get("Valor").getAsDouble())), valor.getText().toString());
        assertEquals(1.5, corrida.get("FatorTabelaDinamica").getAsDouble(), 0);
        assertEquals(5, corrida.get("TipoPagamentoID").getAsInt());
        // The ride refers to the simulation read above, and its destination carries the postal
        // code of the geocoded address.
        assertEquals(simulacao.get("SimulacaoID").getAsLong(), corrida.get("SimulacaoID").getAsLong());
        assertEquals("05422-001", corrida.getAsJsonArray("lstDestino").get(0).getAsJsonObject().get("CEP").getAsString());
    }

    @Test
    public void valorCombinadoSemDestinoParaPassageiroNovo() {
        // Lets a ride start with no destination, which escolherEnderecos with no search relies on
        // below.
        prefs.edit().putBoolean("PERMITE_INFORMAR_DESTINO_DEPOIS", true).commit();
        MacanetaActivity macaneta = abrir();
        ((CheckBox) macaneta.findViewById(R.id.macaneta_check_cliente)).setChecked(true);
        ((EditText) macaneta.findViewById(R.id.macaneta_edit_celular)).setText("11955554444");
        // The phone is searched; finding no client, the screen asks for a name.
        macaneta.findViewById(R.id.macaneta_celular_btn_search).performClick();
        // no client with that phone: the name is asked
        EditText nome = macaneta.findViewById(R.id.macaneta_edit_nome);
        Ambiente.aguardar(nome::isShown);
        // The first tap, with the name still empty, sets the field error checked below; the tap is
        // repeated once the name is typed.
        tocar(macaneta.findViewById(R.id.macaneta_recyclerView_servico), "Carro Valor Combinado");
        assertEquals("Informe o nome do cliente.", String.valueOf(((com.google.android.material.textfield.TextInputLayout)
                macaneta.findViewById(R.id.macaneta_textInput_nome)).getError()));
        nome.setText("Paulo Mendes");
        tocar(macaneta.findViewById(R.id.macaneta_recyclerView_servico), "Carro Valor Combinado");
        escolherEnderecos(macaneta);

        // an agreed value: no fare is asked, the driver types it
        Ambiente.aguardar(() -> macaneta.findViewById(R.id.macaneta_btn_informar_valor).isShown());
        // With no destination only one marker, the origin, is on the map.
        assertEquals(1, noMapa(macaneta, "mMarkers"));
        macaneta.findViewById(R.id.macaneta_btn_informar_valor).performClick();
        // Runs the main looper so the dialog fragment is shown and its dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialogo = (AlertDialog) ((DialogFragment) macaneta.getSupportFragmentManager()
                .findFragmentByTag(ValorCombinadoDialogFragment.class.getSimpleName())).getDialog();
        ((EditText) dialogo.findViewById(R.id.valor_combinado_edit_valor)).setText("4000");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.macaneta_valor_combinado, valor(40)), texto(macaneta, R.id.macaneta_text_servico_valor));
        escolherPagamento(macaneta, "Dinheiro");
        macaneta.findViewById(R.id.macaneta_btn_confirmar).performClick();

        JsonObject corrida = criada(macaneta);
        assertEquals(40, corrida.get("Valor").getAsDouble(), 0);
        assertTrue(corrida.get("ValorCombinado").getAsBoolean());
        assertEquals(0, corrida.getAsJsonArray("lstDestino").size());
        // ClienteID is taken as one more than the client's position in the server's list; the new
        // client holds the typed name and phone.
        JsonObject passageiro = servidor.colecao("clientes").get(corrida.get("ClienteID").getAsInt() - 1).getAsJsonObject();
        assertEquals("Paulo Mendes", passageiro.get("ClienteNome").getAsString());
        assertEquals("11955554444", passageiro.get("Celular").getAsString());
    }

    @Test
    public void passageiroCadastradoEhAchadoPeloCelular() {
        MacanetaActivity macaneta = abrir();
        ((CheckBox) macaneta.findViewById(R.id.macaneta_check_cliente)).setChecked(true);
        ((EditText) macaneta.findViewById(R.id.macaneta_edit_celular)).setText("11912345678");
        // the phone must be searched before a service is chosen
        tocar(macaneta.findViewById(R.id.macaneta_recyclerView_servico), "Carro Comum");
        // Null: with the phone not yet searched, the service tap started nothing.
        assertNull(shadowOf(macaneta).getNextStartedActivityForResult());

        macaneta.findViewById(R.id.macaneta_celular_btn_search).performClick();
        // dados.json: Ana Paula Ferreira has that phone, and is the one chosen
        EditText clientes = macaneta.findViewById(R.id.macaneta_edit_nomes);
        // A client was found, so the field listing found names is shown and holds the one chosen.
        Ambiente.aguardar(clientes::isShown);
        assertEquals("Ana Paula Ferreira", clientes.getText().toString());
        tocar(macaneta.findViewById(R.id.macaneta_recyclerView_servico), "Carro Comum");
        // The destination screen receives that client's id, 1.
        assertEquals(1, pedido(macaneta, DestinoActivity.class).getLongExtra(DestinoActivity.EXTRA_CLIENTEID, 0));
        // The name field for a new client stays hidden.
        assertFalse(macaneta.findViewById(R.id.macaneta_edit_nome).isShown());
    }
}
