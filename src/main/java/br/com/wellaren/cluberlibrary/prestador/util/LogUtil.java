package br.com.wellaren.cluberlibrary.prestador.util;

import android.util.Log;

import br.com.wellaren.cluberlibrary.prestador.ClUber;

/**
 * Wrapper de android.util.Log. Debug e verbose saem só com ClUber.AppBuild.DEBUG, porque levam
 * corpos de requisição e respostas; warning e error saem sempre. Uma mensagem nula é registrada
 * como "null" (Log lança NullPointerException com msg nula).
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        if (ClUber.AppBuild.DEBUG) Log.d(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        if (ClUber.AppBuild.DEBUG) Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
