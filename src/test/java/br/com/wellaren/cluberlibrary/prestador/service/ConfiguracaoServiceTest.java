/*
 * Runs the two configuration services against the test server and checks what they store in the
 * app preferences. The system configuration service also broadcasts its result locally, with an
 * EXTRA_OK flag, and the tests wait on that broadcast. The maps configuration service sends no
 * broadcast here, so its test waits on a stored value instead. One test sets a wrong server
 * password to take the failure path.
 */
package br.com.wellaren.cluberlibrary.prestador.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracaoServiceTest {

    private Servidor servidor;
    /**
     * Collects every ACTION_CONFIG_SISTEMA broadcast, so the tests can count them as well as read
     * them.
     */
    private final List<Intent> resultados = new ArrayList<>();

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resultados.add(intent);
            }
        }, new IntentFilter("ACTION_CONFIG_SISTEMA"));
    }

    @After
    public void parar() {
        servidor.parar();
    }

    @Test
    public void buscaGuardaEAvisaAConfiguracao() {
        Robolectric.buildIntentService(ConfigSistemaService.class, new Intent()).create().get()
                .onHandleIntent(new Intent());
        Ambiente.aguardar(() -> !resultados.isEmpty());

        // false as the default, so a missing flag fails the check.
        assertTrue(resultados.get(0).getBooleanExtra(ConfigSistemaService.EXTRA_OK, false));
        SharedPreferences prefs = SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication());
        // dados.json: TS_GPS 7, ServicoFeminino true
        assertEquals(7, prefs.getInt("TS_GPS", -1));
        assertTrue(prefs.getBoolean("SERVICO_FEMININO", false));
    }

    @Test
    public void recusadoDezVezesAvisaAFalhaUmaVez() {
        // A password the server rejects, so every request of this run is refused.
        ClUber.Defaults.SERVER_PASSWORD = "errada";
        Robolectric.buildIntentService(ConfigSistemaService.class, new Intent()).create().get()
                .onHandleIntent(new Intent());
        Ambiente.aguardar(() -> !resultados.isEmpty());

        // However many requests were refused, exactly one failure broadcast is expected.
        assertEquals(1, resultados.size());
        // true as the default, so only an explicit false passes.
        assertFalse(resultados.get(0).getBooleanExtra(ConfigSistemaService.EXTRA_OK, true));
    }

    @Test
    public void buscaEGuardaAConfiguracaoDosMapas() {
        Robolectric.buildIntentService(ConfigMapsApiService.class, new Intent()).create().get()
                .onHandleIntent(new Intent());
        SharedPreferences prefs = SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication());
        // dados.json: ModoDirectionsRota 1, GeocodeMapaNativoAndroid true
        Ambiente.aguardar(() -> prefs.getInt("MODO_DIRECTIONS_ROTA", -1) == 1);
        assertTrue(prefs.getBoolean("GEOCODE_MAPA_NATIVO", false));
    }
}
