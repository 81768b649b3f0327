/*
 * Shows a tutorial HTML page from the app's assets in a WebView inside a dialog-style screen, with
 * zoom off and JavaScript on. Intent extras choose the page suffix, an optional query string and
 * whether the back button shows. The page is reloaded shortly after a recreation or a
 * configuration change. Closing returns to the recorded help caller if there is one, or finishes.
 */
package com.valvodex.generic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.google.common.base.Strings;

public class GenTutorialActivity extends GenericDialog {
    protected WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_view);
        this.setCustomTitleDrawable(R.drawable.title_tutorial);
        // The back button wrap is hidden when the screen is launched with "standalone" true. The
        // null check covers custom title views that have no wrap.
        ViewGroup backButtonWrap = getActionBar().getCustomView().findViewById(R.id.backButtonWrap);
        if (backButtonWrap != null)
            backButtonWrap.setVisibility((getIntent().getBooleanExtra("standalone", false)) ? View.INVISIBLE : View.VISIBLE);

        webView = findViewById(R.id.tutorialWebView);

        // Alpha 1 of 255 makes the WebView background nearly transparent instead of its default.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        // Fixing text zoom at 100 keeps the page layout independent of the system font scale.
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptEnabled(true);
        String queryString = getIntent().getStringExtra("queryString");
        // A missing "resourceId" becomes an empty suffix: "3" gives help/html/tutorial3.html and
        // no extra gives tutorial.html. The path is then localized by GenAppUtils.
        String urlStr = GenAppUtils.getLocalizedAssetPath(String.format("help/html/tutorial%s.html", Strings.nullToEmpty(getIntent().getStringExtra("resourceId"))));

        if (queryString != null) urlStr = urlStr+"?"+queryString;
        webView.loadUrl(String.format("file:///android_asset/%s", urlStr));
        webView.bringToFront();

        // After a recreation, the reload is delayed 100 ms so it runs after the load started just
        // above.
        if (savedInstanceState!=null) {
            // Reload webview content (reinitialize)
            new Handler(getMainLooper()).postDelayed(() -> {
                webView.reload();
            }, 100);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The reload is posted to run 100 ms later, after the new configuration has been applied.
        new Handler(getMainLooper()).postDelayed(() -> {
            webView.reload();
        }, 100);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dlg_menu, menu);
        menu.findItem(R.id.button_done).setTitle(R.string.GenButtonTitleClose);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With a recorded help caller, that activity is brought back with CLEAR_TOP, closing this
        // screen and any others above it in the task.
        if (GenHelpActivity.classCaller != null) {
            final Intent intent = new Intent(this, GenHelpActivity.classCaller);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            finish();
        }

        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
    }

    @Override
    public void onUpPressed(View view) {
        finish();
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
    }
}
