/*
 * Plays an animated image and reports how accurate the device's magnetic field sensor currently
 * is. The listener is registered on the default magnetic-field sensor in onResume and removed in
 * onPause, so accuracy updates arrive only while the screen is in the foreground. Each accuracy
 * level maps to a text, and only the low level adds a warning icon.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;

import br.com.wellaren.cluberlibrary.prestador.BaseActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.GifDrawableImageViewTarget;

import com.bumptech.glide.Glide;

public class CalibrarGpsActivity extends BaseActivity {

    private TextView textPrecisao;
    private ImageView imageView;

    private SensorManager mSensorManager;
    private Sensor mSensor;

    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Only magnetic-field accuracy changes update the text.
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

                switch (accuracy) {
                    case SensorManager.SENSOR_STATUS_ACCURACY_LOW: {
                        setTextPrecisao(R.string.calibrar_gps_precisao_baixa, R.drawable.ic_warning_yellow_24dp);
                        break;
                    }
                    case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM: {
                        setTextPrecisao(R.string.calibrar_gps_precisao_media);
                        break;
                    }
                    case SensorManager.SENSOR_STATUS_ACCURACY_HIGH: {
                        setTextPrecisao(R.string.calibrar_gps_precisao_alta);
                        break;
                    }
                    // Any status other than low, medium or high shows the empty-state text.
                    default: {
                        setTextPrecisao(R.string.calibrar_gps_precisao_vazio);
                        break;
                    }
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrar_gps);

        setDisplayHomeAsUpEnabled(true, true);

        textPrecisao = findViewById(R.id.calibrar_gps_text_precisao);
        imageView = findViewById(R.id.calibrar_gps_imageView);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Glide loads the drawable into imageView through this target, not directly into the view.
        GifDrawableImageViewTarget imageViewTarget = new GifDrawableImageViewTarget(imageView);

        Glide
                .with(this)
                .load(R.drawable.calibrar_gps)
                .into(imageViewTarget);

    }

    /**
     * Passes 0 as the icon, which the two-argument form treats as no icon.
     */
    private void setTextPrecisao(@StringRes int textRes) {
        setTextPrecisao(textRes, 0);
    }

    private void setTextPrecisao(@StringRes int textRes, @DrawableRes int iconRes) {
        Drawable drawable = null;
        // Resource IDs are positive, so 0 skips loading and leaves drawable null. Setting a null
        // drawable clears an earlier icon; for example, after a low reading and then a medium one,
        // the warning icon disappears.
        if (iconRes > 0) {
            drawable = ResourcesCompat.getDrawable(getResources(), iconRes, null);
        }
        textPrecisao.setText(textRes);
        // The icon, if any, goes in the right-hand (end) slot of the text view.
        textPrecisao.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered at SENSOR_DELAY_NORMAL, and paired with the unregister in onPause.
        mSensorManager.registerListener(sensorEventListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(sensorEventListener);
    }
}
