/*
 * Dialog button handler that retries by loading the stored URL into the web view it was created
 * with, then logs the retry at error level.
 */
package pl.allelin.p24lib;

import android.content.DialogInterface;
import android.webkit.WebView;

import pl.allelin.p24lib.helper.Logger;

class RetryClickListener implements DialogInterface.OnClickListener {

    final TransferActivity activity;

    final WebView webView;

    final String url;

    RetryClickListener(TransferActivity activity, WebView webView, String url) {
        this.activity = activity;
        this.webView = webView;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        webView.loadUrl(url);
        Logger.error(TransferActivity.TAG, "Spróbuj ponownie");
    }

}
