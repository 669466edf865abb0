/*
 * Stand-in for the Android Image Cropper library (com.theartofdev.edmodo.cropper), written for this
 * project: only what the app's CropImage requests use. It has no screen of its own: it takes the
 * given image (or lets the user pick one with ACTION_GET_CONTENT), keeps the initial crop window
 * (the image less the padding ratio on each side; a centred square of it when the aspect ratio is
 * fixed), scales it down to fit the requested size, writes a JPEG to the cache dir and returns its
 * file Uri with RESULT_OK, or the failure with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the picker (if any) is still open and its result comes to this instance.
        if (savedInstanceState != null) {
            return;
        }
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source != null) {
            crop(source);
        } else {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            crop(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void crop(Uri source) {
        Intent result = new Intent();
        try {
            Bitmap bitmap = cropBitmap(source);
            File file = new File(getCacheDir(), "cropped-" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            bitmap.recycle();
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Bitmap cropBitmap(Uri source) throws IOException {
        Intent intent = getIntent();
        float padding = intent.getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0);
        boolean fixAspectRatio = intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false);
        int requestedWidth = intent.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0);
        int requestedHeight = intent.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = open(source)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + source);
        }
        // Decodes at the smallest power-of-two reduction that still leaves twice the requested size.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (requestedWidth > 0 && requestedHeight > 0
                && options.outWidth / (options.inSampleSize * 2) >= requestedWidth * 2
                && options.outHeight / (options.inSampleSize * 2) >= requestedHeight * 2) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded;
        try (InputStream in = open(source)) {
            decoded = BitmapFactory.decodeStream(in, null, options);
        }
        if (decoded == null) {
            throw new IOException("Cannot decode image: " + source);
        }

        Matrix matrix = new Matrix();
        try (InputStream in = open(source)) {
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
        }
        Bitmap image = decoded;
        if (!matrix.isIdentity()) {
            image = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            decoded.recycle();
        }

        int left = Math.round(image.getWidth() * padding);
        int top = Math.round(image.getHeight() * padding);
        int width = image.getWidth() - 2 * left;
        int height = image.getHeight() - 2 * top;
        if (fixAspectRatio) {
            int side = Math.min(width, height);
            left += (width - side) / 2;
            top += (height - side) / 2;
            width = side;
            height = side;
        }
        float scale = 1;
        if (requestedWidth > 0 && requestedHeight > 0) {
            scale = Math.min(1, Math.min(requestedWidth / (float) width, requestedHeight / (float) height));
        }
        Matrix scaling = new Matrix();
        scaling.setScale(scale, scale);
        Bitmap cropped = Bitmap.createBitmap(image, left, top, width, height, scaling, true);
        if (cropped != image) {
            image.recycle();
        }
        return cropped;
    }

    private InputStream open(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }
}
