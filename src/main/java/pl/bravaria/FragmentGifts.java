/*
 * Collects a gift recipient's name, email and message, checks them, and passes them to
 * ActivityMain through its static GIFT_NAME, GIFT_EMAIL and GIFT_MESSAGE fields before calling
 * menuRefill(true). It implements ApiReferenceDelegate but starts no request itself, so every
 * callback except onConnectionLost is empty.
 */
package pl.bravaria;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentGifts extends Fragment implements ApiReferenceDelegate {
    EditText name;

    EditText email;

    EditText text;

    Button send;

    RelativeLayout loader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_gifts, null );

        loader = (RelativeLayout) root.findViewById(R.id.loader);
        loader.setVisibility(View.GONE);

        ((ActivityMain)getActivity()).setToolbarTitle(getResources().getString(R.string.navigation_gift));

        name = (EditText) root.findViewById(R.id.gift_name);
        email = (EditText) root.findViewById(R.id.gift_email);
        text = (EditText) root.findViewById(R.id.gift_multi);

        send = (Button) root.findViewById(R.id.gift_choose);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static fields are written only when every check passes, and before
                // menuRefill runs.
                if(checkForm()) {
                    ActivityMain.GIFT_NAME = name.getText().toString();
                    ActivityMain.GIFT_EMAIL = email.getText().toString();
                    ActivityMain.GIFT_MESSAGE = text.getText().toString();
                    ((ActivityMain)getActivity()).menuRefill(true);
                }
            }
        });

        return root;
    }

    /**
     * Checks every field without stopping at the first failure, so all errors appear at once;
     * returns false if any check failed.
     */
    public boolean checkForm() {
        boolean r = true;

        if(name.length() == 0) {
            r = false;
            name.setError(getResources().getString(R.string.error_empty));
        }

        if(text.length() == 0) {
            r = false;
            text.setError(getResources().getString(R.string.error_empty));
        }

        // An empty email gets only the empty-field error, because the pattern check below requires
        // length above zero.
        if(email.length() == 0) {
            r = false;
            email.setError(getResources().getString(R.string.error_empty));
        }

        if(email.length() > 0 && !Pattern.matches("^[a-zA-Z0-9._%+-]+@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,4}$", email.getText().toString())) {
            email.setError(getResources().getString(R.string.error_invalid_email_title));
            r = false;
        }

        return r;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

	@Override
    public void onJsonError(ApiReference ar,int statusCode, String error, String errorCode) {

    }

    @Override
    public void onJsonReturn(ApiReference ar, Header[] headres, JSONArray response) {

    }

    @Override
    public void onJsonReturn(ApiReference ar, Header[] headres, JSONObject response) {

    }

    @Override
    public void onApiError(ApiReference ar) {

    }

    @Override
    public void onConnectionLost() {
        ((ActivityMain)getActivity()).showOfflineDialog();
    }
}
