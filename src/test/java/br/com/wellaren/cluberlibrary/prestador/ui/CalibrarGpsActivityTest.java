/*
 * A single Robolectric test registers a fake magnetic field sensor with the shadow SensorManager
 * and opens the calibration screen. It then plays the sensor's part by calling the listener the
 * screen registered. The test checks the accuracy text and the right-hand drawable for low and
 * high accuracy, and that pausing removes the listener.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.prestador.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CalibrarGpsActivityTest {

    @Test
    public void mostraAPrecisaoQueABussolaInforma() {
        SensorManager sensores = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor bussola = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The sensor must be added before setup, so it already exists when the screen registers
        // for it.
        shadowOf(sensores).addSensor(bussola);
        ActivityController<CalibrarGpsActivity> controle = Robolectric.buildActivity(CalibrarGpsActivity.class).setup();
        TextView precisao = controle.get().findViewById(R.id.calibrar_gps_text_precisao);
        // Exactly one listener means the screen registered once, for this sensor.
        assertEquals(1, shadowOf(sensores).getListeners().size());

        // the sensor reports its accuracy as the driver moves the phone
        SensorEventListener tela = shadowOf(sensores).getListeners().get(0);
        tela.onAccuracyChanged(bussola, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals("Precisão da bússola: baixa", precisao.getText().toString());
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the right-hand
        // icon. It is present at low accuracy and removed again at high accuracy.
        assertNotNull(precisao.getCompoundDrawables()[2]);
        tela.onAccuracyChanged(bussola, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals("Precisão da bússola: alta", precisao.getText().toString());
        assertNull(precisao.getCompoundDrawables()[2]);

        // Pausing leaves no listeners, so the screen unregisters from the sensor on pause.
        controle.pause();
        assertTrue(shadowOf(sensores).getListeners().isEmpty());
    }
}
