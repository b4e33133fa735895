/*
 * Dialog button handler that ends the flow by calling the activity's finishWithResult instead of
 * plain finish().
 */
package pl.allelin.p24lib;

import android.content.DialogInterface;

class RefreshClickListener implements DialogInterface.OnClickListener {

    final TransferActivity activity;

    RefreshClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finishWithResult();
    }

}
