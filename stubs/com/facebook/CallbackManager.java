// Stand-in for the Facebook SDK's CallbackManager: the activity hands it every activity result,
// and it passes the one for REQUEST_CODE to the handler that LoginManager registered.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    /** The request code LoginManager starts the login activity with. */
    public static final int REQUEST_CODE = 7100;

    public interface ResultHandler {
        void onResult(int resultCode, Intent data);
    }

    private ResultHandler handler;

    public void setResultHandler(ResultHandler handler) {
        this.handler = handler;
    }

    /** Returns true when the result was the login's and went to the handler. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || handler == null) {
            return false;
        }
        handler.onResult(resultCode, data);
        return true;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
