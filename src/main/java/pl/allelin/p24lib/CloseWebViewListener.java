/*
 * Dialog button handler that removes the secondary web view, if one exists, shows the main web
 * view again and points the bank helper and any current config back at it, then clears the saved
 * configs. The error view is hidden in both cases. PayClickListener also calls it directly with a
 * null dialog, which works because neither argument is read.
 */
package pl.allelin.p24lib;

import android.content.DialogInterface;
import android.view.View;

class CloseWebViewListener implements DialogInterface.OnClickListener {

    final PayClickListener parent;

    CloseWebViewListener(PayClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (parent.activity.secondWebView != null) {
            parent.activity.reloadButton.setVisibility(View.GONE);
            if (parent.activity.reloadMenuItem != null)
                parent.activity.reloadMenuItem.setVisible(false);

            parent.activity.webView.setVisibility(View.VISIBLE);
            // The view is detached from the layout before destroy(), since a WebView should not be
            // destroyed while it is still attached.
            parent.activity.rootLayout.removeView(parent.activity.secondWebView);
            parent.activity.secondWebView.removeAllViews();
            parent.activity.secondWebView.destroy();
            parent.activity.secondWebView.setVisibility(View.GONE);
            parent.activity.secondWebView = null;
            parent.activity.bankHelper.setWebView(parent.activity.webView);
            parent.activity.bankHelper.refresh();
            if (parent.activity.currentConfig != null) {
                parent.activity.currentConfig.setWebView(parent.activity.webView);
                parent.activity.currentConfig = null;
                parent.activity.savedConfig = null;
            }
        }
        parent.activity.hideErrorView();
    }

}
