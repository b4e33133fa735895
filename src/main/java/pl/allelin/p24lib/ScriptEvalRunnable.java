/*
 * Runs a prepared script in the activity's second WebView by loading a javascript: URL that passes
 * the script to eval as a single-quoted string.
 */
package pl.allelin.p24lib;

/**
 * Runnable realizujący osobne ładowanie skryptu js w klasie.
 */
class ScriptEvalRunnable implements Runnable {
	
	final ScriptEvalTask task;
	final String script;
	
	ScriptEvalRunnable(ScriptEvalTask task, String script) {
		this.task = task;
		this.script = script;
	}

	@Override
	public void run() {
		String url = String.format("javascript:(function() {eval('%s'); })()", script);
		task.activity.secondWebView.loadUrl(url);
	}
	
}
