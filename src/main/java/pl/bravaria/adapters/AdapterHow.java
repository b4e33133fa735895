/*
 * Builds ViewPager pages from string maps with title and desc keys. instantiateItem inflates a
 * fresh view, adds it to the container and returns it as the page key. destroyItem removes that
 * view, and isViewFromObject matches a view to a key by equality.
 */
package pl.bravaria.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedList;

import pl.bravaria.R;

public class AdapterHow extends PagerAdapter {

    private LayoutInflater inflater;
    private LinkedList<HashMap<String,String>> data;
    Context context;

    /**
     * Leaves data and inflater unset; only the two-argument constructor prepares the adapter for
     * getCount and instantiateItem.
     */
    public AdapterHow() {

    }

    public AdapterHow(Context context, LinkedList<HashMap<String,String>> data) {
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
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
    };

    public Object instantiateItem(ViewGroup container, int position)
    {
        HashMap<String, String> map = data.get(position);
        View root = inflater.inflate(R.layout.item_how, container, false);

        TextView title = (TextView) root.findViewById(R.id.item_how_title);
        TextView desc = (TextView) root.findViewById(R.id.item_how_desc);
        ImageView icon = (ImageView) root.findViewById(R.id.item_how_icon);

        title.setText(map.get("title"));
        desc.setText(map.get("desc"));

        // The icon depends only on position: pages 0 to 3 get fixed drawables, and pages from 4 on
        // keep the icon set in the layout.
        if (position == 0){
            icon.setImageResource(R.drawable.wt_1);
        } else if (position == 1){
            icon.setImageResource(R.drawable.wt_2);
        } else if (position == 2){
            icon.setImageResource(R.drawable.wt_3);
        } else if (position == 3){
            icon.setImageResource(R.drawable.wt_ku);
        }

        // The same view is added to the container and returned, so destroyItem can cast the key
        // back to View and remove it.
        container.addView(root, 0);

        return root;
    }

}
