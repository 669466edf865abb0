package br.com.wellaren.cluberlibrary.prestador;

import android.app.Application;

import br.com.wellaren.cluberlibrary.prestador.util.MyLifecycleHandler;

/**
 * The app's Application: registers MyLifecycleHandler, whose open/visible/foreground answers
 * decide whether alarms, ads and pushes act.
 */
public class PrestadorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }
}
