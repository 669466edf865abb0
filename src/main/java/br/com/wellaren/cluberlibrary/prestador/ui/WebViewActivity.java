/*
 * Shows a web page in a WebView under a toolbar with an up button, optionally with an action
 * button chosen by the EXTRA_ACTION extra. onCreate reads EXTRA_URL and the action. initViews may
 * then replace the URL with a fixed string resource and wire the button, before initWebView loads
 * whatever URL remains. Back navigation walks the WebView history first, and a Chrome client
 * drives the progress bar from the load progress.
 */
package br.com.wellaren.cluberlibrary.prestador.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.wellaren.cluberlibrary.prestador.R;
import br.com.wellaren.cluberlibrary.prestador.util.LogUtil;
import br.com.wellaren.cluberlibrary.prestador.util.XiaomiUtil;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Values for EXTRA_ACTION; any other value, including the default 0, hides the action button
     * and loads EXTRA_URL unchanged.
     */
    public final static int ACTION_IGNORAR_OTIMIZACAO = 1;
    public final static int ACTION_XIAOMI_PERMISSION = 2;
    public final static String EXTRA_ACTION = "EXTRA_ACTION";
    public final static String EXTRA_URL = "EXTRA_URL";
    private static final String TAG = WebViewActivity.class.getSimpleName();
    private Activity activity;

    private WebView webView;
    private String url;
    private int action;

    private ProgressBar progressBar;
    private ViewGroup viewButton;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        activity = this;

        url = getIntent().getStringExtra(EXTRA_URL);
        action = getIntent().getIntExtra(EXTRA_ACTION, 0);

        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.webview_progressbar);
        viewButton = findViewById(R.id.webview_view_btn);
        button = findViewById(R.id.webview_btn);

        initViews();
        initWebView();
    }

    private void initViews() {
        // The battery-optimization branch applies only from API 23 up. On older devices action 1
        // falls through to the plain page from EXTRA_URL with no button, while the Xiaomi branch
        // has no version check.
        if (action == ACTION_IGNORAR_OTIMIZACAO && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            url = getString(R.string.url_ignorar_otimizacao);
            showActionView(R.string.webview_ignorar_otimizacao_btn, btnIgnorarOtimizacaoClickListener);
        } else if (action == ACTION_XIAOMI_PERMISSION) {
            showActionView(R.string.webview_xiaomi_permission_btn, btnXiaomiPermissionClickListener);
            url = getString(R.string.url_xiaomi_permission);
        } else {
            hideActionView();
        }
    }

    private void showActionView(int titleRes, View.OnClickListener onClickListener) {
        viewButton.setVisibility(View.VISIBLE);
        button.setText(titleRes);
        button.setOnClickListener(onClickListener);
    }

    private void hideActionView() {
        viewButton.setVisibility(View.GONE);
        button.setOnClickListener(null);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages visited inside the WebView before leaving the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up button finishes the activity directly, skipping the WebView history.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private View.OnClickListener btnIgnorarOtimizacaoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);
        }
    };

    private View.OnClickListener btnXiaomiPermissionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            XiaomiUtil.openPermissionSettings(activity);
        }
    };

    /**
     * loadUrl runs last, after the clients are attached, so it uses the URL that initViews may
     * have replaced.
     */
    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.loadUrl(url);
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.d(TAG, "Host: " + Uri.parse(url).getHost() + "\n" +
                    "Path: " + Uri.parse(url).getPath());

            // Returning false keeps every link loading inside this WebView; the override itself
            // only logs the host and path.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors are only logged; the screen shows no message of its own.
            LogUtil.w(TAG, "onReceivedError: " + description);
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar shows while progress is below 100 and becomes INVISIBLE, keeping its layout
            // space, at exactly 100; for example, 40 shows it and 100 hides it.
            progressBar.setProgress(newProgress);
            if (newProgress < 100 && progressBar.getVisibility() != View.VISIBLE)
                progressBar.setVisibility(View.VISIBLE);
            else if (newProgress == 100)
                progressBar.setVisibility(View.INVISIBLE);
        }
    };
}
