package br.com.wellaren.cluberlibrary.prestador.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions. The validate methods request what is missing with request code 9, which
 * the screens handle in onRequestPermissionsResult.
 */
public class PermissionUtil {

    private static final int REQUEST_CODE = 9;

    /**
     * True when every permission is granted. Otherwise requests the missing ones and returns
     * false; the answer arrives in onRequestPermissionsResult. WRITE_EXTERNAL_STORAGE is skipped
     * from Android 10 on, where the app writes its photos without it and the system no longer
     * grants it.
     */
    public static boolean validate(Activity activity, String[] permissions) {
        List<String> faltando = new ArrayList<>();
        for (String permission : permissions) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                continue;
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                faltando.add(permission);
        }

        if (faltando.isEmpty()) return true;

        ActivityCompat.requestPermissions(activity, faltando.toArray(new String[0]), REQUEST_CODE);
        return false;
    }

    /**
     * The image cropper picks from the camera or the gallery.
     */
    public static boolean validateImageCropper(Activity activity) {
        return validate(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    /**
     * If the request is cancelled the result arrays are empty, which counts as refused.
     */
    public static boolean checkRequestPermissionsResult(String[] permissions, int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Checks only; never requests, so a Service may call it.
     */
    public static boolean checkLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
