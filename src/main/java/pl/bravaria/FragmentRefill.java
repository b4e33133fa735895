/*
 * Plan-purchase entry screen. Two buttons hand a tier name to the host activity's openRefillPlan,
 * and a contact link opens an email draft about changing plan. onCreateView reads static state on
 * ActivityMain once: an unlimited plan with no gift email replaces the button menu with a
 * switch-information panel. The ApiReferenceDelegate callbacks only route errors and lost
 * connections to the activity's dialogs, since this class starts no request.
 */
package pl.bravaria;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentRefill extends Fragment implements ApiReferenceDelegate {
    LinearLayout menu;
    private LinearLayout lay;
    private TextView contact;
    private TextView switch_info;
    String gift_name;
    String gift_email;
    String gift_message;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button basic;
        Button premium;
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_refill, null);
        basic=(Button)root.findViewById(R.id.refill_basic);
        premium=(Button)root.findViewById(R.id.refill_premium);
        menu=(LinearLayout)root.findViewById(R.id.refill_menu);
        switch_info=(TextView)root.findViewById(R.id.refill_switch);
        contact=(TextView)root.findViewById(R.id.refill_contact);
        lay=(LinearLayout)root.findViewById(R.id.refill_switch_layout);
        // Hidden by default; only the unlimited branch below makes it visible.
        lay.setVisibility(View.GONE);
        // Example: PLAN_TYPE "unlimited" with GIFT_EMAIL "" hides the menu, while any other plan
        // type or a non-empty gift email leaves the menu showing.
        if(ActivityMain.PLAN_TYPE.equals("unlimited") && ActivityMain.GIFT_EMAIL.equals("")) {
            menu.setVisibility(View.GONE);
            lay.setVisibility(View.VISIBLE);
            // PLAN "1" and "2" each pick their own unlimited message; "0" or any other value keeps
            // the text from the layout.
            if(ActivityMain.PLAN.equals("0"))
            {

            }
            else if(ActivityMain.PLAN.equals("1"))
            {
                switch_info.setText(getResources().getString(R.string.refill_info_switch_basic_unlimited));
            }
            else if(ActivityMain.PLAN.equals("2"))
            {
                switch_info.setText(getResources().getString(R.string.refill_info_switch_premium_unlimited));
            }
        }
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a mailto draft to the address stored in resources; ACTION_SENDTO limits
                // the chooser to email apps.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getResources().getString(R.string.contact_change_plan_email), null));
                // The subject is the resource text, a dash, then ActivityMain.USERNAME, e.g.
                // "subject - name".
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.contact_change_plan_subject)+" - "+ActivityMain.USERNAME);
                emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.contact_change_plan_body));
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email)));
            }
        });
        // The tier strings passed here must match the values FragmentRefillPlan compares in
        // setDesc and setOffer, "basic" and "premium"; any other string shows no tier there.
        basic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain)getActivity()).openRefillPlan("basic");
            }
        });
        premium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain)getActivity()).openRefillPlan("premium");
            }
        });

        ((ActivityMain)getActivity()).setToolbarTitle(getResources().getString(R.string.navigation_buy_plan));
        return root;
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onJsonError(ApiReference ar, int statusCode, String error, String errorCode) {
        ((ActivityMain)getActivity()).showDialog(errorCode);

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
