/*
 * Fragment base that switches between a data container and an ErrorView to show error and empty
 * states. A setupErrorView overload has to be called first, because the show and hide methods use
 * mErrorView without a null check. The data container is optional and its visibility is only
 * changed when it was bound. showErrorAlert is the dialog alternative and does not touch either
 * view.
 */
package br.com.wellaren.cluberlibrary.prestador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import tr.xip.errorview.ErrorView;

public class BaseFragment extends Fragment {

    private ErrorView mErrorView;

    /**
     * Stays null when the two-argument setup is used, so only the error view's visibility changes.
     */
    private ViewGroup mViewData;

    public void setupErrorView(View view, int errorViewId) {
        mErrorView = view.findViewById(errorViewId);
    }

    public void setupErrorView(View view, int errorViewId, int viewDataId) {
        mErrorView = view.findViewById(errorViewId);
        mViewData = view.findViewById(viewDataId);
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
        mErrorView.setRetryVisible(true);
    }

    /**
     * The positive button runs li, while the negative button only closes the dialog.
     */
    public void showErrorAlert(Context ctx, String msg, DialogInterface.OnClickListener li) {
        new AlertDialog.Builder(ctx)
                .setMessage(msg)
                .setPositiveButton(R.string.app_error_view_retry, li)
                .setNegativeButton(R.string.app_error_view_retry_no, null)
                .show();
    }

    public void showEmptyView(String subtitle) {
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
        // The retry button is visible only when a listener is given, so the one-argument overload
        // shows a plain message with no button.
        mErrorView.setRetryVisible(li != null);
    }
}
