/*
 * Dialog button listener that finishes the given TransferActivity whichever button or dialog
 * triggers it.
 */
package pl.allelin.p24lib;

import android.content.DialogInterface;

/**
 * Dialog listener closing the activity on click.
 */
class FinishClickListener implements DialogInterface.OnClickListener {
	
	final TransferActivity activity;
	
	FinishClickListener(TransferActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}

}
