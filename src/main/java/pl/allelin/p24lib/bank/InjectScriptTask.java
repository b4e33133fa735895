package pl.allelin.p24lib.bank;

import org.json.JSONObject;

class InjectScriptTask implements Runnable {
    final String script;
    final BankWebScripts controller;

    InjectScriptTask(BankWebScripts bankWebScripts, String s) {
        controller = bankWebScripts;
        script = s;
    }

    @Override
    public void run() {
        // The script text, quoted as a string literal (with % escaped, since the javascript: URL is
        // decoded), is added as a text node of a new script element in the page head.
        String mainContent = "javascript:(function() {\n" +
                "   var script = document.createElement('script'); \n" +
                " var newContent = document.createTextNode(" + JSONObject.quote(script).replace("%", "%25") + "); \n" +
                " script.appendChild(newContent); \n " +
                " document.getElementsByTagName('head')[0].appendChild(script); \n" +
                " })()";
        controller.webView.loadUrl(mainContent);
    }
}
