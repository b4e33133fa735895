/*
 * Pages through purchasable plans, each a string map with id, amount, price and expiration keys.
 * instantiateItem inflates a page and writes the expiration in months and the price. It then shows
 * either the cup count with a per-cup price or, when amount is the text "null", the unlimited
 * texts. The Buy button is wired to ActivityMain.managePayment with the plan id, the whole data
 * list, plan_type and the amount. getExpiration picks the month word by count and by
 * ActivityMain.LANG; getCurrency adds two decimals and a currency suffix.
 */
package pl.bravaria.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;

import pl.bravaria.ActivityMain;
import pl.bravaria.R;

public class AdapterPlan extends PagerAdapter {

    private LinkedList<HashMap<String,String>> data;
    private LayoutInflater inflater;

    String plan_type;
    Context context;
    /**
     * Must be an ActivityMain, because the Buy listener casts it to call managePayment.
     */
    Activity activity;

    /**
     * Leaves every field unset, so only the four-argument constructor prepares the adapter for a
     * pager.
     */
    public AdapterPlan() {

    }

    public AdapterPlan(Activity activity, Context context, LinkedList<HashMap<String,String>> data, String plan_type) {
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.activity = activity;
        this.plan_type = plan_type;
    }

    public int getCount() {
        return data.size();
    }

    public boolean isViewFromObject(View arg0, Object arg1)
    {
        return arg0.equals(arg1);
    }

    public void destroyItem(ViewGroup collection, int position, Object view)
    {
        collection.removeView((View)view);
    }

    public void setPrimaryItem (ViewGroup container, int position, Object object)
    {
    }

    public Object instantiateItem(ViewGroup container, int position)
    {
        HashMap<String, String> map = data.get(position);
        View root = inflater.inflate(R.layout.item_refill, container, false);
        root.setTag(position);

        TextView amount = (TextView) root.findViewById(R.id.item_refill_amount);
        TextView price = (TextView) root.findViewById(R.id.item_refill_price);
        TextView per_cup = (TextView) root.findViewById(R.id.item_refill_per_cup);
        TextView expiration = (TextView) root.findViewById(R.id.item_refill_expiration);
        ImageView cup = (ImageView) root.findViewById(R.id.item_refill_cup);

        expiration.setText(getExpiration(map.get("expiration")));

        // A price of "null" leaves the layout's default price text in place.
        if (!map.get("price").equals("null")){
            price.setText(getCurrency(Double.parseDouble(map.get("price"))));
        }

        Button Buy = (Button) root.findViewById(R.id.item_refill_buy);
        // The id and amount are stored as the button's tags under string resource keys; the
        // listener reads them from the clicked view v.
        Buy.setTag(R.string.id, map.get("id"));
        Buy.setTag(R.string.unlimited, map.get("amount"));

        Buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain) activity).managePayment((String) v.getTag(R.string.id), data, plan_type, (String) v.getTag(R.string.unlimited));
            }
        });

        // An amount of "null" marks an unlimited plan: the amount text grows to size 30 (scaled
        // pixels by default), both texts come from the unlimited strings and the cup icon is
        // hidden.
        if (map.get("amount").equals("null")){
            amount.setTextSize(30);
            amount.setText(context.getResources().getString(R.string.navigation_unlimited));
            per_cup.setText(context.getResources().getString(R.string.refill_info_unlimited));
            cup.setVisibility(View.GONE);
        } else {
            cup.setVisibility(View.VISIBLE);
            amount.setText(map.get("amount"));
            // A limited plan needs numeric price and amount, since both are parsed here.
            double p = Double.valueOf(map.get("price"));
            double a = Double.valueOf(map.get("amount"));
            // E.g. price 45 and amount 10 give 4.5 per cup, shown as "4.50" followed by the
            // currency suffix and the cup word.
            double pc = p / a;
            per_cup.setText(getCurrency(pc) + " " + context.getResources().getString(R.string.refill_cup));
        }

        container.addView(root, 0);

        return root;
    }

    /**
     * Expects an integer string, since parseInt throws NumberFormatException on anything else.
     * Under LANG "pl", 1 gives refill_month, 2 to 4 give refill_months_pl and every other value,
     * including 0 and 5, gives refill_months. Other languages use refill_month only for 1. The
     * result starts with a space, e.g. "3" becomes " 3 " followed by the month word.
     */
    public String getExpiration(String expiration) {

        int i = Integer.parseInt(expiration);

        if (ActivityMain.LANG.equals("pl")){
            if (i == 1){
                return " " + expiration + " " +  context.getResources().getString(R.string.refill_month);
            } else {

                if (i > 1 && i < 5 ){
                    return " " + expiration + " " +  context.getResources().getString(R.string.refill_months_pl);
                } else if (i > 5) {
                    return " " + expiration + " " +  context.getResources().getString(R.string.refill_months);
                } else {
                    return " " + expiration + " " +  context.getResources().getString(R.string.refill_months);
                }
            }
        } else {
            if (i == 1){
                return " " + expiration + " " +  context.getResources().getString(R.string.refill_month);
            } else {
                return " " + expiration + " " +  context.getResources().getString(R.string.refill_months);
            }
        }
    }

    // Return Price
    public String getCurrency(double price) {
        // Two decimals with the default locale's separator, then the currency string with no space
        // between, e.g. 12.5 gives "12.50" plus the suffix.
        DecimalFormat formatter = new DecimalFormat("0.00");
        String p = formatter.format(price);
        return p + context.getResources().getString(R.string.refill_currency);
    }
}
