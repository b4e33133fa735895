/*
 * Dialog confirmation handler that fills in a credentials object with the typed password, saves it
 * through the activity's credentials store and writes the login and password into the current bank
 * config.
 */
package pl.allelin.p24lib;

import android.content.DialogInterface;
import android.widget.EditText;

import pl.allelin.p24lib.util.Credentials;

class CredentialsSaveListener implements DialogInterface.OnClickListener {

    final TransferActivity activity;

    final EditText editText;

    final Credentials credentials;

    CredentialsSaveListener(TransferActivity activity, EditText editText, Credentials credentials) {
        this.activity = activity;
        this.editText = editText;
        this.credentials = credentials;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This mutates the passed Credentials, and activity.currentConfig must be non-null by this
        // point.
        credentials.password = editText.getText().toString();
        activity.credentialsStore.save(activity.currentConfig, credentials, activity);
        activity.currentConfig.writeCredentials(credentials.login, credentials.password);
    }

}
