/*
 * Shows one saved payment card from the fragment arguments and lets the user delete it or switch
 * its auto-refill on and off through the REST API. Each action shows the loader, creates a fresh
 * ApiReference with this fragment as delegate and keeps it in its own field. onJsonReturn compares
 * the returning reference with those fields to tell which request answered. A confirmed delete
 * leaves the screen, and auto-refill replies set the checkbox from the reply's message.
 */
package pl.bravaria;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bravaria.core.Database;

public class FragmentCard extends Fragment implements ApiReferenceDelegate {
    String id;

    String name;

    String number;

    String exp;

    /**
     * Starting state of the checkbox, taken from the "refill" argument; Bundle.getBoolean gives
     * false when the key is absent.
     */
    boolean refill = false;

    CheckBox crefill;

    /**
     * arDelete, arDeleteAuto and arSet are compared by identity in onJsonReturn; each is replaced
     * on every new request of its kind and stays null until one is made.
     */
    private ApiReference arDelete;

    private ApiReference arDeleteAuto;

    private ApiReference arSet;

    private RelativeLayout loader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must be non-null, so the fragment has to be created with a Bundle
        // carrying id, name, number, exp and refill.
        this.id = getArguments().getString("id");
        this.name = getArguments().getString("name");
        this.number = getArguments().getString("number");
        this.exp = getArguments().getString("exp");

        this.refill = getArguments().getBoolean("refill");


        // No parent is passed, so the view is not attached here; the returned root is what the
        // fragment manager adds.
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_card, null );

        loader = (RelativeLayout) root.findViewById(R.id.loader);
        // Hidden until a request starts; each request shows it and every JSON reply or JSON error
        // hides it again.
        loader.setVisibility(View.GONE);

        Button delete = (Button) root.findViewById(R.id.card_delete);
        TextView tname = (TextView) root.findViewById(R.id.card_name);
        TextView tnumber = (TextView) root.findViewById(R.id.card_number);
        TextView texp = (TextView) root.findViewById(R.id.card_exp);

        crefill = (CheckBox) root.findViewById(R.id.card_refill);
        // Set before the listener is attached, so restoring the saved state does not send a
        // request.
        crefill.setChecked(refill);

        tname.setText(name);
        tnumber.setText(number);
        texp.setText(exp);

        // Runs on every real change of the checked state, including changes made by setChecked in
        // onJsonReturn; setChecked with the current state does not call it.
        crefill.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    setAutoRefill(id);
                } else {
                    deleteAutoRefill();
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion always goes through the confirmation dialog; only its yes button
                // reaches deleteCard.
                showConfirm(id);
            }
        });

        ((ActivityMain)getActivity()).setToolbarTitle(getResources().getString(R.string.navigation_card));

        return root;
    }

    /**
     * Sends DELETE to user/credit_cards/{id} with the stored token as a query parameter; the reply
     * lands in the arDelete branch of onJsonReturn.
     */
    public void deleteCard(String id) {
        loader.setVisibility(View.VISIBLE);
        arDelete = new ApiReference(this);
        arDelete.deleteREST(ActivityMain.API_URL + "user/credit_cards/"+id+"?token=" + Database.getInstance(getActivity().getApplicationContext()).getToken());
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Destroys each ApiReference this fragment created; fields for requests never made are null
     * and skipped.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();

        if(arDelete != null)
            arDelete.destroy();

        if(arSet != null)
            arSet.destroy();

        if(arDeleteAuto != null)
            arDeleteAuto.destroy();
    }
     
    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

	/**
	 * Any failed request only hides the loader; the checkbox keeps the state the user gave it.
	 */
	@Override
    public void onJsonError(ApiReference ar,int statusCode, String error, String errorCode) {
        loader.setVisibility(View.GONE);
    }

    @Override
    public void onJsonReturn(ApiReference ar, Header[] headres, JSONArray response) {

    }

    @Override
    public void onJsonReturn(ApiReference ar, Header[] headres, JSONObject response) {
        loader.setVisibility(View.GONE);


        if(arDelete == ar) {
            try {
                if(response.getString("message").equals("ok")) {
                    // Leaves the card screen only when the server answers with message "ok".
                    getActivity().onBackPressed();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if(ar == arDeleteAuto) {
                try {
                    if(response.getString("message").equals("ok")) {
                        ((ActivityMain)getActivity()).showDialog(getResources().getString(R.string.card_auto_refill_off));
                        crefill.setChecked(false);
                    } else {
                        crefill.setChecked(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if( ar == arSet){
                try {
                    if(response.getString("message").equals("ok")) {
                        crefill.setChecked(true);
                        ((ActivityMain)getActivity()).showDialog(getResources().getString(R.string.card_auto_refill_on));
                    } else {
                        crefill.setChecked(false);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onApiError(ApiReference ar) {

    }

    /**
     * Unlike setAutoRefill, the URL carries no card id, only the token.
     */
    public void deleteAutoRefill() {
        loader.setVisibility(View.VISIBLE);
        arDeleteAuto = new ApiReference(this);
        arDeleteAuto.deleteREST(ActivityMain.API_URL + "user/credit_cards/unset_auto_refill?token=" + Database.getInstance(getActivity().getApplicationContext()).getToken());
    }

    /**
     * Uses getREST, which also takes the application context, for
     * user/credit_cards/{id}/set_auto_refill.
     */
    public void setAutoRefill(String id) {
        loader.setVisibility(View.VISIBLE);
        arSet = new ApiReference(this);
        arSet.getREST(getActivity().getApplicationContext(), ActivityMain.API_URL + "user/credit_cards/"+id+"/set_auto_refill?token=" + Database.getInstance(getActivity().getApplicationContext()).getToken());
    }

    @Override
    public void onConnectionLost() {
        ((ActivityMain)getActivity()).showOfflineDialog();
    }

    /**
     * id is final so the anonymous listener can capture it; the yes button dismisses the dialog
     * before deleting, the no button only dismisses.
     */
    public void showConfirm(final String id) {
        final Dialog d = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        d.setContentView(R.layout.dialog_delete);
        Button t = (Button) d.findViewById(R.id.dialog_logout_y);
        Button n = (Button) d.findViewById(R.id.dialog_logout_n);

        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                deleteCard(id);
            }
        });

        n.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });

        d.show();
    }
}
