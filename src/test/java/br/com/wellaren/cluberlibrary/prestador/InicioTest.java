/*
 * Robolectric tests that run the app's start through Inicio.executar and check the screens it
 * opens, in order. With empty preferences the run passes the splash and ends on the login screen,
 * saving its screenshots under the label it is given; with a stored approved user it ends on the
 * main navigation screen. A Servidor is started before each test and stopped after it.
 */
package br.com.wellaren.cluberlibrary.prestador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import br.com.wellaren.cluberlibrary.prestador.ui.LoginActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.NavigationActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.SplashActivity;
import br.com.wellaren.cluberlibrary.prestador.util.SharedPreferencesUtil;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import servidor.Servidor;

/** The README's start: from a fresh install to the login screen; with a logged-in driver, to the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InicioTest {

    private Servidor servidor;

    @Before
    public void iniciar() {
        servidor = Ambiente.iniciarServidor();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    @Test
    public void instalacaoNovaChegaAoLogin() {
        List<Activity> telas = Inicio.executar("novo");

        // The list follows the order the screens opened: the second entry must be the splash and
        // the last one the login screen.
        assertEquals(SplashActivity.class, telas.get(1).getClass());
        assertEquals(LoginActivity.class, telas.get(telas.size() - 1).getClass());
        // The screenshot file name starts with the label passed to executar, so "novo" here.
        assertTrue(new File("target/screens/novo-03-LoginActivity.png").isFile());
    }

    @Test
    public void prestadorLogadoChegaATelaPrincipal() {
        // dados.json: driver 1, approved; the preferences a login leaves
        SharedPreferencesUtil.getAppSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("USUARIO_ID", 1).putBoolean("APROVADO", true).commit();
        // The preferences are committed before the run starts, so the start reads a logged-in,
        // approved driver 1.
        List<Activity> telas = Inicio.executar("logado");

        assertEquals(NavigationActivity.class, telas.get(telas.size() - 1).getClass());
    }
}
