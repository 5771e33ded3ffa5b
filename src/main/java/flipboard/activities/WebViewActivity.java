/*
 * Lets the user type a web address or a search phrase, loads it in an in-app web view with a
 * progress bar, and then shows a compose panel. The panel's action button flips the page's current
 * URL, together with a typed note, into the magazine chosen by the intent's remoteId. Pressing
 * Enter in the URL field calls loadInput, which turns the text into a URL. Page-finished callbacks
 * hide the progress bar, show the panel if it is still hidden and update the URL field to the page
 * that actually loaded.
 */
package flipboard.activities;

import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import flipboard.app.R;
import core.util.ViewUtils;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLWebView;
import flipboard.gui.ProgressWebChromeClient;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.util.CommentPermissions;
import flipboard.util.ImageLoader;
import flipboard.util.LinkWebViewClient;

import java.util.regex.Matcher;

public class WebViewActivity extends FlipboardActivity {
    FLEditText urlEditText;
    FLWebView webView;
    ProgressBar progressBar;
    LinearLayout composePanel;

    private FLEditText composeEditText;
    private FLTextView actionButton;
    private Magazine magazine;

    /**
     * Enables the button and gives it its enabled background and text colour. It runs after every
     * loaded input, and nothing here disables the button again.
     */
    private void styleActionButton() {
        actionButton.setEnabled(true);
        actionButton.setBackgroundResource(R.drawable.button_background_enabled);
        actionButton.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.buttonTextEnabled));
    }

    @Override
    public String getNavigationId() {
        return "flip_compose_web_view";
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportMultipleWindows(true);

        webView.setWebChromeClient(new ProgressWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Shows the bar on the first progress report, because onPageFinished leaves it
                // INVISIBLE. The reported value is multiplied by 100 before it is set, so 45
                // becomes 4500.
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress * 100);
            }
        });
        webView.setWebViewClient(new LinkWebViewClient(this, null, null) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after the parent client's handling. The panel is shown only while it is
                // hidden, so its fade does not restart on every page. The field gets
                // webView.getUrl(), so after a redirect it shows the final address rather than the
                // typed text.
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
                if (composePanel.getVisibility() != View.VISIBLE) {
                    showComposePanel();
                }
                urlEditText.setText(webView.getUrl());
            }
        });
    }

    void loadInput(String inputValue) {
        Matcher matcher = Patterns.WEB_URL.matcher(inputValue);
        if (matcher.find() && matcher.group().equals(inputValue)) {
            if (!inputValue.contains("://")) {
                inputValue = "http://" + inputValue;
            }
        } else {
            // Not a URL: turn the input into a search query
            okhttp3.HttpUrl.Builder builder = new okhttp3.HttpUrl.Builder();
            builder.scheme("https");
            builder.host("www.google.com");
            builder.addPathSegment("search");
            builder.addQueryParameter("q", inputValue);
            inputValue = builder.build().toString();
        }
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(inputValue);
        progressBar.setVisibility(View.VISIBLE);
        // The field shows the normalised URL right away; onPageFinished later replaces it with the
        // page's final URL.
        urlEditText.setText(inputValue);
        showComposePanel();
        styleActionButton();
    }

    public void postToMagazine() {
        // Uses the web view's current URL, not the typed one, so the page that gets flipped is the
        // one reached by any links followed since.
        String note = composeEditText.getText().toString();
        CommentPermissions.flipToMagazine(this, magazine, webView.getUrl(), note);
    }

    void showComposePanel() {
        // Alpha is reset to 0 before the panel is made visible, so each call fades it in from
        // transparent: 100 ms delay, then 300 ms. withLayer draws the panel on a hardware layer
        // during the fade.
        composePanel.setAlpha(0);
        composePanel.setVisibility(View.VISIBLE);
        androidx.core.view.ViewPropertyAnimatorCompat animation = androidx.core.view.ViewCompat.animate(composePanel);
        animation.alpha(1.0f);
        animation.setStartDelay(100);
        animation.setDuration(300);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.withLayer();
        animation.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);
        urlEditText = findViewById(R.id.urlInput);
        FLToolbar toolbar = findViewById(R.id.toolbar);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        actionButton = findViewById(R.id.actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postToMagazine();
            }
        });
        composePanel = findViewById(R.id.composePanel);
        composeEditText = findViewById(R.id.composeInput);
        ImageView ivAvatar = findViewById(R.id.avatar);
        TriangleView triangle = findViewById(R.id.triangle);

        setSupportActionBar(toolbar);

        // The target magazine is fixed once at creation, from the remoteId extra, and
        // postToMagazine uses it from then on.
        String remoteId = getIntent().getStringExtra("remoteId");
        magazine = FlipboardManager.getInstance().getUser().getMagazineByRemoteId(remoteId);

        configureWebView();

        int triangleColor = androidx.core.content.ContextCompat.getColor(this, R.color.composeTriangle);
        triangle.setColor(triangleColor);

        Account flipAccount = FlipboardManager.getInstance().getUser().getAccount("flipboard");
        // The avatar is loaded only when the account exists; otherwise the ImageView keeps
        // whatever the layout gave it.
        if (flipAccount != null) {
            ImageLoader.with(this).placeholder(R.drawable.avatar_placeholder).loadUrl(flipAccount.getAvatarUrl()).into(ivAvatar);
        }

        urlEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Every Enter event, down or up, is consumed by returning true. Loading happens
                // only on ACTION_DOWN with non-empty text, so one key press loads once, and Enter
                // on an empty field does nothing.
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String inputValue = urlEditText.getText().toString();
                    if (inputValue.length() != 0 && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        loadInput(inputValue);
                        ViewUtils.hideKeyboard(WebViewActivity.this);
                    }
                    return true;
                }
                return false;
            }
        });
    }
}
