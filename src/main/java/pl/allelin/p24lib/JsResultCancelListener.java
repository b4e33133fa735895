package pl.allelin.p24lib;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * WebChromeClient dialog cancel listener calling result.cancel(), for the cancel button and for
 * the dialog cancelled by back or an outside tap.
 */
class JsResultCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	
	final PopupChromeClient owner;
	final JsResult result;
	
	JsResultCancelListener(PopupChromeClient owner, JsResult result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		result.cancel();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		result.cancel();
	}

}
