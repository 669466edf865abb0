/*
 * Drives ConfigActivity's preference list the way a user does, by clicking list rows found by
 * their title, and then checks shared preferences, started services and activities, and dialogs.
 * iniciar binds the application and the same preferences store the app reads before each test.
 * configuracoes builds a new screen each time it is called, so a test that changes device state,
 * such as installed apps or sensors, must do so first. tocar is the only click path; it drains the
 * main looper so that click handlers and preference listeners have run before the next assertion.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.service.FloatingWidgetService;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    /**
     * Set in iniciar before every test; prefs comes from SharedPreferencesUtil, so values written
     * here are the ones the screens read and write.
     */
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void iniciar() {
        app = RuntimeEnvironment.getApplication();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(app);
    }

    /**
     * Builds and fully sets up a new ConfigActivity and returns the PreferenceFragment in its
     * content frame; each call is a separate activity, reading device state as it is at that
     * moment.
     */
    private PreferenceFragment configuracoes() {
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the preference with that title, as the user does. */
    private Preference tocar(PreferenceFragment tela, String titulo) {
        // Walks the fragment's ListView adapter rather than calling findPreference, so only rows
        // actually on screen can be tapped; a missing title ends in the AssertionError below.
        ListView lista = tela.getView().findViewById(android.R.id.list);
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            Preference p = (Preference) lista.getAdapter().getItem(i);
            // String.valueOf turns a null title into the text "null", so untitled rows simply
            // don't match instead of throwing.
            if (titulo.equals(String.valueOf(p.getTitle()))) {
                // A click with a null view still dispatches to the preference at adapter position
                // i.
                lista.performItemClick(null, i, 0);
                // Idling runs the work posted by the click, such as listeners, service starts and
                // dialogs, before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return p;
            }
        }
        throw new AssertionError("sem a opção " + titulo);
    }

    @Test
    public void iconeFlutuanteValeParaOServicoDeGps() {
        // driver 1 online; the system has created the GPS service
        prefs.edit().putLong("USUARIO_ID", 1).putBoolean("PRESTADOR_ATIVO", true).commit();
        // The GPS service exists before the screen is built, matching the state described above.
        Robolectric.buildService(GpsServiceBind.class).create();
        PreferenceFragment tela = configuracoes();

        // First tap turns the option off. Using true as the fallback makes the check fail if the
        // key was never written, and no service may be started.
        tocar(tela, "Ícone flutuante");
        assertFalse(prefs.getBoolean("ICONE_FLUTUANTE", true));
        assertNull(shadowOf(app).getNextStartedService());

        // Second tap turns it back on. FloatingWidgetService must then be the next started
        // service, which also proves the first tap queued none.
        tocar(tela, "Ícone flutuante");
        assertTrue(prefs.getBoolean("ICONE_FLUTUANTE", false));
        assertEquals(FloatingWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aplicativoDeMapaEscolhidoValeNaNavegacao() {
        // Waze installed, answering its links
        ComponentName waze = new ComponentName("com.waze", "com.waze.FreeMapAppActivity");
        // VIEW filter for waze: and geo: links, so the package manager reports the Waze activity
        // as able to handle navigation links.
        IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme("waze");
        filtro.addDataScheme("geo");
        // Activity and filter are registered before configuracoes, so the screen finds Waze when
        // it builds its map-app options.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(waze);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(waze, filtro);
        PreferenceFragment tela = configuracoes();
        Preference aplicativo = tela.findPreference("APP_MAPA");
        // The fixed app choice starts disabled while asking at each navigation is on; the tap
        // below turns asking off and enables it.
        assertFalse(aplicativo.isEnabled());

        tocar(tela, "Escolher o aplicativo a cada navegação");
        assertTrue(aplicativo.isEnabled());
        // Opens the list dialog of navigation apps; item position 2, the third entry, must store
        // "3" under APP_MAPA.
        tocar(tela, "Aplicativo de navegação");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("APP_MAPA_SELECIONAR", true));
        assertEquals("3", prefs.getString("APP_MAPA", null));

        // as a delivery screen opens the route to its stop
        AppUtil.openMapsNavigation(tela.getActivity(), "-23.5577", "-46.6612");
        // With the stored choice, the intent must target the com.waze package and carry latitude
        // then longitude in the given order, plus navigate=yes.
        Intent navegacao = shadowOf(tela.getActivity()).getNextStartedActivity();
        assertEquals("com.waze", navegacao.getPackage());
        assertEquals("waze://?ll=-23.5577,-46.6612&navigate=yes", navegacao.getDataString());
    }

    @Test
    public void suporteLevaAsTelasDeAjuda() {
        // without a magnetometer there is no compass to calibrate
        assertEquals(4, ((PreferenceCategory) configuracoes().findPreference("pref_category_suporte")).getPreferenceCount());

        // The first screen above, built without a magnetometer, had 4 support entries. A new
        // screen is built after adding one, so the calibration row must now exist too, since tocar
        // fails on any missing title.
        SensorManager sensores = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensores).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        PreferenceFragment tela = configuracoes();
        // Pairs of a row title and the activity class its tap must start; getNextStartedActivity
        // consumes each intent, so each check sees only its own tap.
        String[][] opcoes = {{"Calibrar a bússola", CalibrarGpsActivity.class.getName()}, {"Fale conosco", FaleConoscoActivity.class.getName()},
                {"Testar notificações", FcmTesteActivity.class.getName()}, {"Sobre", AboutActivity.class.getName()}};
        for (String[] opcao : opcoes) {
            tocar(tela, opcao[0]);
            assertEquals(opcao[1], shadowOf(tela.getActivity()).getNextStartedActivity().getComponent().getClassName());
        }

        tocar(tela, "Compartilhar o aplicativo");
        Intent escolha = shadowOf(tela.getActivity()).getNextStartedActivity();
        // Sharing goes through a chooser: the send intent is wrapped in EXTRA_INTENT, and its
        // EXTRA_TEXT must be the url_store string resource.
        assertEquals(tela.getString(R.string.url_store),
                escolha.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }
}
