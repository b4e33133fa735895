/*
 * Shows one merchant's header and menu from the local database, lets the user pick a drink on a
 * wheel and an option on a paging view, and asks the server whether the merchant can sell before
 * opening the checkout screen. onCreateView wires the views and listeners, then getMerchant fills
 * the header and getMenu fills the wheel, picks the first drink and calls getMenuOption to fill
 * the pager. The checkout button calls checkMerchant, whose reply arrives in onJsonReturn (opens
 * checkout) or onJsonError (builds an error message). The favourite icon sends a like or unlike
 * request and updates the local favourites table only when the server answers "ok". The selected
 * drink and option ids and their names live in fields shared by the listeners and the callbacks.
 */
package pl.bravaria;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedList;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bravaria.adapters.AdapterMenu;
import pl.bravaria.adapters.AdapterMenuOption;
import pl.bravaria.core.Database;
import pl.bravaria.core.MultiViewPager;

/**
 * Acts as the delegate for every ApiReference it creates, so all responses come back through the
 * onJson… callbacks and are told apart by comparing the responding reference with the fields
 * below.
 */
public class FragmentMerchant extends Fragment implements ApiReferenceDelegate {
    private TextView address;
    private TextView name;
    private TextView unavailable;
    private TextView distance;
    /**
     * Read from the fragment arguments once; every database query and API path in this class is
     * keyed on it.
     */
    private String id_merchant;
    private Button checkout;
    private ImageView back;
    private ImageView favs;
    private RelativeLayout favBack;
    private RelativeLayout loader;
    private ImageView logo;
    /**
     * Kept as fields so the callbacks can recognise the reply by reference equality and onDestroy
     * can destroy them; each new request replaces the previous reference.
     */
    private ApiReference arCheck, arCheckout;
    private MultiViewPager mViewPager;
    /**
     * Tagged with setIdMerchant so onJsonReturn can route their replies to the favourites branch.
     */
    ApiReference like, unlike;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * An empty string means no drink can be bought at the current wheel position; the checkout
     * click listener tests this before reading an option.
     */
    private String checkout_drink_id;
    private String checkout_drink_option_id;
    /**
     * Display names of the chosen drink and option, passed to the checkout screen and shown on the
     * receipt.
     */
    private String receipt_drink;
    private String receipt_drink_option;
    private String receipt_merchant_name;
    int menuHeight;
    WheelView wheel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.fragment_merchant, container, false);
        // The fragment must be created with an arguments bundle holding "id_merchant".
        id_merchant = getArguments().getString("id_merchant");
        address = (TextView) root.findViewById(R.id.merchants_address);
        name = (TextView) root.findViewById(R.id.merchants_name);
        logo = (ImageView) root.findViewById(R.id.merchants_logo);
        back = (ImageView) root.findViewById(R.id.merchants_back);

        ((ActivityMain) getActivity()).setToolbarCoffee();
        ((ActivityMain) getActivity()).setToolbarBackIcon(true);


        unavailable = (TextView) root
                .findViewById(R.id.merchant_menu_unavailable);
        unavailable.setVisibility(View.GONE);
        favs = (ImageView) root.findViewById(R.id.merchants_favs);
        distance = (TextView) root.findViewById(R.id.merchants_distance);
        favBack = (RelativeLayout) root.findViewById(R.id.merchants_favs_back);
        wheel = (WheelView) root.findViewById(R.id.merchant_wheel);

        wheel.setWheelBackground(R.drawable.wheel_bg_holo);

        wheel.setWheelForeground(R.drawable.wheel_val_holo);

        wheel.setShadowColor(Color.WHITE, 0x88FFFFFF, 0xFFFFFF);

        checkout = (Button) root.findViewById(R.id.merchant_checkout);

        loader = (RelativeLayout) root.findViewById(R.id.loader);

        loader.setVisibility(View.GONE);
        mViewPager = (MultiViewPager) root
                .findViewById(R.id.merchant_view_pager);
        mViewPager.setOffscreenPageLimit(8);

        // Must run before any listener fires: the checkout listener calls equals on
        // checkout_drink_id, which would fail if it were still null.
        resetCheckOut();

        ImageView details = (ImageView) root.findViewById(R.id.merchants_info);
        details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain) getActivity()).openMerchantDetails(id_merchant);
            }
        });

        checkout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty TOKEN is treated as not logged in, and a login dialog is shown instead
                // of any request.
                if (ActivityMain.TOKEN.equals("")) {
                    ((ActivityMain) getActivity()).showDialog("Zaloguj się");
                } else {
                    // The option id is read from the pager's current page at click time rather
                    // than on page change; the cast holds because a drink id is set only by paths
                    // that also call getMenuOption, which installs an AdapterMenuOption.
                    if (!checkout_drink_id.equals("")) {
                        int pos = mViewPager.getCurrentItem();
                        checkout_drink_option_id = ((AdapterMenuOption) mViewPager
                                .getAdapter()).getDrinkId(pos);
                        receipt_drink_option = ((AdapterMenuOption) mViewPager
                                .getAdapter()).getDrinkName(pos);

                        checkMerchant();
                    } else {
                        // With no drink selectable, the plan-change dialog is offered only when
                        // the unavailable label is showing; otherwise the click does nothing.
                        if (unavailable.getVisibility() == View.VISIBLE) {

                            showUnlimitedAlert();
                        }
                    }
                }
            }
        });

        favBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageFavs(id_merchant);
            }
        });

        // Both loads read the local database synchronously on the UI thread, so the views are
        // filled before the fragment is shown.
        getMerchant(id_merchant);

        getMenu();

        return root;
    }

    /**
     * Chooses the icon from the local favourites table, not the server; onResume calls it so the
     * icon follows changes made on other screens.
     */
    public void checkFav() {
        if (Database.getInstance(getActivity().getApplicationContext()).isFav(
                id_merchant)) {
            favs.setImageResource(R.drawable.ic_like);
        } else {
            favs.setImageResource(R.drawable.ic_liked);
        }
    }

    /**
     * Clears both ids to "", the value the checkout listener reads as "nothing selected".
     */
    public void resetCheckOut() {
        checkout_drink_id = "";
        checkout_drink_option_id = "";
    }

    /**
     * The direction of the toggle comes from the local table, and that table changes only after
     * the server confirms in onJsonReturn, so the icon and the table stay in step.
     */
    public void manageFavs(String id_merchant) {
        if (Database.getInstance(getActivity()).isFav(id_merchant)) {
            unlikeMerchant(id_merchant);
        } else {
            likeMerchant(id_merchant);
        }
    }

    /**
     * POSTs the token and merchant id to the like endpoint; the "like" tag set by setIdMerchant is
     * what onJsonReturn checks to add the favourite. A JSONException while building the body sends
     * nothing and shows nothing.
     */
    public void likeMerchant(String id) {
        if (!ActivityMain.TOKEN.equals("")) {

            JSONObject params = new JSONObject();
            try {
                params.put("token", ActivityMain.TOKEN);
                params.put("id", id);
                like = new ApiReference(this);
                like.setIdMerchant(id, "like");
                like.postREST(
                        getActivity(),
                        ActivityMain.API_URL + "user/merchants/"
                                + id + "/like", params);
            } catch (JSONException e) {
            }
        } else {
            ((ActivityMain) getActivity()).showDialog("Zaloguj sie");
        }
    }

    /**
     * Sends a DELETE to the unlike endpoint with the token in the query string; the "unlike" tag
     * makes onJsonReturn delete the favourite on success.
     */
    public void unlikeMerchant(String id) {
        if (!ActivityMain.TOKEN.equals("")) {

            JSONObject params = new JSONObject();
            try {
                params.put("token", ActivityMain.TOKEN);
                params.put("id", id);

                unlike = new ApiReference(this);
                unlike.setIdMerchant(id, "unlike");
                unlike.deleteREST(ActivityMain.API_URL
                        + "user/merchants/" + id + "/unlike?token="
                        + ActivityMain.TOKEN);
            } catch (JSONException e) {
            }
        } else {
            ((ActivityMain) getActivity()).showDialog("Zaloguj sie");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkFav();
    }

    /**
     * Destroys every request this fragment may still have in flight, so none of them reports back
     * once the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (arCheck != null) {
            arCheck.destroy();
        }
        if (arCheckout != null) {
            arCheckout.destroy();
        }
        if (like != null) {
            like.destroy();
        }
        if (unlike != null) {
            unlike.destroy();
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Shows the loader and asks whether the merchant can sell right now; the loader is hidden in
     * whichever callback answers, and the reply is matched by ar == arCheck.
     */
    public void checkMerchant() {
        if (!ActivityMain.TOKEN.equals("")) {
            loader.setVisibility(View.VISIBLE);
            arCheck = new ApiReference(this);
            arCheck.getREST(
                    getActivity().getApplicationContext(),
                    ActivityMain.API_URL + "merchants/" + id_merchant
                            + "/marketable" + "?token=" + ActivityMain.TOKEN);
        } else {
            ((ActivityMain) getActivity()).showDialog("Zaloguj sie");
        }
    }

    /**
     * Posts a nested transaction object holding merchant_id, drink_id and option_id under
     * "transaction", next to the token; without a token it does nothing, and the loader is not
     * shown.
     */
    public void checkout() {
        if (!ActivityMain.TOKEN.equals("")) {
            loader.setVisibility(View.VISIBLE);
            JSONObject params = new JSONObject();
            try {
                params.put("token", ActivityMain.TOKEN);
                JSONObject transaction = new JSONObject();

                transaction.put("merchant_id", id_merchant);
                transaction.put("drink_id", checkout_drink_id);
                transaction.put("option_id", checkout_drink_option_id);

                params.put("transaction", transaction);

                arCheckout = new ApiReference(this);
                arCheckout.postREST(getActivity(), ActivityMain.API_URL
                        + "transactions", params);
            } catch (JSONException e) {

            }
        }
    }

    /**
     * Walks every row of the cursor, and each row overwrites the header texts and images, so with
     * several rows the last one wins; an empty or null cursor leaves the header blank.
     */
    public void getMerchant(String id_merchant) {
        LinkedList<HashMap<String, String>> data = new LinkedList<HashMap<String, String>>();
        Cursor c = Database.getInstance(getActivity().getApplicationContext())
                .getMerchant(id_merchant);
        if (c != null && c.getCount() > 0) {
            do {

                String id = c.getString(c.getColumnIndex("id"));
                String name = c.getString(c.getColumnIndex("name"));
                String address = c.getString(c.getColumnIndex("address"));
                this.name.setText(name);
                this.address.setText(address);
                this.receipt_merchant_name = name;

                String imageUrl = c.getString(c.getColumnIndex("image"));
                imageLoader.displayImage(imageUrl, back);

                String logo = c.getString(c.getColumnIndex("logo"));
                imageLoader.displayImage(logo, this.logo);

                // Distance is in metres: -1 shows "0m", any value below -1 leaves the text
                // unchanged, 1000 or more is shown in km with two decimals (1500 becomes
                // "1.50km"), and smaller values are truncated (999.7 becomes "999m").
                float d = c.getFloat(c.getColumnIndex("distance"));
                if (d == -1) {
                    this.distance.setText("0m");
                } else if (d > -1) {
                    if (d >= 1000) {
                        d = d / 1000;
                        this.distance.setText(roundUp(d) + "km");
                    } else {
                        int di = (int) d;
                        this.distance.setText(di + "m");
                    }
                }

            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * DecimalFormat "0.00" always prints two decimals using its default half-even rounding, not
     * rounding upward; for example 12.3 gives "12.30".
     */
    public String roundUp(float price) {
        DecimalFormat formatter = new DecimalFormat("0.00");
        return formatter.format(price);

    }

    /**
     * Only failures of the marketable check are handled; errorCode is parsed as a JSON body whose
     * "errors" array may mix plain codes and objects, and one line per entry is added to a single
     * dialog.
     */
    @Override
    public void onJsonError(ApiReference ar, int statusCode, String error,
                            String errorCode) {

        loader.setVisibility(View.GONE);

        if (ar == arCheck) {

            JSONObject jObj = null;
            try {
                jObj = new JSONObject(errorCode);
                JSONArray errors = jObj.getJSONArray("errors");
                if (errors.length() > 0) {
                    String m = "";
                    for (int i = 0; i < errors.length(); i++) {
                        if (errors.getString(i).equals("merchant_closed")) {
                            m += getResources().getString(
                                    R.string.error_buy_merchant_closed_title)
                                    + "\n";
                        } else if (errors.getString(i).equals("no_coffees")) {
                            m += getResources().getString(
                                    R.string.error_no_cups_title)
                                    + "\n";
                        } else if (errors.getString(i).equals("no_valid_plan")) {
                            m += getResources().getString(
                                    R.string.error_c_no_valid_plan)
                                    + "\n";
                        } else {
                            // Any entry that is not one of the three known codes is read as an
                            // object holding too_short_break.remaining_time; a plain string here
                            // throws JSONException and falls through to the generic dialog.
                            String min = errors.getJSONObject(i)
                                    .getJSONObject("too_short_break")
                                    .getInt("remaining_time") + "";

                            // Turns seconds into whole minutes plus one: 150 s gives 2.5,
                            // truncated to 2, then 3; 120 s also gives 3.
                            Integer t = (int) ((Float
                                    .valueOf(min).floatValue() / 60f)) + 1;

                            // A fresh Formatter is used for each entry and closed afterwards, so
                            // text from earlier entries is not formatted again.
                            Formatter m1 = new Formatter();

                            m += m1.format(
                                    getResources().getString(
                                            R.string.error_break_title), t)
                                    .toString();

                            m += "\n\n"
                                    + getResources().getString(
                                    R.string.error_break_message);
                            m1.close();
                        }
                    }
                    ((ActivityMain) getActivity()).showDialog(m);
                }
            } catch (JSONException e) {
                ((ActivityMain) getActivity()).showDialog(
                        getResources().getString(R.string.error_generic_title)
                                + "\n"
                                + getResources().getString(
                                R.string.error_generic_message));
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onApiError(ApiReference ar) {
    }

    /**
     * For the marketable check, only a reply without "errors" whose message is "ok" opens
     * checkout, passing the selected ids and names with the server's datetime; any other reply
     * just hides the loader.
     */
    @Override
    public void onJsonReturn(ApiReference ar, Header[] headres,
                             JSONObject response) {
        loader.setVisibility(View.GONE);
        if (ar == arCheck) {
            try {
                if (!response.has("errors")) {
                    if (response.getString("message").equals("ok")) {
                        ((ActivityMain) getActivity()).openMerchantCheckout(
                                this.id_merchant, receipt_drink,
                                receipt_drink_option, checkout_drink_id,
                                checkout_drink_option_id,
                                response.getString("datetime"));
                    }
                }
            } catch (JSONException e) {
                ((ActivityMain) getActivity()).showDialog(
                        getResources().getString(R.string.error_generic_title)
                                + "\n"
                                + getResources().getString(
                                R.string.error_generic_message));
                e.printStackTrace();
            }
        }else if (ar.getIdMerchant() != null) {
            try {
                if (response.getString("message").equals("ok")) {

                    // On "like" the icon, the local table and the banner are updated together; any
                    // other tag is treated as an unlike.
                    if (ar.getAction().equals("like")) {
                        favs.setImageResource(R.drawable.ic_like);
                        Database.getInstance(getActivity()).addFavs(
                                ar.getIdMerchant());
                        ((ActivityMain) getActivity()).showFavsBanner(true);
                    } else {
                        Database.getInstance(getActivity()).deleteFavs(
                                ar.getIdMerchant());
                        favs.setImageResource(R.drawable.ic_liked);
                        ((ActivityMain) getActivity()).showFavsBanner(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Array replies are not used by any request here; only the loader is hidden.
     */
    @Override
    public void onJsonReturn(ApiReference ar, Header[] headres,
                             JSONArray response) {
        loader.setVisibility(View.GONE);
    }

    /**
     * Builds a full-screen translucent receipt dialog that cannot be cancelled with the back key,
     * so the close button is the only way out; it shows the last selected drink and merchant names
     * with the given transaction id.
     */
    public void showReceipt(String id) {
        final Dialog d = new Dialog(getActivity(),
                android.R.style.Theme_Translucent_NoTitleBar);
        d.setContentView(R.layout.fragment_receipt);
        d.setCancelable(false);

        Button ok = (Button) d.findViewById(R.id.receipt_close);
        TextView merchant = (TextView) d.findViewById(R.id.receipt_merchant);
        TextView drink = (TextView) d.findViewById(R.id.receipt_drink);
        TextView transaction_id = (TextView) d
                .findViewById(R.id.receipt_id_transaction);




        drink.setText(receipt_drink);
        merchant.setText(receipt_merchant_name);
        transaction_id.setText(id);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();

    }

    /**
     * Builds one wheel entry per menu row, with the drink name taken from name_pl when LANG is
     * "pl" and name_en otherwise, then selects item 0 and decides whether it can be bought.
     */
    public void getMenu() {
        LinkedList<HashMap<String, String>> data = new LinkedList<HashMap<String, String>>();
        Cursor c = Database.getInstance(getActivity().getApplicationContext())
                .getMenu(id_merchant);
        if (c != null && c.getCount() > 0) {
            do {
                String drink_name = "";
                if (ActivityMain.LANG.equals("pl")) {
                    drink_name = c.getString(c.getColumnIndex("name_pl"));
                } else {
                    drink_name = c.getString(c.getColumnIndex("name_en"));
                }
                String drink_id = c.getString(c.getColumnIndex("id"));
                String plan_id = c.getString(c.getColumnIndex("plan_id"));
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("drink_id", drink_id);
                item.put("drink_name", drink_name);
                item.put("plan_id", plan_id);
                data.add(item);

            } while (c.moveToNext());

            wheel.setViewAdapter(new AdapterMenu(getActivity(), data));
            wheel.setCurrentItem(0);

            final int position = wheel.getCurrentItem();

            String plan_id = ((AdapterMenu) wheel.getViewAdapter())
                    .getPlanID(position);

            // When not logged in, no drink is selected and the pager is left without an adapter;
            // the checkout button then asks the user to log in.
            if (!ActivityMain.TOKEN.equals("")) {

                // A drink is selectable when its plan_id equals the user's PLAN, or when PLAN is
                // "0" or "2"; in every other case the selection is cleared and the pager shows a
                // single placeholder page.
                if (plan_id.equals(ActivityMain.PLAN)) {
                    String drink_id = ((AdapterMenu) wheel.getViewAdapter())
                            .getID(position);

                    checkout_drink_id = drink_id;
                    receipt_drink = ((AdapterMenu) wheel.getViewAdapter())
                            .getName(position);
                    getMenuOption(id_merchant, drink_id);

                } else if (ActivityMain.PLAN.equals("0")) {
                    String drink_id = ((AdapterMenu) wheel.getViewAdapter())
                            .getID(position);

                    checkout_drink_id = drink_id;
                    receipt_drink = ((AdapterMenu) wheel.getViewAdapter())
                            .getName(position);
                    getMenuOption(id_merchant, drink_id);

                } else if (ActivityMain.PLAN.equals("2")) {
                    String drink_id = ((AdapterMenu) wheel.getViewAdapter())
                            .getID(position);

                    checkout_drink_id = drink_id;
                    receipt_drink = ((AdapterMenu) wheel.getViewAdapter())
                            .getName(position);
                    getMenuOption(id_merchant, drink_id);

                } else {
                    // Clearing checkout_drink_id makes the checkout click open the plan-change
                    // dialog, because the unavailable label is made visible in the same branch.
                    checkout_drink_id = "";
                    receipt_drink = "";
                    LinkedList<HashMap<String, String>> d = new LinkedList<HashMap<String, String>>();
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("drink_id", "-1");
                    item.put("drink_name", "");
                    d.add(item);
                    unavailable.setVisibility(View.VISIBLE);

                    checkout.setText(getResources().getString(
                            R.string.merchant_button_more_info));
                    AdapterMenuOption pagerAdapter = new AdapterMenuOption(
                            getActivity().getApplicationContext(), d);
                    mViewPager.setAdapter(pagerAdapter);

                }
            }

            // Repeats the same plan test for the newly selected item on every wheel change, but
            // only while a token is present.
            wheel.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue,
                                      int newValue) {

                    if (!ActivityMain.TOKEN.equals("")) {
                        int position = wheel.getCurrentItem();
                        String plan_id = ((AdapterMenu) wheel.getViewAdapter())
                                .getPlanID(position);

                        if (plan_id.equals(ActivityMain.PLAN)) {
                            String drink_id = ((AdapterMenu) wheel
                                    .getViewAdapter()).getID(position);

                            checkout_drink_id = drink_id;
                            receipt_drink = ((AdapterMenu) wheel
                                    .getViewAdapter()).getName(position);
                            getMenuOption(id_merchant, drink_id);

                        } else if (ActivityMain.PLAN.equals("0")) {
                            String drink_id = ((AdapterMenu) wheel
                                    .getViewAdapter()).getID(position);

                            checkout_drink_id = drink_id;
                            receipt_drink = ((AdapterMenu) wheel
                                    .getViewAdapter()).getName(position);
                            getMenuOption(id_merchant, drink_id);

                        } else if (ActivityMain.PLAN.equals("2")) {
                            String drink_id = ((AdapterMenu) wheel
                                    .getViewAdapter()).getID(position);

                            checkout_drink_id = drink_id;
                            receipt_drink = ((AdapterMenu) wheel
                                    .getViewAdapter()).getName(position);
                            getMenuOption(id_merchant, drink_id);

                        } else {
                            checkout_drink_id = "";
                            receipt_drink = "";
                            LinkedList<HashMap<String, String>> data = new LinkedList<HashMap<String, String>>();
                            HashMap<String, String> item = new HashMap<String, String>();
                            item.put("drink_id", "-1");
                            item.put("drink_name", "");
                            data.add(item);
                            unavailable.setVisibility(View.VISIBLE);

                            checkout.setText(getResources().getString(
                                    R.string.merchant_button_more_info));
                            AdapterMenuOption pagerAdapter = new AdapterMenuOption(
                                    getActivity().getApplicationContext(), data);
                            mViewPager.setAdapter(pagerAdapter);

                        }
                    }

                }
            });

        } else {
            // An empty menu shows a single placeholder entry with plan_id "-1"; no change listener
            // is added and the pager stays empty.
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("drink_id", "-1");
            item.put("drink_name", "Brak menu");
            item.put("plan_id", "-1");
            data.add(item);
            wheel.setViewAdapter(new AdapterMenu(getActivity(), data));

        }
        c.close();

    }

    /**
     * Resets the unavailable label and button text first, because the previous wheel position may
     * have switched them to the unavailable state.
     */
    public void getMenuOption(String id_merchant, String drink_id) {

        unavailable.setVisibility(View.GONE);

        checkout.setText(getResources().getString(R.string.merchant_checkout));

        LinkedList<HashMap<String, String>> data = new LinkedList<HashMap<String, String>>();
        Cursor c = Database.getInstance(getActivity().getApplicationContext())
                .getMenuOptions(id_merchant, drink_id);
        // Each option becomes one pager page keyed by the option id; the page shown at click time
        // supplies checkout_drink_option_id.
        if (c != null && c.getCount() > 0) {
            do {
                String drink_option_name = "";
                if (ActivityMain.LANG.equals("pl")) {
                    drink_option_name = c.getString(c.getColumnIndex("name_pl"));
                } else {
                    drink_option_name = c.getString(c.getColumnIndex("name_en"));
                }
                String drink_option_id = c.getString(c.getColumnIndex("id"));

                HashMap<String, String> item = new HashMap<String, String>();
                item.put("drink_id", drink_option_id);
                item.put("drink_name", drink_option_name);

                data.add(item);

            } while (c.moveToNext());
            AdapterMenuOption pagerAdapter = new AdapterMenuOption(
                    getActivity().getApplicationContext(), data);
            mViewPager.setAdapter(pagerAdapter);
        } else {
            unavailable.setVisibility(View.VISIBLE);
            checkout.setText(getResources().getString(
                    R.string.merchant_button_more_info));
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("drink_id", "-1");
            item.put("drink_name", "");
            data.add(item);
            AdapterMenuOption pagerAdapter = new AdapterMenuOption(
                    getActivity().getApplicationContext(), data);
            mViewPager.setAdapter(pagerAdapter);
        }
        c.close();

    }

    /**
     * Opens an email chooser addressed to the plan-change contact, with the current USERNAME
     * appended to the subject so the request can be matched to the account.
     */
    public void contact() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", getResources()
                .getString(R.string.contact_change_plan_email), null));
        emailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                getResources()
                        .getString(R.string.contact_change_plan_subject)
                        + " - " + ActivityMain.USERNAME);
        emailIntent
                .putExtra(
                        Intent.EXTRA_TEXT,
                        getResources().getString(
                                R.string.contact_change_plan_body));
        startActivity(Intent.createChooser(emailIntent, getResources()
                .getString(R.string.send_email)));
    }

    /**
     * The confirm button dismisses the dialog and then starts the email intent; the other button
     * only dismisses it.
     */
    public void showUnlimitedAlert() {
        final Dialog d = new Dialog(getActivity(),
                android.R.style.Theme_Translucent_NoTitleBar);
        d.setContentView(R.layout.dialog_change);

        Button t = (Button) d.findViewById(R.id.dialog_logout_y);
        Button n = (Button) d.findViewById(R.id.dialog_logout_n);

        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
                contact();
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

    /**
     * Any request that loses its connection shows the activity's offline dialog; the loader is not
     * hidden on this path.
     */
    @Override
    public void onConnectionLost() {
        ((ActivityMain) getActivity()).showOfflineDialog();
    }
}
