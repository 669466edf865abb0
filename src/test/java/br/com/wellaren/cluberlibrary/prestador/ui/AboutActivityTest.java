package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.prestador.Ambiente;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.classe.License;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void sobreAbreAsLicencas() {
        AboutActivity sobre = Robolectric.buildActivity(AboutActivity.class).setup().get();
        sobre.findViewById(R.id.about_btn_copyright).performClick();

        // The start is recorded on the about activity, so it is read from that activity's shadow.
        Intent licencas = shadowOf(sobre).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), licencas.getComponent().getClassName());
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class, licencas).setup().get();
        // Searches the window's view tree for the first RecyclerView.
        RecyclerView lista = Ambiente.encontrar(activity.getWindow().getDecorView(), RecyclerView.class);
        // One row for each licence built from the same resources.
        assertEquals(License.createList(activity.getResources()).size(), lista.getAdapter().getItemCount());
        // The texts of the rows are checked for a known library name.
        assertTrue(Ambiente.textos(lista).contains("Android Image Cropper"));
    }
}
