/*
 * Static helpers shared across the app: locale-aware number and date conversion, intents for
 * screens, services, settings, dialer, sharing and map apps, dialog and picker builders, map
 * geometry, and short text for distance, duration and device data. The number and date overloads
 * each build a fresh DecimalFormat or SimpleDateFormat and hand it to a private worker that
 * catches every exception and returns null, so callers check for null rather than catching.
 * Because formatters are created per call, no format object is shared between threads. The date
 * pickers read their EditText through parseDate/parseDateTime and write back through
 * formatDate/formatDateTime, so the text round-trips through the same locale patterns. Map opening
 * builds four candidate intents, picks one from saved preferences, and falls back to a web URL and
 * finally a toast.
 */
package br.com.wellaren.cluberlibrary.prestador.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import br.com.wellaren.cluberlibrary.prestador.ClUber;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.fragment.MyDatePickerDialog;
import br.com.wellaren.cluberlibrary.prestador.interfaces.TextFinishCallback;
import br.com.wellaren.cluberlibrary.prestador.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.prestador.ui.NavigationActivity;
import br.com.wellaren.cluberlibrary.prestador.ui.WebViewActivity;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;

public class AppUtil {
    /**
     * Tag passed with every LogUtil warning and error written by this class.
     */
    private static final String TAG = "AppUtil";

    // Formata um número em formato de duas casas decimais do local atual.
    public static String formatDecimal(double valor) {
        // getNumberInstance follows the default locale, so separators differ by device: 1234.5
        // prints as 1,234.50 in an English locale and 1.234,50 in a Brazilian one.
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getNumberInstance();

        // Setting both min and max to 2 pads and rounds: 3 becomes 3.00 and 3.456 becomes 3.46,
        // using DecimalFormat's default half-even rounding.
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumFractionDigits(2);

        return formatDecimal(valor, decimalFormat);
    }

    // Formata um número em formato de N casas decimais do local atual.
    public static String formatDecimal(double valor, int decimalPlaces) {
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getNumberInstance();

        // Same as the two-place form with a caller-chosen count; 0 drops the fraction entirely, so
        // 2.5 becomes 2 under half-even rounding.
        decimalFormat.setMaximumFractionDigits(decimalPlaces);
        decimalFormat.setMinimumFractionDigits(decimalPlaces);

        return formatDecimal(valor, decimalFormat);
    }

    // Este trecho marca a conversão de String para Double.
    public static Double parseDecimal(String valor) {
        // Parses with the default locale's separators, so in a comma-decimal locale "1.234,5"
        // yields 1234.5; any failure gives null.
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getNumberInstance();

        return parseDecimal(valor, decimalFormat);
    }

    // Formata um número em formato de N casas decimais do local atual.
    public static String formatDecimal(double valor, int minimumFractionDigits, int maximumFractionDigits) {
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getNumberInstance();

        // Maximum is set before minimum; when the minimum exceeds the maximum, DecimalFormat
        // raises the maximum to match, so (3, 1) formats with three places.
        decimalFormat.setMaximumFractionDigits(maximumFractionDigits);
        decimalFormat.setMinimumFractionDigits(minimumFractionDigits);

        return formatDecimal(valor, decimalFormat);
    }

    /**
     * Shared tail of the formatDecimal overloads; all configuration is done by the caller.
     */
    private static String formatDecimal(double valor, DecimalFormat decimalFormat) {
        return decimalFormat.format(valor);
    }

    /**
     * Turns every failure into null instead of throwing: a ParseException when no number starts
     * the text, a NullPointerException for null input, anything else through the catch-all.
     * DecimalFormat.parse stops at the first character it cannot use, so "12abc" still gives 12.0.
     */
    private static Double parseDecimal(String valor, DecimalFormat decimalFormat) {
        Double result;
        try {
            result = decimalFormat.parse(valor).doubleValue();
        } catch(ParseException ex) {
            result = null;
            LogUtil.w(TAG, "ParseException: " + ex.getMessage());
        } catch(NullPointerException npe) {
            result = null;
            LogUtil.w(TAG, "NullPointerException: " + npe.getMessage());
        } catch(Exception ex) { // Qualquer erro na conversão retorna nulo.
            result = null;
            ex.printStackTrace();
        }
        return result;
    }

