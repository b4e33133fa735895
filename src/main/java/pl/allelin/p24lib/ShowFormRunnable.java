/*
 * UI-thread step posted by PluginParamsCallback once a payment form is parsed. It shows the back
 * button and menu item and marks the activity as cancelable.
 */
package pl.allelin.p24lib;

import android.view.View;

class ShowFormRunnable implements Runnable {

    final PluginParamsCallback parent;

    ShowFormRunnable(PluginParamsCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.activity.backButton.setVisibility(View.VISIBLE);
        if (parent.activity.backMenuItem != null)
            parent.activity.backMenuItem.setVisible(true);
        parent.activity.cancelable = true;
    }
}
