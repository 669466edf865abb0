/*
 * Stand-in for the SwipeButton library (com.ebanx.swipebtn), written for this project: only the
 * members the app calls. A track with a centred label (android:text in the layout, or setText) and
 * a handle on its left end: pressing the handle and dragging it to the right end calls the
 * OnActiveListener, and the handle then goes back to the start so the button can be used again.
 * A drag released before the end just returns the handle.
 */
package com.ebanx.swipebtn;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SwipeButton extends View {

    /** Fraction of the handle's travel that counts as reaching the end. */
    private static final float ACTIVE_FRACTION = 0.9f;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mDensity;

    private CharSequence mText;
    private OnActiveListener mOnActiveListener;
    private float mOffset;
    private float mDownX;
    private boolean mDragging;

    public SwipeButton(Context context) {
        this(context, null);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mTrackPaint.setColor(Color.rgb(0x00, 0x79, 0x6B));
        mHandlePaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        mText = a.getText(0);
        a.recycle();
    }

    public void setText(CharSequence text) {
        mText = text;
        invalidate();
    }

    public void setOnActiveListener(OnActiveListener listener) {
        mOnActiveListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(Math.round(240 * mDensity), widthMeasureSpec);
        int height = resolveSize(Math.round(56 * mDensity), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /** The handle is a square as tall as the view. */
    private float handleSize() {
        return Math.min(getHeight(), getWidth());
    }

    private float travel() {
        return Math.max(0, getWidth() - handleSize());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getX() > mOffset + handleSize()) {
                    return false;
                }
                mDragging = true;
                mDownX = event.getX() - mOffset;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    return false;
                }
                mOffset = Math.max(0, Math.min(travel(), event.getX() - mDownX));
                if (travel() > 0 && mOffset >= travel() * ACTIVE_FRACTION) {
                    reset();
                    if (mOnActiveListener != null) {
                        mOnActiveListener.onActive();
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    reset();
                } else {
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
            default:
                return mDragging;
        }
    }

    private void reset() {
        mDragging = false;
        mOffset = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        mRect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(mRect, radius, radius, mTrackPaint);
        if (mText != null) {
            float baseline = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            canvas.drawText(mText, 0, mText.length(), getWidth() / 2f, baseline, mTextPaint);
        }
        float inset = 4 * mDensity;
        mRect.set(mOffset + inset, inset, mOffset + handleSize() - inset, getHeight() - inset);
        canvas.drawRoundRect(mRect, radius, radius, mHandlePaint);
    }
}
