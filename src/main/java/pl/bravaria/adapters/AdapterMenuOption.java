/*
 * Pages a horizontal pager through drink entries (string maps with drink_id and drink_name) and
 * highlights the current page's name. instantiateItem registers each page's name view in names and
 * destroyItem removes it, so the list follows the pages attached to the container. setPrimaryItem
 * greys every tracked name, then colours the primary page's name. getDrinkId and getDrinkName
 * return the data for a position.
 */
package pl.bravaria.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import pl.bravaria.R;

public class AdapterMenuOption extends PagerAdapter {

    /**
     * Holds the name views of the pages in the pager, so setPrimaryItem can grey them all. Entries
     * are added in instantiateItem and removed in destroyItem.
     */
    private List<TextView> names = new ArrayList<>();
    private LinkedList<HashMap<String,String>> data;
    private LayoutInflater inflater;

    /**
     * Leaves data and inflater unset, so only the two-argument constructor prepares the adapter
     * for use.
     */
    public AdapterMenuOption() {

    }

    public AdapterMenuOption(Context context, LinkedList<HashMap<String,String>> data) {
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
        // The name view is found again inside the page being destroyed; List.remove(Object)
        // compares with equals, which for views is identity, so only that page's entry is dropped.
        names.remove(((View)view).findViewById(R.id.item_horizontal_name));
    }

    /**
     * Greying all tracked names before colouring one leaves only one highlighted name, however
     * often the pager calls this for the same or a new page.
     */
    public void setPrimaryItem (ViewGroup container, int position, Object object)
    {
        for (int i = 0 ; i < names.size(); i++)
        {
            names.get(i).setTextColor(Color.parseColor("#888888"));
        }

        TextView name =(TextView) ((View)object).findViewById(R.id.item_horizontal_name);
        name.setTextColor(Color.parseColor("#26ba84"));

    };

    public String getDrinkId(int position) {
        return data.get(position).get("drink_id");
    }

    public String getDrinkName(int position) {
        return data.get(position).get("drink_name");
    }

    public Object instantiateItem(ViewGroup container, int position)
    {
        HashMap<String, String> map = data.get(position);
        View root = inflater.inflate(R.layout.item_horizontal, container, false);
        // The position is stored as the page's tag, so code holding a page view can recover its
        // index.
        root.setTag(position);

        TextView name = (TextView) root.findViewById(R.id.item_horizontal_name);
        TextView id = (TextView) root.findViewById(R.id.item_horizontal_id);

        names.add(name);

        id.setText(map.get("drink_id"));
        name.setText(map.get("drink_name"));

        container.addView(root, 0);

        return root;
    }

}
