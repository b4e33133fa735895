package pl.allelin.p24lib;

/**
 * Runnable wykonujący przetworzenie html-a po wywołaniu go z JS.
 */
class JsHtmlRunnable implements Runnable {
	
	final JavaScriptInterface jsInterface;
	
	JsHtmlRunnable(JavaScriptInterface jsInterface) {
		this.jsInterface = jsInterface;
	}

	@Override
	public void run() {
		jsInterface.activity.processHtml(jsInterface.html);
	}
	
}
