/*
 * Binds news rows from string maps with new, date, title, merchant_id and id keys. getView reuses
 * rows through ViewHolder tags, shows or hides the marker container for new items, and formats the
 * ISO date in local time. It then fills the author line and logo. A merchant_id other than the
 * literal text "null" is looked up in the Database singleton. A fixed staff label and the
 * n_bravaria drawable are used when there is no merchant or the lookup returns empty text. refill,
 * clear, getID and getItemHash all work directly on the caller's list.
 */
package pl.bravaria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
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

public class AdapterNews extends BaseAdapter {

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    private LayoutInflater inflater;
    private LinkedList<HashMap<String,String>> data;
    private Context context;


    public AdapterNews(Context context, LinkedList<HashMap<String,String>> data) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
        this.context = context;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return null;
    }


    public HashMap<String, String> getItemHash(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        HashMap<String, String> map = data.get(position);
        ViewHolder holder;

        if (convertView == null){

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_news, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.item_news_title);
            holder.merchant = (TextView) convertView.findViewById(R.id.item_news_merchant);
            holder.logo = (CircleImageView) convertView.findViewById(R.id.item_news_logo);

            holder.isNew = (TextView) convertView.findViewById(R.id.item_news_new);
            holder.back = (RelativeLayout) convertView.findViewById(R.id.item_news_new_back);
            holder.date = (TextView) convertView.findViewById(R.id.item_news_date);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Check if news is old or not
        if (map.get("new").equals("true")){
            // Visibility is set in both branches because a recycled row keeps the previous item's
            // state; GONE also frees the marker's space. The new key must be present, and only the
            // exact text "true" shows the marker.
            holder.back.setVisibility(View.VISIBLE);
        } else {
            holder.back.setVisibility(View.GONE);
        }


        // The default drawable goes in first, so a recycled row never shows the previous row's
        // logo while a merchant logo is loading.
        holder.logo.setImageResource(R.drawable.n_bravaria);


        try {
            // The date must be a full ISO timestamp with milliseconds; it is converted to the
            // device zone, and any text that fails to parse leaves the date line empty.
            DateTime dt =  ISODateTimeFormat.dateTime().withZone(DateTimeZone.getDefault()).parseDateTime(map.get("date"));
            DateTimeFormatter fmt = DateTimeFormat.forPattern("dd.MM.yyyy, HH:mm:ss");
            String str = dt.toString(fmt);
            holder.date.setText(str);
        } catch (IllegalArgumentException ex) {
            holder.date.setText("");
        }

        holder.title.setText(map.get("title"));

        // An absent merchant arrives as the four-letter text "null", not as a Java null; the key
        // must be present, since equals is called on its value.
        if (!map.get("merchant_id").equals("null")) {
            String title = Database.getInstance(context).getMerchantName(map.get("merchant_id"));
            String logo = Database.getInstance(context).getMerchantLogo(map.get("merchant_id"));

            // Empty text from either lookup falls back to the same label and drawable as the
            // no-merchant branch, so every row gets an author line and an image.
            if (title.equals("")){
                holder.merchant.setText("Bean Club Staff");
            } else {
                holder.merchant.setText(title);
            }

            if (logo.equals("")){
                holder.logo.setImageResource(R.drawable.n_bravaria);
            } else {
                imageLoader.displayImage(logo, holder.logo);
            }
        } else {
            holder.merchant.setText("Bean Club Staff");
            holder.logo.setImageResource(R.drawable.n_bravaria);
        }

        return convertView;
    }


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


    public static class ViewHolder {
        TextView title;
        TextView date;
        TextView isNew;
        TextView merchant;
        TextView id;
        CircleImageView logo;
        RelativeLayout back;
    }
}
