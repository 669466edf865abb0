/*
 * A ViewPager with one flag, true by default, that gates both of its touch entry points;
 * setSwipeEnabled may be called at any time and takes effect from the next touch event.
 */
package br.com.wellaren.cluberlibrary.prestador.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be turned off; pages then change only through setCurrentItem
 * (e.g. from tabs).
 */
public class CustomViewPager extends ViewPager {

    private boolean mSwipeEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        mSwipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mSwipeEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When off, the pager never intercepts, so touches pass to the page's own views; the &&
        // skips super entirely, so no drag even begins.
        return mSwipeEnabled && super.onInterceptTouchEvent(ev);
    }
}
