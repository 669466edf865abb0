/*
 * Shows the app's settings screen by placing a preference fragment in the activity's content area,
 * with an up arrow that behaves like back. The fragment loads the preferences from XML and then
 * wires their listeners. Sharing sends the store link, and toggling the floating icon checkbox
 * broadcasts a show or close action inside the app. The map app choice stays enabled only while
 * the "selecionar" checkbox is off. At runtime it appends entries to the support category: one
 * when XiaomiUtil reports a Xiaomi device, and one opening CalibrarGpsActivity when the device has
 * a magnetic field sensor.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.AppCompatPreferenceActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;
import br.com.wellaren.cluberlibrary.prestador.util.XiaomiUtil;

public class ConfigActivity extends AppCompatPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replacing the content view's children with the fragment means no layout file or
        // setContentView call is needed.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new ConfigPreferenceFragment())
                .commit();

        // The action bar can be absent depending on the theme, hence the null check before
        // enabling the up arrow.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow is handled as a back press, so it closes this screen the same way as the
        // system back key; returning true marks the event as consumed.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ConfigPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // This must run before any findPreference call below, since those keys exist only once
            // the XML has been inflated.
            addPreferencesFromResource(R.xml.preferences);

            findPreference(getString(R.string.pref_share_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Compartilhar o link da loja
                    AppUtil.shareText(getActivity(), getString(R.string.pref_share), getString(R.string.url_store));
                    return true;
                }
            });

            CheckBoxPreference flutuantePreference = (CheckBoxPreference) findPreference(getString(R.string.pref_icone_flutuante_key));
            flutuantePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A CheckBoxPreference passes its new state as a Boolean, so the unboxing cast
                    // holds.
                    boolean checked = (boolean) newValue;

                    String action = null;

                    // Receivers must register for these exact action strings;
                    // LocalBroadcastManager delivers only inside this app's process.
                    if (checked) action = "ACTION_FLOATING_WIDGET_SHOW";
                    else action = "ACTION_FLOATING_WIDGET_CLOSE";

                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                            .sendBroadcast(new Intent(action));

                    // Returning true accepts the change, so the new checked state is saved.
                    return true;
                }
            });

            CheckBoxPreference selecionarMapaPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_app_mapa_selecionar_key));
            selecionarMapaPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean checked = (boolean) newValue;
                    // The listener runs before the value is stored, so it passes newValue instead
                    // of reading isChecked().
                    appMapaSelecionarChecked(checked);
                    return true;
                }
            });
            // Applied once at creation so the map preference's enabled state matches the saved
            // value before the user changes anything.
            appMapaSelecionarChecked(selecionarMapaPreference.isChecked());

            // Both runtime entries are added to the category found by pref_category_suporte_key,
            // so that category must exist in the XML.
            if (XiaomiUtil.isXiaomi()) {
                Preference suporteXiaomiPreference = new Preference(getActivity());
                suporteXiaomiPreference.setTitle(R.string.pref_xiaomi);
                suporteXiaomiPreference.setIntent(new Intent(getActivity(), WebViewActivity.class).putExtra("EXTRA_ACTION", 2));
                ((PreferenceCategory) findPreference(getString(R.string.pref_category_suporte_key))).addPreference(suporteXiaomiPreference);
            }

            SensorManager sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            // getDefaultSensor returns null when the device lacks the sensor, so the calibration
            // entry appears only where a magnetic field sensor exists.
            if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
                Preference suporteXiaomiPreference = new Preference(getActivity());
                suporteXiaomiPreference.setTitle(R.string.pref_calibrar_gps);
                suporteXiaomiPreference.setIntent(new Intent(getActivity(), CalibrarGpsActivity.class));
                ((PreferenceCategory) findPreference(getString(R.string.pref_category_suporte_key))).addPreference(suporteXiaomiPreference);
            }
        }

        /**
         * Disables the pref_app_mapa_key preference while the selecionar option is checked and
         * enables it again when it is unchecked.
         */
        private void appMapaSelecionarChecked(boolean checked) {
            findPreference(getString(R.string.pref_app_mapa_key)).setEnabled(! checked);
        }
    }
}
