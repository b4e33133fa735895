/*
 * Supplies rows to a kankan wheel picker from string maps with drink_id, drink_name and plan_id
 * keys. getItem reuses a given row view or inflates one, then writes the id and name. It colours
 * the name by comparing the row's plan_id with the static ActivityMain.PLAN. The getters let the
 * wheel's owner read the name, id and plan of a selected index.
 */
package pl.bravaria.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedList;

import kankan.wheel.widget.adapters.AbstractWheelAdapter;

import pl.bravaria.ActivityMain;
import pl.bravaria.R;

public class AdapterMenu extends AbstractWheelAdapter {

    private LayoutInflater inflater;
    private LinkedList<HashMap<String,String>> data;

    //Constructor
    public AdapterMenu(Context context, LinkedList<HashMap<String,String>> data) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
    }

    // Layout
    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {

        HashMap<String, String> map = data.get(index);
        View view;

        // No holder is cached here, so both findViewById calls run on every bind.
        if (convertView != null) {
            view = convertView;
        } else {
            view = inflater.inflate(R.layout.item_menu, parent, false);
        }

        TextView name = (TextView) view.findViewById(R.id.item_menu_drink_name);
        TextView id = (TextView) view.findViewById(R.id.item_menu_drink_id);
        id.setText(map.get("drink_id"));
        name.setText(map.get("drink_name"));

        // When PLAN is "2", every name gets #26ba86 and plan_id is not read. Otherwise a row gets
        // #26ba86 if its plan_id equals PLAN or PLAN is "0", and #cccccc if not. E.g. PLAN "1"
        // with a row plan_id "3" gives #cccccc; plan_id must be present whenever PLAN is not "2".
        if (ActivityMain.PLAN.equals("2")){
            name.setTextColor(Color.parseColor("#26ba86"));
        }
        else {
            if (map.get("plan_id").equals(ActivityMain.PLAN)) {
                // ActivePlan
                name.setTextColor(Color.parseColor("#26ba86"));
            } else {
                if (ActivityMain.PLAN.equals("0")){
                    name.setTextColor(Color.parseColor("#26ba86"));
                } else {
                    name.setTextColor(Color.parseColor("#cccccc"));
                }
            }
        }

        return view;
    }

    @Override
    public int getItemsCount() {
        return data.size();
    }

    // Getter
    public String getName(int value) {
        return data.get(value).get("drink_name");
    }

    public String getID(int value) {
        return data.get(value).get("drink_id");
    }

    public String getPlanID(int value) {
        return data.get(value).get("plan_id");
    }
}
