// Stand-in for the Facebook SDK's LoginManager: no network. logInWithReadPermissions starts an
// activity for a result with ACTION_LOGIN and the asked permissions in EXTRA_PERMISSIONS; whoever
// answers that intent plays Facebook. Its result comes back through CallbackManager:
// RESULT_OK with EXTRA_TOKEN (and optionally EXTRA_DECLINED_PERMISSIONS) gives onSuccess,
// RESULT_CANCELED gives onCancel, anything else (or EXTRA_ERROR) gives onError.
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
    /** String array list: the permissions asked for. */
    public static final String EXTRA_PERMISSIONS = "com.facebook.stub.PERMISSIONS";
    /** String: the access token of a successful login. */
    public static final String EXTRA_TOKEN = "com.facebook.stub.TOKEN";
    /** String array list: the permissions the user declined. */
    public static final String EXTRA_DECLINED_PERMISSIONS = "com.facebook.stub.DECLINED_PERMISSIONS";
    /** String: an error message; its presence makes the login fail. */
    public static final String EXTRA_ERROR = "com.facebook.stub.ERROR";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        callbackManager.setResultHandler(new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                deliver(resultCode, data);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        try {
            activity.startActivityForResult(intent, CallbackManager.REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onError(new FacebookException("No activity answers " + ACTION_LOGIN));
            }
        }
    }

    private void deliver(int resultCode, Intent data) {
        if (callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        if (resultCode != Activity.RESULT_OK || token == null || data.hasExtra(EXTRA_ERROR)) {
            String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            callback.onError(new FacebookException(error != null ? error : "Login failed"));
            return;
        }
        List<String> declined = data.getStringArrayListExtra(EXTRA_DECLINED_PERMISSIONS);
        HashSet<String> denied = new HashSet<String>();
        if (declined != null) {
            denied.addAll(declined);
        }
        callback.onSuccess(new LoginResult(new AccessToken(token), denied));
    }
}
