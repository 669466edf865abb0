package br.com.wellaren.cluberlibrary.prestador.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/**
 * One-shot alarms that wake receiver.AlarmReceiver with one of its actions; the job it starts
 * arms the next one. Arming an action again replaces its pending alarm.
 */
public class AlarmUtil {

    /**
     * The receiver is named by class name, not by class literal, so this class does not pull the
     * receiver and the services it starts into every caller's compile closure. The intent must be
     * explicit: Android 8+ drops implicit broadcasts to receivers declared in the manifest.
     */
    private static final String ALARM_RECEIVER = "br.com.wellaren.cluberlibrary.prestador.receiver.AlarmReceiver";

    private static final String ACTION_ALARME_VERIFICAR_USUARIO = "br.com.wellaren.cluber.ACTION_ALARME_VERIFICAR_USUARIO";
    private static final String ACTION_ALARME_ANUNCIO = "br.com.wellaren.cluber.ACTION_ALARME_ANUNCIO";
    private static final String ACTION_ALARME_ALERTA_NOTIFICACAO = "br.com.wellaren.cluber.ACTION_ALARME_ALERTA_NOTIFICACAO";

    // Intervalos em minutos até o próximo disparo.
    private static final int VERIFICAR_USUARIO_MINUTOS = 30;
    private static final int ANUNCIO_MINUTOS = 30;
    private static final int ALERTA_NOTIFICACAO_MINUTOS = 15;

    public static void setAlarm(Context context, String action, Calendar calendar) {
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(context, ALARM_RECEIVER));

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Inexact alarms need no exact-alarm permission; on Android 6+ they also fire in Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }

        LogUtil.d("AlarmUtil", "setAlarm: " + action + " | " + calendar.getTime());
    }

    /**
     * A null calendar schedules the check VERIFICAR_USUARIO_MINUTOS from now.
     */
    public static void setVerificarUsuarioAlarm(Context context, Calendar calendar) {
        if (calendar == null) {
            calendar = inMinutes(VERIFICAR_USUARIO_MINUTOS);
        }
        setAlarm(context, ACTION_ALARME_VERIFICAR_USUARIO, calendar);
    }

    public static void setAnuncioAlarm(Context context) {
        setAlarm(context, ACTION_ALARME_ANUNCIO, inMinutes(ANUNCIO_MINUTOS));
    }

    public static void setAlertaNotificacaoAlarm(Context context) {
        setAlarm(context, ACTION_ALARME_ALERTA_NOTIFICACAO, inMinutes(ALERTA_NOTIFICACAO_MINUTOS));
    }

    private static Calendar inMinutes(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        return calendar;
    }
}
