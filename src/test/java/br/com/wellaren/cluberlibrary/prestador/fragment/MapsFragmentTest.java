/*
 * Exercises the map screen's go-online and go-offline buttons, the refusal for an unapproved
 * driver, the GPS-off prompt and the women-only filter against the test server. Setup grants fine
 * location, turns both location providers on and starts the GPS service. abrir stores the driver
 * id and approval, builds a fresh activity and commits the map fragment synchronously. Requests
 * finish asynchronously, so tests poll the server's driver record, read through prestador, with
 * Ambiente.aguardar and then check preferences and view visibility.
 */
package br.com.wellaren.cluberlibrary.prestador.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.service.VerificarFcmService;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** Going online and offline, and the women-only filter, on the map. */
@RunWith(RobolectricTestRunner.class)
public class MapsFragmentTest {

    private Servidor servidor;
    private Application app;
    /**
     * The app-wide preferences: the screen reads USUARIO_ID, APROVADO, GENERO and SERVICO_FEMININO
     * from them and writes PRESTADOR_ATIVO and FILTRO_FEMININO back.
     */
    private SharedPreferences prefs;
    /**
     * Replaced on every abrir, so the settings test reads the started intent from the activity
     * that hosts the current map.
     */
    private AppCompatActivity activity;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        app = RuntimeEnvironment.getApplication();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps(true);
        Ambiente.ligarServicoGps();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /**
     * Both GPS and network providers are switched together, so the screen sees location as on or
     * off whichever provider it checks.
     */
    private void gps(boolean ligado) {
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, ligado);
        shadowOf(gps).setProviderEnabled(LocationManager.NETWORK_PROVIDER, ligado);
    }

    /** The map as the main screen shows it, for the driver logged in with that id. */
    private View abrir(long prestadorId) {
        // APROVADO is always stored as true here, so the refusal for driver 2 has to come from the
        // server's answer.
        prefs.edit().putLong("USUARIO_ID", prestadorId).putBoolean("APROVADO", true).commit();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MapsFragment mapa = MapsFragment.newInstance(null);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mapa).commitNow();
        return mapa.getView();
    }

    /**
     * indice is a 0-based position in the server's prestadores collection; the tests pair index 0
     * with driver 1 and index 1 with driver 2. The server's lock is held while reading, so the
     * read does not overlap other code that takes the same lock.
     */
    private JsonObject prestador(int indice) {
        synchronized (servidor) {
            return servidor.colecao("prestadores").get(indice).getAsJsonObject();
        }
    }

    @Test
    public void ficaDisponivelEDepoisIndisponivel() {
        View mapa = abrir(1);
        View ativar = mapa.findViewById(R.id.maps_btn_ativar);
        View desativar = mapa.findViewById(R.id.maps_btn_desativar);
        // Before any click only the activate button is visible.
        assertEquals(View.VISIBLE, ativar.getVisibility());

        ativar.performClick();
        // Waits on the server's Ativo flag, so the preference and view checks that follow run
        // after the request has completed.
        Ambiente.aguardar(() -> prestador(0).get("Ativo").getAsBoolean());
        assertTrue(prefs.getBoolean("PRESTADOR_ATIVO", false));
        assertEquals(View.GONE, ativar.getVisibility());
        assertEquals(View.VISIBLE, desativar.getVisibility());
        // Going online also starts VerificarFcmService.
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(servico -> servico.getComponent().getClassName().equals(VerificarFcmService.class.getName())));

        desativar.performClick();
        Ambiente.aguardar(() -> !prestador(0).get("Ativo").getAsBoolean());
        // Default true makes a missing key fail, so the flag must have been written as false.
        assertFalse(prefs.getBoolean("PRESTADOR_ATIVO", true));
        assertEquals(View.VISIBLE, ativar.getVisibility());
    }

    @Test
    public void cadastroNaoAprovadoORecusaEVoltaAIndisponivel() {
        // dados.json: driver 2 is still under review
        View mapa = abrir(2);
        mapa.findViewById(R.id.maps_btn_ativar).performClick();

        Ambiente.aguardar(() -> "Seu cadastro ainda não foi aprovado.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.getBoolean("PRESTADOR_ATIVO", true));
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.maps_btn_ativar).getVisibility());
        assertEquals(View.GONE, mapa.findViewById(R.id.maps_btn_desativar).getVisibility());
        // Index 1 is driver 2; the server record stays inactive after the refusal.
        assertFalse(prestador(1).get("Ativo").getAsBoolean());
    }

    @Test
    public void comGpsDesligadoPedeParaLigarAntes() {
        gps(false);
        View mapa = abrir(1);
        mapa.findViewById(R.id.maps_btn_ativar).performClick();

        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_dialog_gps_desligado),
                ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        // No request goes out and nothing is stored while the GPS is off.
        assertFalse(prefs.getBoolean("PRESTADOR_ATIVO", false));
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's click handler, which starts the location settings screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent configuracao = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, configuracao.getAction());

        // back from the settings with the GPS on, it goes online
        gps(true);
        // The result is RESULT_CANCELED, yet the driver still goes online, so the screen re-checks
        // the providers rather than relying on the result code.
        shadowOf(activity).receiveResult(configuracao, Activity.RESULT_CANCELED, null);
        Ambiente.aguardar(() -> prestador(0).get("Ativo").getAsBoolean());
    }

    @Test
    public void filtroFemininoSoParaMotoristaMulherEVoltaSeOServidorFalhar() {
        // what the login and the system settings store; dados.json: driver 2 is a woman
        prefs.edit().putLong("GENERO", 1).putBoolean("SERVICO_FEMININO", true).commit();
        // GENERO 1 keeps the filter hidden even though SERVICO_FEMININO is on.
        assertEquals(View.GONE, abrir(1).findViewById(R.id.maps_layout_filtro_feminino).getVisibility());

        prefs.edit().putLong("GENERO", 2).commit();
        View mapa = abrir(2);
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.maps_layout_filtro_feminino).getVisibility());
        Switch filtro = mapa.findViewById(R.id.maps_switch_filtro_feminino);
        // setChecked fires the switch listener, which sends the change to the server.
        filtro.setChecked(true);
        Ambiente.aguardar(() -> prestador(1).get("FiltroFeminino").getAsBoolean());
        assertTrue(prefs.getBoolean("FILTRO_FEMININO", false));

        // A refused password makes the unchecking request fail.
        ClUber.Defaults.SERVER_PASSWORD = "errada";
        filtro.setChecked(false);
        Ambiente.aguardar(() -> app.getString(R.string.msg_maps_filtro_feminino_erro_default).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed request both the stored flag and the server record are still true.
        assertTrue(prefs.getBoolean("FILTRO_FEMININO", false));
        assertTrue(prestador(1).get("FiltroFeminino").getAsBoolean());
    }
}
