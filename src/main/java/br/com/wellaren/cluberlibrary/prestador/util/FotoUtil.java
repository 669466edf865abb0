package br.com.wellaren.cluberlibrary.prestador.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Camera capture and Base64 conversion of the photos sent to the server.
 */
public class FotoUtil {

    private static final String TAG = FotoUtil.class.getSimpleName();

    /**
     * Uri the camera writes into: one file in the app's cache, replaced by each capture, shared
     * through the app's FileProvider (AppUtil.getUriForFile).
     */
    public static Uri getCaptureImageOutputUri(Activity activity) throws IOException {
        File dir = new File(activity.getCacheDir(), "fotos");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Não foi possível criar " + dir);
        }
        return AppUtil.getUriForFile(activity, new File(dir, "captura.jpg"));
    }

    public static Intent getCameraIntent(Activity activity, Uri outputUri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * The file's bytes as Base64 without line breaks; null if it can't be read.
     */
    public static String getBase64StringFromUri(Activity activity, Uri uri) {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException | SecurityException e) {
            LogUtil.e(TAG, "getBase64StringFromUri: " + e);
            return null;
        }
    }

    /**
     * Null for empty or undecodable input.
     */
    public static Bitmap getBitmapFromBase64String(String base64) {
        if (TextUtils.isEmpty(base64)) return null;
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "getBitmapFromBase64String: " + e);
            return null;
        }
    }
}
