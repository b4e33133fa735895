/*
 * Click listener that closes the transfer screen by finishing the activity it was built with.
 */
package pl.allelin.p24lib;

import android.view.View;

class CloseClickListener implements View.OnClickListener {

    final TransferActivity activity;

    CloseClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }

}
