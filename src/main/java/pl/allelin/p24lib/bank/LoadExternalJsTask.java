/*
 * Loads a plugin script into the page by URL. Unless P24_B.loadPluginJsExternally() returns true,
 * it appends a deferred script element with id 'scr' to the head; otherwise it passes the same URL
 * to Android_Main.loadJsExternally. A src of "x y?p=%s" ends as 'x%20y?p=' + (host+path) + ''.
 */
package pl.allelin.p24lib.bank;

class LoadExternalJsTask implements Runnable {
    final String src;
    final BankWebScripts controller;

    LoadExternalJsTask(BankWebScripts bankWebScripts, String s) {
        controller = bankWebScripts;
        src = s;
    }

    @Override
    public void run() {
        // %s becomes the current page host and path; spaces are URL-encoded
        String srcText = src.replace("%s", "#QY*(ASD").replace(" ", "%20").replace("#QY*(ASD", "' + (window.location.host+window.location.pathname) + '");
        String script = "if (!P24_B.loadPluginJsExternally()) { var head = document.getElementsByTagName('head')[0];"+
                " var js = document.createElement('script'); " +
                "js.type = 'text/javascript'; " +
                "js.src = '"+srcText+"'; "+
                "js.defer='defer'; "+
                "js.id='scr'; "+
                "head.appendChild(js);"+
                "} else { Android_Main.loadJsExternally('"+srcText+"'); }";

        // The script goes in as a format argument, so its %20 sequences are not read as format
        // specifiers.
        String mainContent = String.format("javascript:(function() {\n" +
                " %s " +
                "})()", script);

        controller.webView.loadUrl(mainContent);
    }
}
