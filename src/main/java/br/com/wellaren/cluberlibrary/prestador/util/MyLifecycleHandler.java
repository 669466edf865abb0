package br.com.wellaren.cluberlibrary.prestador.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's activities by lifecycle stage. It reports only once registered with
 * Application.registerActivityLifecycleCallbacks (PrestadorApplication does it); before that all
 * three answers are false.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int created;
    private static int destroyed;
    private static int started;
    private static int stopped;
    private static int resumed;
    private static int paused;

    /**
     * Some activity exists (created and not yet destroyed), visible or not.
     */
    public static boolean isApplicationOpen() {
        return created > destroyed;
    }

    /**
     * Some activity is on screen (started and not yet stopped).
     */
    public static boolean isApplicationVisible() {
        return started > stopped;
    }

    /**
     * Some activity has the user's focus (resumed and not yet paused).
     */
    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ++created;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Saving state changes none of the counts.
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ++destroyed;
    }
}
