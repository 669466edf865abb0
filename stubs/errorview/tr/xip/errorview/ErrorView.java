/*
 * Stand-in for the ErrorView library (tr.xip.errorview), written for this project: only the members
 * the app calls. A vertical panel built in code (no resources) with a subtitle and a retry button
 * that calls the RetryListener.
 */
package tr.xip.errorview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds its panel in code as a centred subtitle over a retry button that calls the listener, if
 * one is set; unlike the library's view, it has no image or title and reads no XML attributes of
 * its own.
 */
public class ErrorView extends LinearLayout {

    public interface RetryListener {
        void onRetry();
    }

    private final TextView mSubtitle;
    private final Button mRetry;
    private RetryListener mRetryListener;

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        mSubtitle = new TextView(context);
        mSubtitle.setGravity(Gravity.CENTER);
        mSubtitle.setTextSize(16);
        mRetry = new Button(context);
        mRetry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRetryListener != null) {
                    mRetryListener.onRetry();
                }
            }
        });

        addView(mSubtitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutParams retryParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = padding;
        addView(mRetry, retryParams);
        setSubtitle(null);
    }

    /** An empty subtitle hides its line. */
    public void setSubtitle(String subtitle) {
        mSubtitle.setText(subtitle);
        mSubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }

    public void setRetryText(String text) {
        mRetry.setText(text);
    }

    public void setRetryText(int resId) {
        mRetry.setText(resId);
    }

    public void setRetryListener(RetryListener listener) {
        mRetryListener = listener;
    }

    public void setRetryVisible(boolean visible) {
        mRetry.setVisibility(visible ? VISIBLE : GONE);
    }
}
