/*
 * Lets the user browse the refill packages of one tier and switch between the basic and premium
 * tiers. onCreateView reads the starting tier once, wires the tier buttons and pager arrows, and
 * calls getPackages; onJsonReturn then fills dataBasic and dataPremium and calls setOffer to build
 * the pager for the current tier. plan_type is the state they share: the tier buttons set it, then
 * call setDesc for the header and setOffer for the pager, and both do nothing for any value other
 * than "basic" or "premium". setOffer hides the pager behind a switch-information panel when the
 * account's plan, refills and gift email meet its condition.
 */
package pl.bravaria;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bravaria.adapters.AdapterPlan;
import pl.bravaria.core.MultiViewPager;

public class FragmentRefillPlan extends Fragment implements ApiReferenceDelegate {
    TextView type;
    Button basic,premium;
    /**
     * Starts empty, so setDesc and setOffer change nothing until the arguments or a button set a
     * tier.
     */
    String plan_type="";
    private MultiViewPager mViewPager;
    /**
     * One map per package with keys amount, price, expiration, id and, when sent,
     * price_discounted; cleared in onCreateView and appended in onJsonReturn.
     */
    private LinkedList<HashMap<String,String>> dataBasic=new LinkedList<>();
    private LinkedList<HashMap<String,String>> dataPremium=new LinkedList<>();
    private LinearLayout lay;
    private TextView contact;
    private TextView switch_info;
    /**
     * Stops a view rebuilt on the same instance from resetting a tier picked with the buttons back
     * to the argument's tier.
     */
    boolean argumentsRead=false;
    ImageView prev,next;
    private RelativeLayout loader;
    /**
     * The one request this fragment holds; it is destroyed before being replaced and in onDestroy.
     */
    ApiReference arPackages;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both lists are reloaded by getPackages below; clearing first stops a rebuilt view from
        // showing each package twice.
        dataBasic.clear();
        dataPremium.clear();
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_refill_plan, null);
        if(!argumentsRead)
        {
            plan_type=getArguments().getString("type");
            argumentsRead=true;
        }
        loader=(RelativeLayout)root.findViewById(R.id.loader);
        // Starts hidden; getPackages shows it and every response callback hides it.
        loader.setVisibility(View.GONE);
        switch_info=(TextView)root.findViewById(R.id.refill_switch);
        contact=(TextView)root.findViewById(R.id.refill_contact);
        lay=(LinearLayout)root.findViewById(R.id.refill_switch_layout);
        lay.setVisibility(View.GONE);
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getResources().getString(R.string.contact_change_plan_email), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.contact_change_plan_subject)+" - "+ActivityMain.USERNAME);
                emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.contact_change_plan_body));
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email)));
            }
        });
        prev=(ImageView)root.findViewById(R.id.refill_plan_prev);
        next=(ImageView)root.findViewById(R.id.refill_plan_next);
        type=(TextView)root.findViewById(R.id.refill_plan_type);
        basic=(Button)root.findViewById(R.id.refill_plan_basic);
        premium=(Button)root.findViewById(R.id.refill_plan_premium);
        mViewPager=(MultiViewPager)root.findViewById(R.id.reffil_plan_view_pager);
        // Keeps three pages attached beside the current one, matching the three positions the
        // arrow listeners allow.
        mViewPager.setOffscreenPageLimit(3);
        basic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plan_type="basic";
                // If the packages response has not arrived yet, setOffer builds the pager from an
                // empty list.
                setDesc();
                setOffer();
            }
        });
        premium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plan_type="premium";
                setDesc();
                setOffer();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current_page=mViewPager.getCurrentItem();
                // Arrows move only within indices 0 to 2, so pages past the third are reached only
                // by swiping.
                if(current_page<2) {
                    mViewPager.setCurrentItem(current_page + 1, true);
                }
            }
        });
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current_page=mViewPager.getCurrentItem();
                if(current_page>0) {
                    mViewPager.setCurrentItem(current_page - 1, true);
                }

            }
        });
        ((ActivityMain)getActivity()).setToolbarTitle(getResources().getString(R.string.navigation_buy_plan));
        // The pager is not built here; it is filled only when onJsonReturn calls setOffer.
        getPackages();
        setDesc();
        return root;
    }
    public void getPackages() {
        loader.setVisibility(View.VISIBLE);
        if(arPackages!=null)
        {
            arPackages.destroy();
        }
        arPackages = new ApiReference(this);
        // The session token is sent as a query parameter, and the result comes back through this
        // fragment's delegate methods.
        arPackages.getREST(getActivity().getApplicationContext(), ActivityMain.API_URL + "packages?token="+ActivityMain.TOKEN);
    }
    public void setDesc()
    {

        // The chosen tier's button gets the confirm background and white text, the other gets the
        // white background and black text, and the header shows that tier's description.
        if(plan_type.equals("basic"))
        {
            basic.setBackgroundResource(R.drawable.confirm);
            premium.setBackgroundResource(R.drawable.refill_white_button);
            premium.setTextColor(Color.parseColor("#000000"));
            basic.setTextColor(Color.parseColor("#ffffff"));
            type.setText(getResources().getString(R.string.refill_info_basic));
        }
        else if(plan_type.equals("premium"))
        {
            premium.setBackgroundResource(R.drawable.confirm);
            basic.setBackgroundResource(R.drawable.refill_white_button);
            basic.setTextColor(Color.parseColor("#000000"));
            premium.setTextColor(Color.parseColor("#ffffff"));
            type.setText(getResources().getString(R.string.refill_info_premium));
        }
    }
    public void setOffer()
    {
        if(plan_type.equals("premium")) {
            AdapterPlan pagerAdapter = new AdapterPlan(getActivity(), getActivity().getApplicationContext(), dataPremium, getResources().getString(R.string.refill_premium));
            mViewPager.setAdapter(pagerAdapter);
            // Opens on the middle page, index 1, animated.
            mViewPager.setCurrentItem(1,true);
            // Example: PLAN "1", REFILLS "3" and GIFT_EMAIL "" hide the pager and arrows and show
            // the switch text; REFILLS "0" or any gift email keeps the pager.
            if(ActivityMain.PLAN.equals("1") && !ActivityMain.REFILLS.equals("0") && ActivityMain.GIFT_EMAIL.equals("")) {
                // INVISIBLE keeps the pager's space in the layout, while the arrows are removed
                // with GONE.
                mViewPager.setVisibility(View.INVISIBLE);
                prev.setVisibility(View.GONE);
                next.setVisibility(View.GONE);
                lay.setVisibility(View.VISIBLE);
                switch_info.setText(getResources().getString(R.string.basic_plan_switch_to_premium_info));
            }
            else
            {
                mViewPager.setVisibility(View.VISIBLE);
                prev.setVisibility(View.VISIBLE);
                next.setVisibility(View.VISIBLE);
                lay.setVisibility(View.GONE);
            }
        }
        else if(plan_type.equals("basic"))
        {
            AdapterPlan pagerAdapter=new AdapterPlan(getActivity(),getActivity().getApplicationContext(),dataBasic,getResources().getString(R.string.refill_basic));
            mViewPager.setAdapter(pagerAdapter);

            mViewPager.setCurrentItem(1,true);
            // Mirror of the premium check, triggered by PLAN "2" when viewing basic.
            if(ActivityMain.PLAN.equals("2") && !ActivityMain.REFILLS.equals("0") && ActivityMain.GIFT_EMAIL.equals("")) {
                mViewPager.setVisibility(View.INVISIBLE);
                prev.setVisibility(View.GONE);
                next.setVisibility(View.GONE);
                lay.setVisibility(View.VISIBLE);
                switch_info.setText(getResources().getString(R.string.premium_plan_switch_to_basic_info));
            }
            else
            {
                mViewPager.setVisibility(View.VISIBLE);
                prev.setVisibility(View.VISIBLE);
                next.setVisibility(View.VISIBLE);
                lay.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the outstanding packages request, if any, when the fragment goes away.
        if(arPackages!=null)
        {
            arPackages.destroy();
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onJsonError(ApiReference ar, int statusCode, String error, String errorCode) {
        // Errors only hide the loader; lists and pager keep whatever they held.
        loader.setVisibility(View.GONE);
    }

    @Override
    public void onJsonReturn(ApiReference ar, Header[] headres, JSONArray response) {
        // An array response is not used here beyond hiding the loader.
        loader.setVisibility(View.GONE);
    }

    @Override
    public void onJsonReturn(ApiReference ar, Header[] headres, JSONObject response) {
        loader.setVisibility(View.GONE);
        try {
            // Expects an object with packages.basic and packages.premium arrays; a missing key or
            // field throws JSONException, which stops parsing partway, keeps rows already added
            // and skips setOffer.
            JSONObject pack=response.getJSONObject("packages");
            JSONArray basic=pack.getJSONArray("basic");
            JSONArray premium=pack.getJSONArray("premium");
            for(int i=0;i<basic.length();i++ )
            {
                JSONObject o=basic.getJSONObject(i);
                HashMap<String,String> item=new HashMap<>();
                // The server's coffees_count is stored under amount, and getString turns numeric
                // values into text.
                item.put("amount",o.getString("coffees_count"));
                item.put("price",o.getString("price"));
                item.put("expiration",o.getString("expiration"));
                item.put("id",o.getString("id"));
                // The discount key is added only when the package has one, so readers must allow
                // it to be absent.
                if(o.has("price_discounted")) {
                    item.put("price_discounted", o.getString("price_discounted"));
                }
                dataBasic.add(item);
            }
            for(int i=0;i<premium.length();i++ )
            {
                JSONObject o=premium.getJSONObject(i);
                HashMap<String,String> item=new HashMap<>();
                item.put("amount",o.getString("coffees_count"));
                item.put("price",o.getString("price"));
                item.put("expiration",o.getString("expiration"));
                item.put("id",o.getString("id"));
                if(o.has("price_discounted")) {
                    item.put("price_discounted", o.getString("price_discounted"));
                }
                dataPremium.add(item);
            }
            // Runs after both lists are filled, so switching tier later reuses them without
            // another request.
            setOffer();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onApiError(ApiReference ar) {
        loader.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionLost() {
        ((ActivityMain)getActivity()).showOfflineDialog();
    }
}
