/*
 * Entry activity with no UI of its own: if it is the root of its task it starts the splash screen,
 * and in every case it then finishes itself.
 */
package br.com.wellaren.cluberlibrary.prestador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import br.com.wellaren.cluberlibrary.prestador.ui.SplashActivity;

public class AppOpenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            // When another activity sits below this one in the task, no splash is started, and
            // finishing shows that activity again.
            if(isTaskRoot()){
                final Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                startActivity(intent);
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finish();
    }
}
