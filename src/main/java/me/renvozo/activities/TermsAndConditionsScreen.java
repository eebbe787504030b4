/*
 * Gates the app behind a terms-and-conditions page. If the saved flag says the terms were
 * accepted, it goes straight to HomeScreen; otherwise it shows the terms in a WebView with accept
 * and decline buttons. Accepting saves the flag so later launches skip the page, and declining
 * just closes the screen.
 */
package me.renvozo.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseActivity;
import me.renvozo.helperclasses.MyWebViewClient;
import me.renvozo.utils.StaticUtils;

/**
 * Intial Entry Screen of the Application Enables only when terms and condition is not accepted.
 */
public class TermsAndConditionsScreen extends BaseActivity implements View.OnClickListener {

    private TextView mTvDecline, mTvAccept;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);

        // If the terms were already accepted, the screen finishes right after starting HomeScreen,
        // so back does not return here, and its views are never wired up.
        if (mPref.mGetTermsAndConditionsStatus()) {
            Log.e("", "terms and conditons is already accepted");
            Intent intent = new Intent(TermsAndConditionsScreen.this, HomeScreen.class);
            startActivity(intent);
            finish();
        } else {
            TextView mTvPageTitle = (TextView) findViewById(R.id.xTvPageTitle);
            mTvAccept = (TextView) findViewById(R.id.xTvAccept);
            mTvDecline = (TextView) findViewById(R.id.xTvDecline);

            mTvPageTitle.setTypeface(StaticUtils.setAppBoldFont(this));
            mTvAccept.setOnClickListener(this);
            mTvDecline.setOnClickListener(this);

            mTvAccept.setTypeface(StaticUtils.setAppBoldFont(this));
            mTvDecline.setTypeface(StaticUtils.setAppBoldFont(this));

            WebView mWebView = (WebView) findViewById(R.id.xWebView);


            // The terms page is loaded from StaticUtils.TERMS_CONDITIONS through MyWebViewClient.
            // Caching is turned off below, so each visit loads the page from the network.
            mWebView.setWebViewClient(new MyWebViewClient(this));
            mWebView.loadUrl(StaticUtils.TERMS_CONDITIONS);

            mWebView.setBackgroundColor(Color.TRANSPARENT);

            // For Internal Cache Settings

            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setDomStorageEnabled(true);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.xTvAccept:
                // The flag must be saved before leaving, because onCreate checks it on the next
                // launch.
                mPref.mSaveTermsAndConditionsStatus(true);
                startActivity(new Intent(TermsAndConditionsScreen.this, HomeScreen.class));
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.xTvDecline:
                finish();
                break;
        }
    }
}
