/*
 * Builds its layout in code: a vertical column with a square back button that finishes the
 * activity, then a WebView that loads the legal page. The WebView is the column's second child,
 * and SignInJobsTest reads it at that index.
 */
package com.braletor.android.letstube.web;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.braletor.android.letstube.features.NativeNavigationBackButton;
import com.braletor.android.letstube.nativecore.NativeAppSession;

/**
 * Shows a legal page, LEGAL_BASE_URL plus the "letstube.legal.path" extra, under a back button.
 */
public final class StaticLegalWebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The button's side is 44 density-independent pixels turned into pixels and rounded, e.g.
        // 44 × 2.0 density = 88 px, used for both width and height.
        int size = Math.round(44 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        NativeNavigationBackButton back = new NativeNavigationBackButton(this);
        back.setOnClickListener(v -> finish());
        root.addView(back, new LinearLayout.LayoutParams(size, size));
        WebView page = new WebView(this);
        // Height 0 with weight 1 lets the WebView take all the height the button leaves.
        root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        page.loadUrl(NativeAppSession.LEGAL_BASE_URL + getIntent().getStringExtra("letstube.legal.path"));
    }
}
