package br.com.wellaren.cluberlibrary.prestador.classe;

import android.app.Activity;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import br.com.wellaren.cluberlibrary.prestador.util.AppUtil;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.List;

/**
 * Dynamic-fare heat map, built by Gson from JSON: the regions to draw and the minutes until the
 * next check (0 or less stops checking).
 */
public class ModelHeatMap {

    private int TempoVerificacao;
    private List<RetornoHeatMap> lstRetornoHeatMap;

    public int getTempoVerificacao() {
        return TempoVerificacao;
    }

    /**
     * Null when the JSON has no regions.
     */
    public List<RetornoHeatMap> getLstRetornoHeatMap() {
        return lstRetornoHeatMap;
    }

    /**
     * One region: a circle of Raio metres around the centre, in the colour Cor ("#RRGGBB"), with
     * its fare factor as the marker label. Color.parseColor throws when Cor is null or malformed.
     */
    public static class RetornoHeatMap {
        private double Latitude;
        private double Longitude;
        private double Raio;
        private String Cor;
        private double FatorTabelaDinamica;

        public LatLng getLatLng() {
            return new LatLng(Latitude, Longitude);
        }

        /**
         * The outline has the full colour and the fill a translucent one, so the map stays
         * readable under the circle.
         */
        public CircleOptions getCircleOptions() {
            int cor = Color.parseColor(Cor);
            return new CircleOptions()
                    .center(getLatLng())
                    .radius(Raio)
                    .strokeWidth(2)
                    .strokeColor(cor)
                    .fillColor(ColorUtils.setAlphaComponent(cor, 0x40));
        }

        /**
         * A text marker at the centre showing the factor, for example "1,5x".
         */
        public MarkerOptions getMarkerOptions(Activity activity) {
            IconGenerator iconGenerator = new IconGenerator(activity);
            String texto = AppUtil.formatDecimal(FatorTabelaDinamica, 1, 2) + "x";
            return new MarkerOptions()
                    .position(getLatLng())
                    .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(texto)));
        }
    }
}
