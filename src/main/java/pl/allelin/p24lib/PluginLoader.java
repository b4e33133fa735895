/*
 * Runnable that opens a URL in a newly built secondary web view laid over the hidden main one. It
 * repeats the setup PopupChromeClient gives popup windows and registers the view as the activity's
 * secondWebView, so the close and cancel handlers can tear it down. It also shows the reload
 * controls. Because it creates views, it has to run on the UI thread.
 */
package pl.allelin.p24lib;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import pl.allelin.p24lib.helper.Logger;

class PluginLoader implements Runnable {

    final JavaScriptInterface jsInterface;

    final String url;

    PluginLoader(JavaScriptInterface jsInterface, String url) {
        this.jsInterface = jsInterface;
        this.url = url;
    }

    @Override
    public void run() {
        jsInterface.activity.webView.setVisibility(View.GONE);
        WebView webView = new WebView(jsInterface.activity);
        webView.setWebChromeClient(new PopupChromeClient(jsInterface.activity));
        webView.setWebViewClient(new TransferWebViewClient(jsInterface.activity));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if (jsInterface.activity.bankConfig != null && jsInterface.activity.bankConfig.useDesktopUserAgent()) {
            jsInterface.activity.setDesktopUserAgent(webView);
        }
        jsInterface.activity.configureWebView(webView);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        jsInterface.activity.rootLayout.addView(webView);
        jsInterface.activity.secondWebView = webView;

        // Failures while showing the reload controls are only logged, so the page still loads.
        try {
            jsInterface.activity.reloadButton.setVisibility(View.VISIBLE);
            if (jsInterface.activity.reloadMenuItem != null)
                jsInterface.activity.reloadMenuItem.setVisible(true);
        } catch (Exception e) {
            Logger.error(e);
        }

        // The interface is added before loadUrl so that the first loaded page can already reach
        // it.
        jsInterface.activity.secondWebView.addJavascriptInterface(new JavaScriptInterface(jsInterface.activity), "Android_Main");
        jsInterface.activity.secondWebView.loadUrl(url);
    }

}
