/*
 * Base for menu pages that each supply only a URL. It inflates a layout holding a WebView, and
 * once the activity exists it loads that URL with JavaScript and DOM storage on and caching off.
 */
package me.renvozo.fragments.menu_fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import me.renvozo.R;
import me.renvozo.baseclasses.BaseFragment;
import me.renvozo.helperclasses.MyWebViewClient;

/**
 * One of the company's web pages, shown in the home screen's content area.
 */
public abstract class WebPageFragment extends BaseFragment {
    /**
     * Kept from onCreateView, which runs before onActivityCreated, so the WebView can be found
     * there.
     */
    private View fragmentView;

    protected abstract String getPageUrl();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_menu_web_page, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WebView mWebView = (WebView) fragmentView.findViewById(R.id.xWebView);
        mWebView.setWebViewClient(new MyWebViewClient(getActivity()));
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE fetches the page from the network each time instead of the cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.loadUrl(getPageUrl());
    }
}
