// Stand-in for the Facebook SDK's FacebookSdk: no network, it only records that the app
// initialised it.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static boolean initialized = false;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
