/*
 * Binds merchant rows from string maps with id, name, address, image and logo keys. getView reuses
 * rows through ViewHolder tags and resets both images to placeholders before ImageLoader fetches
 * the background and logo URLs. It chooses the favourite icon from Database.isFav and formats
 * Database.getMerchantDistance as metres or kilometres when showDistance was passed true. refill
 * appends to the caller's list and clear empties it; both call notifyDataSetChanged.
 */
package pl.bravaria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;

import pl.bravaria.R;
import pl.bravaria.core.CircleImageView;
import pl.bravaria.core.Database;

public class AdapterMerchants extends BaseAdapter {

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private boolean showDistance = false;

    private LayoutInflater inflater;
    private LinkedList<HashMap<String,String>> data;
    private Context context;

    public AdapterMerchants(Context context, LinkedList<HashMap<String,String>> data, boolean showDistance) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
        this.context = context;
        this.showDistance = showDistance;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        HashMap<String, String> map = data.get(position);
        ViewHolder holder;

        if (convertView == null){

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_merchants, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.item_merchants_name);
            holder.distance = (TextView) convertView.findViewById(R.id.item_merchants_distance);
            holder.id = (TextView) convertView.findViewById(R.id.item_merchants_id);
            holder.favs = (ImageView) convertView.findViewById(R.id.item_merchants_favs);
            holder.address = (TextView) convertView.findViewById(R.id.item_merchants_address);
            holder.logo = (CircleImageView) convertView.findViewById(R.id.item_merchants_logo);
            holder.back = (ImageView) convertView.findViewById(R.id.item_merchants_back);


            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled row still shows the previous merchant's pictures; the placeholders replace
        // them right away, before the new images load.
        holder.back.setImageResource(R.drawable.v_placeholder);
        holder.logo.setImageResource(R.drawable.v_logo_placeholder);
        imageLoader.displayImage(map.get("image"), holder.back);


        // isFav true gives ic_like and false gives ic_liked.
        if (Database.getInstance(context).isFav(map.get("id"))){
            holder.favs.setImageResource(R.drawable.ic_like);
        } else {
            holder.favs.setImageResource(R.drawable.ic_liked);
        }



        holder.id.setText(map.get("id"));
        holder.name.setText(map.get("name"));
        holder.address.setText(map.get("address"));
        imageLoader.displayImage(map.get("logo"), holder.logo);

        double distance = Database.getInstance(context).getMerchantDistance(map.get("id"));


        // The raw number stays on screen only when showDistance is true and distance is below -1,
        // because neither branch below sets text in that case.
        holder.distance.setText("" + distance);

        // showDistance false, or a distance of exactly -1, gives "0m". From -1 up to 999.x the
        // value is truncated to metres, e.g. 742.9 gives "742m". At 1000 or more it is divided by
        // 1000 and passed to roundUp, e.g. 1534 gives "1.53km".
        if (!(distance == -1.0) && showDistance){
            if (distance > -1.0 && showDistance){

                if (distance >= 1000){
                    distance = distance / 1000.0;
                    holder.distance.setText(roundUp(distance) + "km");
                } else {
                    holder.distance.setText((int)distance + "m");
                }
            }
        } else {
            holder.distance.setText("0m");
        }


        return convertView;
    }


    public void refill(LinkedList<HashMap<String,String>> newData) {
        data.addAll(newData);
        notifyDataSetChanged();
    }

    /**
     * Always prints two decimals with the default locale's separator, rounding to the nearest
     * hundredth, e.g. 1.534 gives "1.53" and 1.536 gives "1.54".
     */
    public String roundUp(double price) {

        DecimalFormat formatter = new DecimalFormat("0.00");
        return formatter.format(price);
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    public String getID(int position) {
        return data.get(position).get("id");
    }


    public static class ViewHolder {
        TextView name;
        TextView distance;
        TextView address;
        TextView id;
        CircleImageView logo;
        ImageView back;
        ImageView favs;

    }
}
