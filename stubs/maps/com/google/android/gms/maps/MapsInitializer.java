/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), written for this project:
 * only the members the app calls. Initialising prepares the default marker pin for the screen
 * density; a MapView does it too, and onLowMemory lets it go until next needed.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public final class MapsInitializer {

    private static Bitmap sDefaultPin;

    private MapsInitializer() {
    }

    public static synchronized void initialize(Context context) {
        if (sDefaultPin != null) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        int width = Math.round(22 * density);
        int height = Math.round(36 * density);
        float r = width / 2f;
        Bitmap pin = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pin);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0xEA, 0x43, 0x35));
        Path path = new Path();
        path.moveTo(r * 0.3f, r * 1.7f);
        path.lineTo(r, height);
        path.lineTo(r * 1.7f, r * 1.7f);
        path.close();
        canvas.drawPath(path, paint);
        canvas.drawCircle(r, r, r, paint);
        paint.setColor(Color.rgb(0x8B, 0x1A, 0x10));
        canvas.drawCircle(r, r, r / 3, paint);
        sDefaultPin = pin;
    }

    static synchronized Bitmap defaultPin(Context context) {
        initialize(context);
        return sDefaultPin;
    }

    static synchronized void release() {
        sDefaultPin = null;
    }
}
