/*
 * Confirms a drink purchase at a merchant. It shows merchant logo, name and address read from the
 * local Database by merchant id, plus the drink, option and a reformatted date from the arguments.
 * A six-key pad builds a four-digit merchant code in PIN; each press calls onPin, which redraws
 * four indicator dots and calls checkout once four digits are present. checkout posts the
 * transaction with the token, the ids and the code. On success the back stack is popped and
 * ActivityMain opens the receipt; on error PIN is cleared and a message is built from the server's
 * error codes.
 */
package pl.bravaria;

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

import java.util.Formatter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bravaria.core.CircleImageView;
import pl.bravaria.core.Database;

public class FragmentCheckout extends Fragment implements ApiReferenceDelegate {

    CircleImageView logo;

    TextView merchant_name;

    TextView merchant_address;

    RelativeLayout loader;

    TextView drink;

    TextView date;

    TextView drink_option;

    String id_merchant;

    String checkout_drink_id;

    String checkout_drink_option_id;

    String drink_name;

    String drink_option_name;

    /**
     * Holds only digits 1 to 6 and never more than four characters; onJsonError resets it to
     * empty.
     */
    String PIN = "";

    /**
     * p1 to p4 are the indicator dots that onPin fills left to right to match PIN's length.
     */
    ImageView p1;

    ImageView p2;

    ImageView p3;

    ImageView p4;

    /**
     * p_1 to p_6 are the keypad buttons, each appending its own digit.
     */
    Button p_1;

    Button p_2;

    Button p_3;

    Button p_4;

    Button p_5;

