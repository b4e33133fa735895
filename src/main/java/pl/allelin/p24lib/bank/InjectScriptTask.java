package pl.allelin.p24lib.bank;

class InjectScriptTask implements Runnable {
    final String scm;
    final BankWebScripts controller;

    InjectScriptTask(BankWebScripts bankWebScripts, String s) {
        controller = bankWebScripts;
        scm = s;
    }

    @Override
    public void run() {
        // The script text is placed between single quotes and added as a text node of a new script
        // element in the page head.
        String mainContent = "javascript:(function() {\n" +
                "   var script = document.createElement('script'); \n" +
                " var newContent = document.createTextNode('"+ scm + "'); \n" +
                " script.appendChild(newContent); \n " +
                " document.getElementsByTagName('head')[0].appendChild(script); \n" +
                " })()";
        controller.webView.loadUrl(mainContent);
    }
}
