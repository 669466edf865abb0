package br.com.wellaren.cluberlibrary.prestador.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;

/**
 * Glide target that shows any drawable and plays an animated GIF a set number of times
 * (GifDrawable.LOOP_FOREVER by default).
 */
public class GifDrawableImageViewTarget extends ImageViewTarget<Drawable> {

    private int mLoopCount;

    public GifDrawableImageViewTarget(ImageView view) {
        this(view, GifDrawable.LOOP_FOREVER);
    }

    public GifDrawableImageViewTarget(ImageView view, int loopCount) {
        super(view);
        mLoopCount = loopCount;
    }

    @Override
    protected void setResource(Drawable resource) {
        // The loop count must be set before ImageViewTarget starts the animation.
        if (resource instanceof GifDrawable) {
            ((GifDrawable) resource).setLoopCount(mLoopCount);
        }
        view.setImageDrawable(resource);
    }
}
