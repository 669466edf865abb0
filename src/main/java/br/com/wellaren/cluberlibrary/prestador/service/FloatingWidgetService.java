/*
 * Shows a draggable floating icon in an overlay window for as long as this service exists. On
 * creation it adds the view to the window manager and attaches a touch listener. Dragging moves
 * the window. A short tap opens AppOpenActivity, but only when the app is not in the foreground. A
 * local "ACTION_FLOATING_WIDGET_CLOSE" broadcast stops the service, and onDestroy then removes the
 * view and unregisters the receiver.
 */
package br.com.wellaren.cluberlibrary.prestador.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.prestador.AppOpenActivity;
import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.MyLifecycleHandler;

public class FloatingWidgetService extends Service {
    private static final String TAG = FloatingWidgetService.class.getSimpleName();

    /*** INDICA SE O SERVIÇO ESTÁ CRIADO ***/
    public static boolean mCreated = false;

    private WindowManager mWindowManager;
    private View mFloatingView;
    private WindowManager.LayoutParams params;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so this service can only be started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mCreated = true;

        /*** REGISTRA BROADCAST DE ENCERRAR SERVIÇO ***/
        IntentFilter encerrarServiceFilter = new IntentFilter("ACTION_FLOATING_WIDGET_CLOSE");
        // The receiver field is assigned by its initializer when the instance is constructed, so
        // it is already set here; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mEncerrarReceiver, encerrarServiceFilter);

        //getting the widget layout from xml using layout inflater
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The view is inflated with a null parent because it is attached directly to the window
        // manager below.
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.floating_widget_layout, null);

        //setting the layout parameters
        int iLayoutFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Settings.canDrawOverlays(this))?
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
            WindowManager.LayoutParams.TYPE_PHONE;

        // The window type chosen above is TYPE_APPLICATION_OVERLAY only on Android O and later
        // with overlay permission granted, otherwise TYPE_PHONE. FLAG_NOT_FOCUSABLE keeps key
        // input going to the windows behind the icon.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
            iLayoutFlag,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        //specify the view position
        params.gravity = Gravity.TOP | Gravity.LEFT;        //Initially view will be added to top-left corner
        // These are pixel offsets from the top-left corner because of the gravity set above;
        // dragging rewrites them.
        params.x = 25;
        params.y = 100;

        //add the view to the window
        mWindowManager.addView(mFloatingView, params);

        //drag and move floating view using user's touch action.
        mFloatingView.findViewById(R.id.floating_widget_view).setOnTouchListener(new View.OnTouchListener() {
            // These hold the window position and raw touch point captured on ACTION_DOWN, and MOVE
            // and UP measure against them.
            int x_axis, y_axis;
            float touchX, touchY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //remember the initial position.
                        x_axis = params.x;
                        y_axis = params.y;

                        //get the touch location
                        touchX = event.getRawX();
                        touchY = event.getRawY();

                        return true;

                    case MotionEvent.ACTION_UP:
                        int iMoveX = (int) (event.getRawX() - touchX);
                        int iMoveY = (int) (event.getRawY() - touchY);

                        // A release under 10 pixels from the press on both axes counts as a tap.
                        // For example, a press at raw x 300 and a release at 305 gives 5 (a tap),
                        // while a release at 312 gives 12, which just ends a drag.
                        if (iMoveX > -10 && iMoveX < 10 && iMoveY > -10 && iMoveY < 10) {
                            if (!MyLifecycleHandler.isApplicationInForeground()) {
                                Intent it = new Intent(getApplicationContext(), AppOpenActivity.class);
                                // NEW_TASK is required to start an activity from a service
                                // context.
                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(it);
                            }
                        }

                        return true;

                    case MotionEvent.ACTION_MOVE:
                        //calculate the x and y co-ordinates of the view
                        params.x = x_axis + (int) (event.getRawX() - touchX);
                        params.y = y_axis + (int) (event.getRawY() - touchY);

                        //update the layout with new X & Y co-ordinates
                        mWindowManager.updateViewLayout(mFloatingView, params);

                        return true;
                }
                // Other actions, such as ACTION_CANCEL, are left unconsumed.
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mCreated = false;
        if (mFloatingView != null) mWindowManager.removeView(mFloatingView);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mEncerrarReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it, which runs onCreate
        // again and re-adds the icon.
        return START_STICKY;
    }

    private BroadcastReceiver mEncerrarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mEncerrarReceiver: " + intent.getAction());
            // stopSelf leads to onDestroy, which removes the overlay view.
            if (intent.getAction().equals("ACTION_FLOATING_WIDGET_CLOSE")) {
                stopSelf();
            }
        }
    };
}
