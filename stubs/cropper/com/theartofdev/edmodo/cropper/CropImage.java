/*
 * Stand-in for the Android Image Cropper library (com.theartofdev.edmodo.cropper), written for this
 * project: only the members the app calls. CropImage.activity(...) builds the request that
 * CropImageActivity carries out; getActivityResult reads what it sends back.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_PADDING_RATIO = "CROP_IMAGE_EXTRA_PADDING_RATIO";
    static final String EXTRA_FIX_ASPECT_RATIO = "CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO";
    static final String EXTRA_REQUESTED_WIDTH = "CROP_IMAGE_EXTRA_REQUESTED_WIDTH";
    static final String EXTRA_REQUESTED_HEIGHT = "CROP_IMAGE_EXTRA_REQUESTED_HEIGHT";
    static final String EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    static final String EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    private CropImage() {
    }

    /** The user picks the image first. */
    public static ActivityBuilder activity() {
        return new ActivityBuilder(null);
    }

    /** Crops the given image. */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** Null when the crop was cancelled before it produced anything. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static final class ActivityBuilder {

        private final Uri mSource;
        /** Share of the width and of the height left out on each side; the picked default is a tenth. */
        private float mPaddingRatio = 0.1f;
        private boolean mFixAspectRatio;
        private int mRequestedWidth;
        private int mRequestedHeight;

        private ActivityBuilder(Uri source) {
            mSource = source;
        }

        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            if (ratio < 0 || ratio >= 0.5f) {
                throw new IllegalArgumentException("Cannot set initial crop window padding value to a number < 0 or >= 0.5");
            }
            mPaddingRatio = ratio;
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            mRequestedWidth = width;
            mRequestedHeight = height;
            return this;
        }

        /** A fixed ratio crops a centred square. */
        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            mFixAspectRatio = fixAspectRatio;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class)
                    .putExtra(EXTRA_SOURCE, mSource)
                    .putExtra(EXTRA_PADDING_RATIO, mPaddingRatio)
                    .putExtra(EXTRA_FIX_ASPECT_RATIO, mFixAspectRatio)
                    .putExtra(EXTRA_REQUESTED_WIDTH, mRequestedWidth)
                    .putExtra(EXTRA_REQUESTED_HEIGHT, mRequestedHeight);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {

        private final Uri mUri;
        private final Exception mError;

        ActivityResult(Uri uri, Exception error) {
            mUri = uri;
            mError = error;
        }

        public Uri getUri() {
            return mUri;
        }

        public Exception getError() {
            return mError;
        }
    }
}
