package pl.allelin.p24lib.bank;

class ScriptRunTask implements Runnable {
    final String script;
    final BankWebScripts controller;

    ScriptRunTask(BankWebScripts bankWebScripts, String s) {
        controller = bankWebScripts;
        script = s;
    }

    @Override
    public void run() {
        // Runs the script in the page the controller's WebView shows when the task runs.
        controller.webView.loadUrl("javascript:" + script);
    }
}