    Button p_6;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    private ApiReference arCheckout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_checkout, null);

        logo = (CircleImageView) root.findViewById(R.id.checkout_logo);

        merchant_name = (TextView) root.findViewById(R.id.checkout_name);

        merchant_address = (TextView) root.findViewById(R.id.checkout_address);

        drink = (TextView) root.findViewById(R.id.checkout_drink);

        date = (TextView) root.findViewById(R.id.checkout_date);

        drink_option = (TextView) root.findViewById(R.id.checkout_drink_option);

        logo = (CircleImageView) root.findViewById(R.id.checkout_logo);

        loader = (RelativeLayout) root.findViewById(R.id.loader);
        loader.setVisibility(View.GONE);

            p1 = (ImageView) root.findViewById(R.id.pin1);
            p2 = (ImageView) root.findViewById(R.id.pin2);
            p3 = (ImageView) root.findViewById(R.id.pin3);
            p4 = (ImageView) root.findViewById(R.id.pin4);

            p_1 = (Button) root.findViewById(R.id.pin_1);
            p_2 = (Button) root.findViewById(R.id.pin_2);
            p_3 = (Button) root.findViewById(R.id.pin_3);
            p_4 = (Button) root.findViewById(R.id.pin_4);
            p_5 = (Button) root.findViewById(R.id.pin_5);
            p_6 = (Button) root.findViewById(R.id.pin_6);

            p_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A press with a full PIN adds nothing but still calls onPin, which at length
                    // 4 calls checkout again.
                    if(PIN.length()<4)
                        PIN += "1";

                    onPin();
                }
            });

            p_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(PIN.length()<4)
                        PIN += "2";

                    onPin();
                }
            });
            p_3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(PIN.length()<4)
                        PIN += "3";

                    onPin();
                }
            });
            p_4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(PIN.length()<4)
                        PIN += "4";

                    onPin();
                }
            });

            p_5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(PIN.length()<4)
                        PIN += "5";

                    onPin();
                }
            });

            p_6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(PIN.length()<4)
                        PIN += "6";

                    onPin();
                }
            });
        this.id_merchant = getArguments().getString("id_merchant");

        this.drink_name = getArguments().getString("drink_name");

        this.drink_option_name = getArguments().getString("drink_option_name");

        this.checkout_drink_id = getArguments().getString("checkout_drink_id");

        this.checkout_drink_option_id = getArguments().getString("checkout_drink_option_id");

        String d = getArguments().getString("date");
        // The parser expects the full ISO 8601 form with fractional seconds and offset and
        // converts it to the device's default zone; text in another form makes Joda throw
        // IllegalArgumentException.
        DateTime dt = ISODateTimeFormat.dateTime().withZone(DateTimeZone.getDefault()).parseDateTime(d);
        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd.MM.yyyy, HH:mm:ss");
        String str = dt.toString(fmt);

        date.setText(str);
        // Merchant details come from the local Database keyed by id_merchant, not from the
        // arguments.
        String url = Database.getInstance(getActivity().getApplicationContext()).getMerchantLogo(id_merchant);
        String name = Database.getInstance(getActivity().getApplicationContext()).getMerchantName(id_merchant);
        String address = Database.getInstance(getActivity().getApplicationContext()).getMerchantAddress(id_merchant);

        imageLoader.displayImage(url, logo);
        merchant_name.setText(name);
        merchant_address.setText(address);
        drink.setText(drink_name);
        drink_option.setText(drink_option_name);

        return root;
    }

    /**
     * The number of filled dots equals PIN's length, so calling it with an empty PIN clears all
     * four; length 4 both fills them and starts checkout.
     */
    public void onPin() {
        if(PIN.length() == 0) {
            p1.setBackgroundResource(R.drawable.pin_button_un);
            p2.setBackgroundResource(R.drawable.pin_button_un);
            p3.setBackgroundResource(R.drawable.pin_button_un);
            p4.setBackgroundResource(R.drawable.pin_button_un);
        } else if (PIN.length() == 1) {
            p1.setBackgroundResource(R.drawable.pin_button_checked);
            p2.setBackgroundResource(R.drawable.pin_button_un);
            p3.setBackgroundResource(R.drawable.pin_button_un);
            p4.setBackgroundResource(R.drawable.pin_button_un);
        } else if (PIN.length() == 2) {
            p1.setBackgroundResource(R.drawable.pin_button_checked);
            p2.setBackgroundResource(R.drawable.pin_button_checked);
            p3.setBackgroundResource(R.drawable.pin_button_un);
            p4.setBackgroundResource(R.drawable.pin_button_un);
        } else if (PIN.length() == 3) {
            p1.setBackgroundResource(R.drawable.pin_button_checked);
            p2.setBackgroundResource(R.drawable.pin_button_checked);
            p3.setBackgroundResource(R.drawable.pin_button_checked);
            p4.setBackgroundResource(R.drawable.pin_button_un);
        } else if (PIN.length() == 4) {
            p1.setBackgroundResource(R.drawable.pin_button_checked);
            p2.setBackgroundResource(R.drawable.pin_button_checked);
            p3.setBackgroundResource(R.drawable.pin_button_checked);
            p4.setBackgroundResource(R.drawable.pin_button_checked);
            checkout();
        }
    }

    /**
     * With an empty stored token no request is sent and a dialog asks the user to log in.
     */
    public void checkout() {
        if(!Database.getInstance(getActivity().getApplicationContext()).getToken().equals("")) {
            loader.setVisibility(View.VISIBLE);
            // The body has the form {"token", "transaction": {"merchant_id", "drink_id",
            // "option_id"}, "merchant_code"}.
            JSONObject params = new JSONObject();
            try {
                params.put("token", Database.getInstance(getActivity().getApplicationContext()).getToken());

                JSONObject transaction = new JSONObject();
                transaction.put("merchant_id", id_merchant);
                transaction.put("drink_id", this.checkout_drink_id);
                transaction.put("option_id", this.checkout_drink_option_id);

                params.put("transaction", transaction);

                // The merchant code is the four digits typed on the keypad.
                params.put("merchant_code", PIN);

                arCheckout = new ApiReference(this);
                // The reply arrives in onJsonReturn on success or in onJsonError on failure, both
                // matched against arCheckout.
                arCheckout.postREST(getActivity(), ActivityMain.API_URL + "transactions", params);
            } catch (JSONException e) {

            }
        } else {
            ((ActivityMain)getActivity()).showDialog("Zaloguj sie");
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        if(arCheckout != null)
            arCheckout.destroy();
    }
     
    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

	/**
	 * PIN and dots are reset first, for every failed request, so the user can type the code again.
	 */
	@Override
    public void onJsonError(ApiReference ar,int statusCode, String error, String errorCode) {

        loader.setVisibility(View.GONE);

        PIN = "";
        onPin();

        if(ar == arCheckout) {
            try {
                // errorCode is parsed as the JSON error body; without an "errors" array, or with
                // an empty one, no dialog is shown.
                JSONObject response = new JSONObject(errorCode);
                if(response.has("errors")) {

                    JSONArray errors = response.getJSONArray("errors");

                    if(errors.length()>0) {
                        String m = "";

                        // Texts for all entries are joined into one message; only the
                        // closed-merchant and no-coffee texts add a line break of their own.
                        for(int i = 0; i<errors.length(); i++) {
                            String e = errors.getString(i);

                            if(e.equals("invalid_merchant_code")) {
                                m += getResources().getString(R.string.error_invalid_merchant_code);
                            } else if(e.equals("invalid_merchant")) {
                                m += getResources().getString(R.string.error_c_invalid_merchant);
                            } else if(e.equals("invalid_drink")) {
                                m += getResources().getString(R.string.error_c_invalid_drink);
                            } else if(e.equals("invalid_plan")) {
                                m += getResources().getString(R.string.error_c_invalid_plan);
                            } else if(e.equals("invalid_option")) {
                                m += getResources().getString(R.string.error_c_invalid_option);
                            } else if(e.equals("invalid_drink_option")) {
                                m += getResources().getString(R.string.error_c_invalid_drink_option);
                            } else if(e.equals("no_valid_plan")) {
                                m += getResources().getString(R.string.error_c_no_valid_plan);
                            } else if(errors.getString(i).equals("merchant_closed")) {
                                m += getResources().getString(R.string.error_buy_merchant_closed_title)+ "\n";
                            } else if(errors.getString(i).equals("no_coffees")) {
                                m += getResources().getString(R.string.error_no_cups_title)+ "\n";
                            } else {
                                // remaining_time is given in seconds and shown in minutes
                                int t = (int)(errors.getJSONObject(i).getJSONObject("too_short_break").getInt("remaining_time")/60f)+1;


                                // t is whole minutes plus one: 125 s gives 2.08, truncated to 2,
                                // then 3; exactly 120 s also gives 3. An entry that is a plain
                                // string not listed above makes getJSONObject throw, which shows
                                // the generic error instead.
                                Formatter f = new Formatter();
                                // format returns the Formatter itself; string concatenation calls
                                // its toString, giving the title with t substituted.
                                m += f.format(getResources().getString(R.string.error_break_title), t);
                                m+="\n\n" + getResources().getString(R.string.error_break_message);

                                f.close();
                            }
                        }

                        ((ActivityMain)getActivity()).showDialog(m);

                    }
                }
            } catch (JSONException e) {
                ((ActivityMain)getActivity()).showDialog(getResources().getString(R.string.error_generic_title)+"\n"+getResources().getString(R.string.error_generic_message));

            }
        }
    }

    @Override
    public void onJsonReturn(ApiReference ar, Header[] headres, JSONArray response) {

    }

    @Override
    public void onJsonReturn(ApiReference ar, Header[] headres, JSONObject response) {
        loader.setVisibility(View.GONE);

            if(ar==arCheckout) {
                try {
                    if(!response.has("errors")) {
                        if(response.getString("message").equals("ok")) {

                            // The back stack entry is popped before the receipt opens. The receipt
                            // gets the transaction id, its datetime, "drink option" as one label
                            // and the merchant name read back from the view; getAccount is called
                            // afterwards.
                            getActivity().getSupportFragmentManager().popBackStack();
                            ((ActivityMain)getActivity()).openReceipt(""+response.getInt("id"), response.getString("datetime"), drink_name+" "+drink_option_name, merchant_name.getText().toString(), false, id_merchant);
                            ((ActivityMain)getActivity()).getAccount();
                        }
                    }
                } catch (JSONException e) {
                    ((ActivityMain)getActivity()).showDialog(getResources().getString(R.string.error_generic_title)+"\n"+getResources().getString(R.string.error_generic_message));
                    // A reply without "message" or "id" ends here after the generic dialog.
                    e.printStackTrace();
                }
            }
    }

    /**
     * Left empty; network loss is handled only through onConnectionLost.
     */
    @Override
    public void onApiError(ApiReference ar) {

    }

    @Override
    public void onConnectionLost() {
        ((ActivityMain)getActivity()).showOfflineDialog();
    }
}
