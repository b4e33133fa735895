package pl.allelin.p24lib;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * WebChromeClient dialog cancel listener calling result.cancel().
 */
class JsResultCancelListener implements DialogInterface.OnClickListener {
	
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

}
