package pl.allelin.p24lib;

/**
 * Runnable wywołujący showErrorView() aktywności po wywołaniu z JS.
 */
class JsCallbackRunnable implements Runnable {
	
	final JavaScriptInterface jsInterface;
	
	JsCallbackRunnable(JavaScriptInterface jsInterface) {
		this.jsInterface = jsInterface;
	}

	@Override
	public void run() {
		jsInterface.activity.showErrorView();
	}
	
}
