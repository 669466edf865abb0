package br.com.wellaren.cluberlibrary.prestador;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import tr.xip.errorview.ErrorView;

/**
 * Base of the app's screens: toolbar setup, Up handled as Back, and the same error/empty view
 * helpers as BaseFragment. The theme has no window action bar, so a screen gets one only from a
 * Toolbar in its layout.
 */
public class BaseActivity extends AppCompatActivity {

    private ErrorView mErrorView;

    private ViewGroup mViewData;

    //
    // Toolbar
    //

    /**
     * Makes the layout's Toolbar the support action bar. A layout without it leaves the screen
     * with no action bar.
     */
    public void setCustomToolbar(int toolbarResId) {
        Toolbar toolbar = findViewById(toolbarResId);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }

    /**
     * With customToolbar the layout's R.id.toolbar is set up first, for screens that do not call
     * setCustomToolbar themselves.
     */
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp, boolean customToolbar) {
        if (customToolbar) {
            setCustomToolbar(R.id.toolbar);
        }
        setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves exactly like Back, so a screen's own onBackPressed applies to both.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //
    // Error view
    //

    /**
     * Must run after setContentView and before any show or hide method, or mErrorView is null
     * and those calls throw. Show and hide toggle the data container opposite the error view.
     */
    public void setupErrorView(int errorViewId, int viewDataId) {
        mErrorView = findViewById(errorViewId);
        mViewData = findViewById(viewDataId);
    }

    /**
     * Shows or hides only the data container, e.g. to hide both panels while loading.
     */
    public void setViewDataVisible(boolean visible) {
        if (mViewData != null) {
            mViewData.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void hideErrorView() {
        if (mViewData != null) {
            mViewData.setVisibility(View.VISIBLE);
        }

        mErrorView.setVisibility(View.GONE);
        mErrorView.setSubtitle(null);
        mErrorView.setRetryText(null);
    }

    public void showErrorView(String subtitle, ErrorView.RetryListener li) {
        if (mViewData != null) {
            mViewData.setVisibility(View.GONE);
        }

        mErrorView.setVisibility(View.VISIBLE);
        mErrorView.setSubtitle(subtitle);
        mErrorView.setRetryText(R.string.app_error_view_retry);
        mErrorView.setRetryListener(li);
        // showEmptyView may have hidden the retry button; an error always offers it.
        mErrorView.setRetryVisible(true);
    }

    public void showEmptyView(String subtitle) {
        // Passes a null listener, so the retry button is hidden.
        showEmptyView(subtitle, null, null);
    }

    public void showEmptyView(String subtitle, String retryText, ErrorView.RetryListener li) {
        if (mViewData != null) {
            mViewData.setVisibility(View.GONE);
        }

        mErrorView.setVisibility(View.VISIBLE);
        mErrorView.setSubtitle(subtitle);
        mErrorView.setRetryText(retryText);
        mErrorView.setRetryListener(li);
        // Shows the retry button only when a listener was given.
        mErrorView.setRetryVisible(li != null);
    }
}
