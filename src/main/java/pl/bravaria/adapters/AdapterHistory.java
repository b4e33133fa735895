/*
 * Feeds a list view with history entries, each a string map holding merchant_id, drink_id,
 * option_id, date and id. getView reuses row views through ViewHolder tags. It looks up the
 * merchant's name, address and logo and the drink and option names in the Database singleton by
 * those ids, and formats the ISO date in local time. The backing list belongs to the caller:
 * refill appends to it and clear empties it, and both call notifyDataSetChanged so the list
 * redraws.
 */
package pl.bravaria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.LinkedList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import pl.bravaria.R;
import pl.bravaria.core.CircleImageView;
import pl.bravaria.core.Database;

public class AdapterHistory extends BaseAdapter {

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    private LayoutInflater inflater;
    /**
     * The list is stored by reference, so refill and clear change the caller's list too.
     */
    private LinkedList<HashMap<String,String>> data;
    private Context context;


    public AdapterHistory(Context context, LinkedList<HashMap<String,String>> data) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
        this.context = context;
    }

    public int getCount() {
        return data.size();
    }

    /**
     * getItem returns null and every id is 0, so callers reach a row's data through getHistory,
     * getID or getMerchantId instead.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        HashMap<String, String> map = data.get(position);
        ViewHolder holder;

        // Only a newly inflated row runs findViewById; its views are cached in a ViewHolder set as
        // the tag, which recycled rows read back.
        if (convertView == null){

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_history, parent, false);
            holder.date = (TextView) convertView.findViewById(R.id.item_history_date);
            holder.address = (TextView) convertView.findViewById(R.id.item_history_address);
            holder.name = (TextView) convertView.findViewById(R.id.item_history_name);
            holder.drink = (TextView) convertView.findViewById(R.id.item_history_drink);
            holder.logo = (CircleImageView) convertView.findViewById(R.id.item_history_logo);
            
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each bind makes five separate Database lookups, keyed by the row's merchant_id, drink_id
        // and option_id.
        String address = Database.getInstance(context).getMerchantAddress(map.get("merchant_id"));
        String name = Database.getInstance(context).getMerchantName(map.get("merchant_id"));
        String url = Database.getInstance(context).getMerchantLogo(map.get("merchant_id"));
        String drink_name = Database.getInstance(context).getDrinkName(map.get("drink_id"));
        String drink_option_name = Database.getInstance(context).getOptionName(map.get("option_id"));


        imageLoader.displayImage(url, holder.logo);
        holder.name.setText(name);
        holder.address.setText(address);
        // The drink and option names are joined with one space, e.g. "Latte" and "Large" give
        // "Latte Large".
        holder.drink.setText(drink_name + " " + drink_option_name);

        try {
            // The date must be a full ISO timestamp with milliseconds, and it is shifted into the
            // device zone before formatting; e.g. 12:00:00 UTC shows as 14:00:00 on a device in a
            // UTC+2 zone.
            DateTime dt =  ISODateTimeFormat.dateTime().withZone(DateTimeZone.getDefault()).parseDateTime(map.get("date"));
            DateTimeFormatter fmt = DateTimeFormat.forPattern("dd.MM.yyyy, HH:mm:ss");
            String str = dt.toString(fmt);
            holder.date.setText(str + ", ID: " + map.get("id"));
        } catch (IllegalArgumentException ex) {
            holder.date.setText("");
        }


        return convertView;
    }

    /**
     * Appends rather than replaces, so older rows are kept; call clear first to reload from
     * scratch.
     */
    public void refill(LinkedList<HashMap<String,String>> newData) {
        data.addAll(newData);
        notifyDataSetChanged();
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    public String getID(int position) {
        return data.get(position).get("id");
    }

    public String getMerchantId(int position) {
        return data.get(position).get("merchant_id");
    }

    public HashMap<String, String> getHistory(int position) {
        return data.get(position);
    }

    public static class ViewHolder {
        TextView name;
        TextView date;
        TextView drink;
        TextView address;
        TextView id;
        CircleImageView logo;
    }
}
