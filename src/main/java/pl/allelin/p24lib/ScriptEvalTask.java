/*
 * Downloads a script in the background, then on the UI thread queues it for evaluation in the
 * activity's second WebView. The URL is the first execute argument. A null or empty download, or a
 * missing second WebView, is dropped silently.
 */
package pl.allelin.p24lib;

import android.os.AsyncTask;
import android.text.TextUtils;

import pl.allelin.p24lib.util.CryptoUtils;

/**
 * Task wykonujący pobieranie oraz uruchamianie skryptu js
 * w kontekście second webview.
 */
class ScriptEvalTask extends AsyncTask<String, Void, String> {
	
	final TransferActivity activity;
	
	ScriptEvalTask(TransferActivity activity) {
		super();
		
		this.activity = activity;
	}
	
	protected String fetchScript(String... params) {
		String url = params[0];
		return CryptoUtils.fetchUrl(url);
	}
	
	protected void evaluateScript(String script) {
		// Single quotes are turned into double quotes and line breaks removed because
		// ScriptEvalRunnable embeds the text in a one-line, single-quoted eval string.
		if (!TextUtils.isEmpty(script) && activity.secondWebView != null) {
			// executes script in webview
			final String scr = script.replace("'", "\"").replace("\r", "").replace("\n", "");
			activity.secondWebView.post(new ScriptEvalRunnable(this, scr));
		}
	}
	
	@Override
	protected String doInBackground(String... params) {
		return fetchScript(params);
	}

	protected void onPostExecute(String result) {
		evaluateScript(result);
	}

}
