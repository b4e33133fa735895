/*
 * Dialog button handler that records the value 2 as the store-login-data choice through
 * ChoiceHelper; it is the counterpart of OptionOneClickListener.
 */
package pl.allelin.p24lib;

import android.content.DialogInterface;

import pl.allelin.p24lib.helper.ChoiceHelper;

class OptionTwoClickListener implements DialogInterface.OnClickListener {

    final TransferActivity activity;

    OptionTwoClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ChoiceHelper.setStoreLoginDataChoice(activity, 2);
    }

}