    // Converte o formato JSON (/Date(124987500000)/) em DateTime.
    public static Date convertJsonToDateTime(String valor) {
        Date result;
        try {
            // Every non-digit is stripped so only the millisecond count since the epoch remains.
            // Text with no digits leaves an empty string, which Long.parseLong rejects with
            // NumberFormatException, giving null.
            String teste = valor.replaceAll("[^0-9]", "");
            long mseconds = Long.parseLong(teste);
            result = new Date(mseconds);
        } catch(NumberFormatException ne) {
            result = null;
            LogUtil.w(TAG, "NumberFormatException: " + ne.getMessage());
        } catch(NullPointerException npe) {
            result = null;
            LogUtil.w(TAG, "NullPointerException: " + npe.getMessage());
        } catch(Exception ex) { // Qualquer erro na conversão retorna nulo.
            result = null;
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Wraps a Date in a GregorianCalendar of the default time zone; a null date throws inside
     * setTime and comes back as null, which the pickers below treat as the cue to start from the
     * current time.
     */
    public static Calendar convertDateTimeToCalendar(Date dateTime) {
        Calendar calendar;
        try {
            calendar = new GregorianCalendar();
            calendar.setTime(dateTime);
        } catch(NullPointerException npe) {
            calendar = null;
            LogUtil.w(TAG, "NullPointerException: " + npe.getMessage());
        } catch(Exception ex) { // Qualquer erro na conversão retorna nulo.
            calendar = null;
            ex.printStackTrace();
        }
        return calendar;
    }

    public static String formatDateWeb(Date data) {
        // Fixed year-month-day pattern; unlike formatDate it does not depend on the device's date
        // style.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        return formatDate(data, dateFormat);
    }

    public static Date parseDateWeb(String data) {
        // SimpleDateFormat is lenient by default, so an out-of-range day rolls over into the next
        // month instead of failing.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        return parseDate(data, dateFormat);
    }

    public static String formatDateTimeWeb(Date data) {
        // HH is the 24-hour clock, so afternoon times keep hour values 13 to 23 and no AM/PM
        // marker is needed.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return formatDate(data, dateFormat);
    }

    public static Date parseDateTimeWeb(String data) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return parseDate(data, dateFormat);
    }

    public static String formatDate(Date data) {
        // Pattern is the locale's SHORT date style with a four-digit year, the same one parseDate
        // uses, so text written by the pickers can be read back.
        DateFormat dateFormat = new SimpleDateFormat(getPatternDateShort4YearDigit());

        return formatDate(data, dateFormat);
    }

    public static Date parseDate(String data) {
        // Must use the same pattern as formatDate; otherwise a picker reopening on its own text
        // would fail to parse it and start from today.
        DateFormat dataFormat = new SimpleDateFormat(getPatternDateShort4YearDigit());

        return parseDate(data, dataFormat);
    }

    public static String formatDateTime(Date dataHora) {
        // Locale SHORT date-and-time style with a four-digit year; parseDateTime without a pattern
        // reads this same form.
        DateFormat dateFormat = new SimpleDateFormat(getPatternDateTimeShort4YearDigit());

        return formatDate(dataHora, dateFormat);
    }

    public static String formatDateTime(Date dataHora, String pattern) {
        // An invalid pattern makes the SimpleDateFormat constructor throw IllegalArgumentException
        // here, outside the null-returning worker.
        DateFormat dateFormat = new SimpleDateFormat(pattern);

        return formatDate(dataHora, dateFormat);
    }

    private static String getPatternDateShort4YearDigit() {
        // Troca o ano de dois dígitos do padrão local por quatro dígitos.
        SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
        // The word boundaries match only a standalone yy token: d/M/yy becomes d/M/yyyy, while an
        // existing yyyy is left alone because no boundary falls between its letters.
        String pattern = format.toPattern().replaceAll("\\byy\\b", "yyyy");

        return pattern;
    }

    private static String getPatternDateTimeShort4YearDigit() {
        // Troca o ano de dois dígitos do padrão local por quatro dígitos.
        SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
        // Same rewrite on the combined SHORT date-time pattern; the time part contains no y
        // letters, so only the year changes.
        String pattern = format.toPattern().replaceAll("\\byy\\b", "yyyy");

        return pattern;
    }

    public static Date parseDateTime(String dataHora) {
        // Expects the form formatDateTime writes; a value holding only a date has no time part to
        // match and gives null.
        DateFormat dataFormat = new SimpleDateFormat(getPatternDateTimeShort4YearDigit());

        return parseDate(dataHora, dataFormat);
    }

    public static Date parseDateTime(String dataHora, String pattern) {
        // As with formatDateTime(Date, String), a bad pattern throws from the constructor rather
        // than yielding null.
        DateFormat dataFormat = new SimpleDateFormat(pattern);

        return parseDate(dataHora, dataFormat);
    }

    private static String formatDate(Date data, DateFormat dateFormat) {
        // Returns null for a null date: getTime throws before format runs and the
        // NullPointerException branch only logs.
        String result = null;
        long timeMilliseconds = 0;
        try {
            timeMilliseconds = data.getTime();
            // Formatting the long works because DateFormat.format(Object) accepts any Number as a
            // millisecond time value.
            result = dateFormat.format(timeMilliseconds);
        } catch(NullPointerException npe) {
            LogUtil.w(TAG, "NullPointerException: " + npe.getMessage());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private static Date parseDate(String data, DateFormat dateFormat) {
        Date result;

        try {
            // parse(String) accepts a matching prefix and ignores trailing text, so extra
            // characters at the end do not cause null.
            result = dateFormat.parse(data);
        } catch(ParseException ex) {
            result = null;
            LogUtil.w(TAG, "ParseException: " + ex.getMessage());
        } catch(NullPointerException npe) {
            result = null;
            LogUtil.w(TAG, "NullPointerException: " + npe.getMessage());
        } catch(Exception ex) {
            result = null;
            ex.printStackTrace();
        }

        return result;
    }

    // Este trecho marca a conversão de String para número.
    public static boolean isNumberValid(String valor) {
        // Valid means Double.parseDouble accepts the text after replaceDecimalPoints: "1,5"
        // becomes "1.5" and passes. Null input throws NullPointerException inside
        // removeGroupPointsLocal and falls to the generic branch, returning false.
        try {
            Double.parseDouble(replaceDecimalPoints(valor));
            return true;
        } catch(NumberFormatException ne) {
            return false;
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static String replaceDecimalPoints(String valor) {
        // Order matters: dots are removed before commas become dots, so "1.234,56" turns into
        // "1234.56"; the other order would delete the decimal separator too.
        valor = removeGroupPointsLocal(valor); // Remove separadores de milhar.
        valor = valor.replace(',', '.');

        return valor;
    }

    public static String replaceDecimalPointsToLocal(String valor) {
        // Only swaps dots for commas and adds no grouping, so "1234.56" becomes "1234,56".
        valor = valor.replace('.', ',');

        return valor;
    }

    public static String removeGroupPointsLocal(String valor) {
        // Every dot goes, including one meant as a decimal point, so input is expected in
        // comma-decimal form.
        valor = valor.replace(".", ""); // Remove separadores de milhar.

        return valor;
    }

    // Abre a tela principal do aplicativo.
    public static void openApplication(Context context) {
        // The PendingIntent wraps this Intent with request code 0 and FLAG_UPDATE_CURRENT, so an
        // existing matching PendingIntent keeps its identity but has its extras replaced; send()
        // then launches the activity.
        Intent intent = new Intent(context, NavigationActivity.class);
        PendingIntent pendingIntent =
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        try {
            // CanceledException means the PendingIntent can no longer send; it is only logged and
            // nothing opens.
            pendingIntent.send();
        } catch(PendingIntent.CanceledException e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        // Matches by fully qualified class name against each service the ActivityManager reports;
        // on newer Android releases getRunningServices lists only the calling app's own services.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    public static void startServiceIfNotRunning(Context context, Class<?> serviceClass) {
        // startService is skipped when the class already appears as running, so the running
        // service does not receive another start command.
        if(!isMyServiceRunning(context, serviceClass)) {
            context.startService(new Intent(context, serviceClass));
        }
    }

    public static void startGpsService(Context context){
        // Same check-then-start as startServiceIfNotRunning, fixed to GpsServiceBind.
        if (!isMyServiceRunning(context, GpsServiceBind.class)) {
            context.startService(new Intent(context, GpsServiceBind.class));
        }
    }

    public static boolean isGpsOn(Context context, boolean allUsed) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // allUsed true requires both the GPS and network providers to be enabled; false accepts
        // either one. The manager is looked up once and reused for both checks.
        return allUsed ?
            ((isGpsOn(context, manager, LocationManager.GPS_PROVIDER))
                && (isGpsOn(context, manager, LocationManager.NETWORK_PROVIDER)))
            :
            ((isGpsOn(context, manager, LocationManager.GPS_PROVIDER))
                || (isGpsOn(context, manager, LocationManager.NETWORK_PROVIDER))
            );
    }

    public static boolean isGpsOn(Context context, LocationManager manager, String provider) {
        // A null manager is fetched from the context, so callers may pass null.
        if(manager == null) {
            manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        return manager.isProviderEnabled(provider);
    }

    // Abre um link via navegador.
    public static void openWebPage(Context context, String url) {
        // Any failure, such as no activity for the URI (ActivityNotFoundException) or a null url
        // in Uri.parse, is printed and swallowed, so nothing opens and the caller is not told.
        try {
            Uri webpage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            context.startActivity(intent);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    // Abre um link via web view.
    public static void openWebView(Activity activity, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        // The two openWebView overloads differ only in the extra key they set: EXTRA_URL with a
        // string here, EXTRA_ACTION with an int below.
        intent.putExtra("EXTRA_URL", url);
        activity.startActivity(intent);
    }

    // Abre uma ação via web view.
    public static void openWebView(Activity activity, int action) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("EXTRA_ACTION", action);
        activity.startActivity(intent);
    }

    // Desenha um drawable (vetorial) em um bitmap para usar como ícone no mapa.
    public static BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorDrawableResourceId) {
        // setBounds must come before draw: a drawable paints only inside its bounds, so without it
        // nothing would land on the canvas. The bitmap takes the intrinsic size in pixels, and
        // ARGB_8888 keeps the transparent area around the icon.
        Drawable background = ContextCompat.getDrawable(context, vectorDrawableResourceId);
        background.setBounds(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(background.getIntrinsicWidth(), background.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        background.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    // Decodifica uma polyline codificada em uma lista de coordenadas.
    public static List<LatLng> decodePoly(String encoded) {
        // Each value is a run of characters; subtracting 63 gives a 6-bit chunk whose low 5 bits
        // are data, least significant first, and whose 0x20 bit says another chunk follows. Values
        // are deltas from the previous point, summed into lat and lng and divided by 1e5.
        List<LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while(index < len) {
            int b, shift = 0, result = 0;
            do {
                // Example: 'A' is 65, so b is 2 with no 0x20 bit and the loop ends with result 2.
                // '?' is 63 and gives 0, so "??" decodes to one point at (0, 0).
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while(b >= 0x20);
            // The low bit carries the sign: result 2 is even and gives +1 (0.00001 degrees),
            // result 3 is odd and gives ~(3 >> 1) = ~1 = -2.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;
            shift = 0;
            result = 0;
            do {
                // Longitude must follow latitude for each point; a string ending after a latitude
                // makes charAt run past the end and throw StringIndexOutOfBoundsException.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while(b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;
            // lat and lng stay integers in units of 1e-5 degrees, so summing many deltas adds no
            // floating-point drift; conversion happens per point.
            double realLat = (double) lat / 1e5;
            double realLng = (double) lng / 1e5;
            LatLng p = new LatLng(realLat, realLng);
            poly.add(p);
        }
        return poly;
    }

    // Converte uma lista de pontos "lat,lng" em coordenadas.
    public static List<LatLng> decodePolyHere(JSONArray jsonArray) throws Exception {
        // Each entry must be a "lat,lng" string; a missing second part or non-numeric text throws
        // and aborts the whole list through the declared throws, and parts after a second comma
        // are ignored.
        List<LatLng> poly = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); i++) {
            String[] points = jsonArray.getString(i).split(",");
            LatLng p = new LatLng(Double.parseDouble(points[0]), Double.parseDouble(points[1]));
            poly.add(p);
        }
        return poly;
    }

    // Foca no próximo campo quando o digitado atingir um número de caracteres.
    public static TextWatcher nextField(final EditText nextEditText, final int length) {
        // Without a target EditText or callback the watcher only moves focus.
        return AppUtil.nextField(nextEditText, length, null, null);
    }

    // Foca no próximo campo quando o digitado atingir um número de caracteres.
    public static TextWatcher nextField(final EditText nextEditText, final int lenght, final EditText editText, final TextFinishCallback callback) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires only when the length equals lenght exactly, so typing past it does not
                // fire again and deleting back to it fires once more. Each action is skipped when
                // its target is null; the callback receives the editText argument, which the
                // two-argument overload passes as null.
                if ((s != null) && (s.toString().length() == lenght)) {
                    if (nextEditText != null) nextEditText.requestFocus();
                    if (callback != null) callback.onFinish(editText);
                }
            }
        };
    }

    public static Uri getUriForFile(Context context, File file) {
        Uri fileUri;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName()
                    + ".br.com.wellaren.cluberlibrary.prestador.provider",
                file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

    public static void showAlertDialog(Context context, int idString) {
        // No buttons are added; the dialog stays cancelable, so it closes by back press or by
        // touching outside.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(idString);
        builder.show();
    }

    public static void showAlertDialog(Context context, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(text);
        builder.show();
    }

    /**
     * OK with a null listener simply dismisses the dialog.
     */
    public static void showAlertDialogOK(Context context, int idString) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(idString)
            .setPositiveButton("OK", null);
        builder.show();
    }

    public static void showAlertDialogOK(Context context, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(text)
            .setPositiveButton("OK", null);
        builder.show();
    }

    /**
     * setCancelable(false) leaves OK as the only way to close the dialog, so positiveListener runs
     * whenever the user leaves it.
     */
    public static void showAlertDialogOK(Context context, int idString, DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(idString)
            .setCancelable(false)
            .setPositiveButton("OK", positiveListener);
        builder.show();
    }

    public static void showAlertDialogOK(Context context, String text, DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(text)
            .setCancelable(false)
            .setPositiveButton("OK", positiveListener);
        builder.show();
    }

    public static void dialPhoneNumber(Context context, String phoneNumber) {
        // ACTION_DIAL only fills in the number; nothing is called without the user.
        // resolveActivity guards devices with no dialer, where startActivity would throw
        // ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        if(intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Example: 16 dp at density 2.625 gives 42.0, rounded to 42 px.
        float density = context.getResources().getDisplayMetrics(). density;
        return Math.round(dp * density);
    }

    // Mostra o calendário para escolha de uma data.
    public static void showDatePicker(final Context context, final EditText editText) {
        showDatePicker(context, editText, false);
    }

    // Mostra o calendário para escolha de uma data, e opcionalmente, escolha de uma hora.
    private static void showDatePicker(final Context context, final EditText editText, final boolean flagTime) {
        // The mode picks the pattern: parseDate for date-only text, parseDateTime for date-time
        // text. Empty or unparsable text gives null, convertDateTimeToCalendar then returns null,
        // and the dialog opens on the current date.
        String sData = editText.getText().toString();
        Date data = flagTime ? AppUtil.parseDateTime(sData) : AppUtil.parseDate(sData);
        Calendar calendar = AppUtil.convertDateTimeToCalendar(data);
        if(calendar == null) calendar = GregorianCalendar.getInstance();
        // A final copy is needed for the anonymous listener; reusing the parsed Calendar keeps the
        // old time of day when only the date changes.
        final Calendar calendarAux = calendar;

        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                calendarAux.set(Calendar.YEAR, year);
                calendarAux.set(Calendar.MONTH, monthOfYear);
                calendarAux.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                if(flagTime) {
                    // The text is written before showTimePicker runs because that method re-parses
                    // the field to seed its hour and minute, so the chosen date survives into the
                    // final value.
                    editText.setText(formatDateTime(calendarAux.getTime()));
                    showTimePicker(context, editText);
                }
                else {
                    editText.setText(formatDate(calendarAux.getTime()));
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    // Mostra o calendário para escolha de uma hora.
    public static void showTimePicker(Context context, final EditText editText) {
        // Always parsed as date-time, so a field holding only a date yields null and the dialog
        // starts from the current time, and the written result then carries today's date.
        Date data = AppUtil.parseDateTime(editText.getText().toString());
        Calendar calendar = AppUtil.convertDateTimeToCalendar(data);
        if(calendar == null) calendar = GregorianCalendar.getInstance();
        final Calendar calendarAux = calendar;

        // The constructor's last argument, true, shows a 24-hour clock regardless of the device
        // setting.
        TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                calendarAux.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendarAux.set(Calendar.MINUTE, minute);
                calendarAux.set(Calendar.SECOND, 0);
                editText.setText(formatDateTime(calendarAux.getTime()));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        dialog.show();
    }

    // Mostra o calendário para escolha de uma data e hora.
    public static void showDateTimePicker(final Context context, final EditText editText) {
        showDatePicker(context, editText, true);
    }

    // Mostra o calendário para escolha de uma data.
    public static void showDatePickerSpinner(final Context context, final EditText editText) {
        String sData = editText.getText().toString();
        Date data = AppUtil.parseDate(sData);
        Calendar calendar = AppUtil.convertDateTimeToCalendar(data);
        if(calendar == null) calendar = GregorianCalendar.getInstance();
        final Calendar calendarAux = calendar;

        int theme;
        // Lollipop and later use the app's own dialog style; older releases use the platform Holo
        // light dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            theme = R.style.CustomDatePickerDialogTheme;
        } else {
            theme = android.R.style.Theme_Holo_Light_Dialog;
        }
        DatePickerDialog dialog;
        // No SDK 24 usa o MyDatePickerDialog.
        if (Build.VERSION.SDK_INT == 24) {
            // The SDK 24 branch passes an extra null argument to MyDatePickerDialog; apart from
            // the dialog class, both branches set the same Calendar fields and write the same
            // text.
            dialog = new MyDatePickerDialog(context,
                theme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        calendarAux.set(Calendar.YEAR, year);
                        calendarAux.set(Calendar.MONTH, month);
                        calendarAux.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        editText.setText(formatDate(calendarAux.getTime()));
                    }
                },
                null,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            dialog = new DatePickerDialog(context,
                theme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        calendarAux.set(Calendar.YEAR, year);
                        calendarAux.set(Calendar.MONTH, month);
                        calendarAux.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        editText.setText(formatDate(calendarAux.getTime()));
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        }
        dialog.show();
    }

    public static float getBearing (LatLng from, LatLng to){
        // Location.bearingTo returns the initial great-circle bearing in degrees east of true
        // north, in the range -180 to 180.
        Location origem = new Location("gps");
        origem.setLatitude(from.latitude);
        origem.setLongitude(from.longitude);
        Location fim = new Location("gps");
        fim.setLatitude(to.latitude);
        fim.setLongitude(to.longitude);
        return origem.bearingTo(fim);
    }

    public static float bearingBetweenLocations(LatLng latLng1, LatLng latLng2) {
        // Flat-plane bearing from latLng1 to latLng2 in 0 to 360 degrees, treating a degree of
        // latitude and of longitude as equal; the quadrant chooses the offset added to the atan
        // angle.
        double latDiff = Math.abs(latLng1.latitude - latLng2.latitude);
        double lngDiff = Math.abs(latLng1.longitude - latLng2.longitude);

        float bearing = -1;
        if (latLng1.latitude < latLng2.latitude && latLng1.longitude < latLng2.longitude) { //quadrant 1
            // Example: (0,0) to (1,1) is quadrant 1 and gives atan(1) = 45; (1,0) to (0,1) is
            // quadrant 2 and gives 90 - 45 + 90 = 135.
            bearing = (float) (Math.toDegrees(Math.atan(lngDiff / latDiff)));
        } else if (latLng1.latitude >= latLng2.latitude && latLng1.longitude < latLng2.longitude) { //quadrant 2
            bearing = (float) ((90 - Math.toDegrees(Math.atan(lngDiff / latDiff))) + 90);
        } else if (latLng1.latitude >= latLng2.latitude && latLng1.longitude >= latLng2.longitude) { //quadrant 3
            bearing = (float) (Math.toDegrees(Math.atan(lngDiff / latDiff)) + 180);
        } else if (latLng1.latitude < latLng2.latitude && latLng1.longitude >= latLng2.longitude) { //quadrant 4
            bearing = (float) ((90 - Math.toDegrees(Math.atan(lngDiff / latDiff))) + 270);
        }

        // Identical points fall into quadrant 3 with 0/0, which is NaN, so -1 is returned. Equal
        // latitudes with different longitudes give atan of infinity, 90 degrees, and stay valid:
        // (0,0) to (0,1) gives 90.
        if (!Float.isNaN(bearing)) {
            return bearing;
        } else {
            return -1;
        }

    }

    public static String getDistanceText(Resources resources, int distance) {
        // distance is in metres: from 100 up the value goes to distance_km divided by 1000, so 250
        // passes 0.25; below that 99 goes to distance_meters as an integer. String.format uses the
        // default locale, so the decimal separator follows the device.
        return distance >= 100 ?
            String.format(resources.getString(R.string.distance_km), ((float) distance) / 1000) :
            String.format(resources.getString(R.string.distance_meters), distance);
    }

    public static String getDurationText(Resources resources, int duration) {
        // duration is in seconds. Example: 3725 gives hor 1 and min 2, so the hours plural is
        // followed by a space and the minutes plural. Under 60 seconds min is forced to 1 so the
        // text is never empty; exactly 3600 gives min 0 and only the hours part.
        int seg = duration % 60;
        int min = (duration / 60) % 60;
        int hor = duration / 3600;
        String result = "";
        if (duration < 60) {
            min = 1;
        } else if (hor > 0) {
            result = resources.getQuantityString(R.plurals.duration_hours, hor, hor);
        }
        if (min > 0) {
            result = result + (result.isEmpty() ? "" : " ") + resources.getQuantityString(R.plurals.duration_minutes, min, min);
        }
        return result;
    }

    public static String getAppVersion() {
        // A "-debug" inside the version name is shortened to "d".
        return "b" + ClUber.AppBuild.VERSION_CODE + "-v" + ClUber.AppBuild.VERSION_NAME.replace("-debug", "d");
    }

    public static String getAndroidVersion() {
        return "API " + Build.VERSION.SDK_INT + " - " + Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The comparison ignores case; a model that already starts with the manufacturer name is
        // shown alone, so the name does not appear twice.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String text) {
        // Only the first character changes; the rest keeps its case.
        if (text == null || text.length() == 0) {
            return "";
        }
        char first = text.charAt(0);
        if (Character.isUpperCase(first)) {
            return text;
        } else {
            return Character.toUpperCase(first) + text.substring(1);
        }
    }

    // Compara ignorando maiúsculas e acentos.
    public static boolean equalsIgnoreCaseAndSpecial(String sourceString, String destinationString) {
        // NFD splits accented letters into a base letter plus a combining mark, and removing every
        // non-ASCII character then drops the marks, so "Ação" and "acao" compare equal. A null
        // argument makes normalize throw NullPointerException.
        return Normalizer.normalize(sourceString, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").equalsIgnoreCase(
            Normalizer.normalize(destinationString, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
    }

    public static void shareText(Context context, String title, String msg) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        // createChooser shows the app picker with the given title even when a default app for
        // plain text is set.
        context.startActivity(Intent.createChooser(shareIntent, title));
    }

    public static void openMaps(Context context, String latitude, String longitude) {
        // For plain viewing the default and the mapIntent candidates share the same geo: URI;
        // openMapsNavigation uses a navigation form for the second.
        String dadosGoogle = "geo:" + latitude + "," + longitude;
        String dadosGoogleNav = "geo:" + latitude + "," + longitude;
        String dadosWaze = "waze://?ll=" + latitude + "," + longitude;
        String dadosWeb = "https://www.google.com/maps/@?api=1&map_action=map&center=" + latitude + "," + longitude;

        openMapsIntent(context, dadosGoogle, dadosGoogleNav, dadosWaze, dadosWeb);
    }

    public static void openMapsNavigation(Context context, String latitude, String longitude) {
        // Coordinates go into the URIs exactly as given, so the strings must already use dot
        // decimals.
        String dadosGoogle = "geo:" + latitude + "," + longitude + "?q=" + latitude + ',' + longitude;
        String dadosGoogleNav = "google.navigation:q=" + latitude + "," + longitude + "&mode=d";
        String dadosWaze = "waze://?ll=" + latitude + "," + longitude + "&navigate=yes";
        String dadosWeb = "https://www.google.com/maps/dir/?api=1&origin=&destination=" + latitude + "," + longitude + "&travelmode=driving";

        openMapsIntent(context, dadosGoogle, dadosGoogleNav, dadosWaze, dadosWeb);
    }

    private static void openMapsIntent(Context context, String dadosGoogle, String dadosGoogleNav, String dadosWaze, String dadosWeb) {
        // Valores de APP_MAPA:
        // 1. Conforme o aplicativo padrão do sistema.
        // 2. Google Maps.
        // 3. Waze.
        // Outros: intent genérica.
        Uri gmmIntentUri = Uri.parse(dadosGoogle);
        // Four candidates: intentMapaPadrao for any app handling geo:, mapIntent and wazeIntent
        // pinned to their packages, and intentWeb for a browser. activitiesMaps lists the apps
        // able to open the geo: URI.
        Intent intentMapaPadrao = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

        gmmIntentUri = Uri.parse(dadosGoogleNav);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");

        gmmIntentUri = Uri.parse(dadosWaze);
        Intent wazeIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        wazeIntent.setPackage("com.waze");

        gmmIntentUri = Uri.parse(dadosWeb);
        Intent intentWeb = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> activitiesMaps = packageManager.queryIntentActivities(intentMapaPadrao, PackageManager.MATCH_DEFAULT_ONLY);
        Intent intent = null;

        if(activitiesMaps != null) {
            // Two preferences drive the choice: APP_MAPA_SELECIONAR asks for a chooser; otherwise
            // APP_MAPA names one app by the codes listed above.
            SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());
            boolean isMapaSelecionar = sharedPreferences.getBoolean("APP_MAPA_SELECIONAR", ClUber.Defaults.APP_MAPA_SELECIONAR);
            String appMapa = sharedPreferences.getString("APP_MAPA", ClUber.Defaults.APP_MAPA);

            if(isMapaSelecionar) {
                List<Intent> targetIntents = new ArrayList<>();
                Intent aplicativo;
                // Only installed activities from the two known packages become targets, and
                // setClassName pins each intent to the exact activity found. Other geo: handlers
                // are left out of the chooser.
                for (ResolveInfo currentInfo : activitiesMaps) {
                    String packageName = currentInfo.activityInfo.packageName;
                    aplicativo = null;

                    if(packageName.equalsIgnoreCase("com.google.android.apps.maps")) {
                        aplicativo = mapIntent;
                    } else if(packageName.equalsIgnoreCase("com.waze")) {
                        aplicativo = wazeIntent;
                    }

                    if (aplicativo != null) {
                        aplicativo.setClassName(packageName, currentInfo.activityInfo.name);
                        targetIntents.add(aplicativo);
                    }
                }

                if (targetIntents.size() > 0) {
                    // createChooser takes one main intent, so the last target is removed and used
                    // as that while the rest ride in EXTRA_INITIAL_INTENTS. With no match, intent
                    // stays null and the default geo: intent is used below.
                    intent = Intent.createChooser(targetIntents.remove(targetIntents.size() - 1), context.getString(R.string.map_chooser));
                    intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[targetIntents.size()]));
                }
            } else {
                if(TextUtils.equals(appMapa, "1")) {
                    // Mode 1 asks which activity would open geo: by default; if it belongs to a
                    // known package, that app's richer intent is used. When no default is set,
                    // resolveActivity can return the system resolver, whose package matches
                    // neither, so the plain geo: intent is used.
                    ResolveInfo currentInfo = packageManager.resolveActivity(intentMapaPadrao, PackageManager.MATCH_DEFAULT_ONLY);
                    String appPadrao = (currentInfo != null && currentInfo.activityInfo != null ? currentInfo.activityInfo.packageName : "");

                    if(appPadrao.equalsIgnoreCase("com.google.android.apps.maps")) {
                        intent = mapIntent;
                    } else if(appPadrao.equalsIgnoreCase("com.waze")) {
                        intent = wazeIntent;
                    } else {
                        intent = intentMapaPadrao;
                    }
                } else if(TextUtils.equals(appMapa, "2")) {
                    // Modes 2 and 3 fall back to the default geo: intent when the chosen app is
                    // not installed.
                    if(mapIntent.resolveActivity(context.getPackageManager()) != null) {
                        intent = mapIntent;
                    } else {
                        intent = intentMapaPadrao;
                    }
                } else if(TextUtils.equals(appMapa, "3")) {
                    if(wazeIntent.resolveActivity(context.getPackageManager()) != null) {
                        intent = wazeIntent;
                    } else {
                        intent = intentMapaPadrao;
                    }
                } else {
                    intent = intentMapaPadrao;
                }
            }
        }
        // Fallback order: the chosen intent, then intentWeb when the chosen intent resolves to
        // nothing, then a toast when not even a browser can open the URL. Reusing intentWeb as the
        // launch variable keeps a single startActivity call.
        if(intent == null) intent = intentMapaPadrao;
        if(intent.resolveActivity(packageManager) != null) {
            intentWeb = intent;
        }
        if(intentWeb.resolveActivity(packageManager) != null) {
            context.startActivity(intentWeb);
        } else {
            Toast.makeText(context, context.getString(R.string.msg_app_mapa_indisponivel), Toast.LENGTH_LONG).show();
        }
    }

    // Verifica a conexão tentando abrir um socket para um servidor DNS público.
    public static boolean isOnline(int timeout) {
        try {
            // connect blocks up to timeout milliseconds and 0 means no limit. On the main thread
            // Android throws NetworkOnMainThreadException, which is not an IOException and would
            // propagate, so call this from a background thread.
            Socket sock = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress("8.8.8.8", 53);

            sock.connect(socketAddress, timeout);
            sock.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isOnline() {
        // Default timeout of 3000 ms, three seconds.
        return isOnline(3000);
    }

    public static String getTextException(Exception ex) {
        // toString followed by one stack frame per line; causes are not included.
        String result = ex.toString();
        StackTraceElement[] stackTrace = ex.getStackTrace();
        if (stackTrace != null && stackTrace.length > 0) {
            for (int i = 0; i < stackTrace.length; i++) {
                result += "\n" + stackTrace[i].toString();
            }
        }
        return result;
    }

    public static boolean hasFacebookProject(Resources resources) {
        // True only when both string resources are non-empty, so a build with either left blank
        // reports false.
        return !(TextUtils.isEmpty(resources.getString(R.string.facebook_app_id)))
            && !(TextUtils.isEmpty(resources.getString(R.string.fb_login_protocol_scheme)));
    }

    public static boolean openSettings(Activity activity) {
        // resolveActivity avoids ActivityNotFoundException on devices lacking the screen; the
        // return value tells whether anything opened.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        if(intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
            return true;
        }
        return false;
    }

    public static boolean openAppSettings(Activity activity) {
        // Falls back to general settings when no activity handles the application settings action.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
        if(intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
            return true;
        }
        return openSettings(activity);
    }

    public static boolean openDevAppSettings(Activity activity) {
        // Tries the most specific screen first: this app's details page, then application
        // settings, then general settings; false comes back only when none of the three resolves.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        if(intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
            return true;
        }
        return openAppSettings(activity);
    }

    public static void setVisibleTextView(TextView view) {
        // Empty or null text hides the view with GONE, freeing its layout space; any text makes it
        // visible.
        view.setVisibility(TextUtils.isEmpty(view.getText()) ? View.GONE : View.VISIBLE);
    }

    public static <T> List<T> asList(SparseArray<T> sparseArray) {
        // Null in gives null out. Values come in index order, which SparseArray keeps sorted by
        // ascending key, and the keys are dropped.
        if (sparseArray == null) return null;
        List<T> arrayList = new ArrayList<>(sparseArray.size());
        for (int i = 0; i < sparseArray.size(); i++)
            arrayList.add(sparseArray.valueAt(i));
        return arrayList;
    }

}
