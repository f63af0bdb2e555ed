/*
 * Binds each Unlockable in a shared list to an unlockable_item row that shows its icon, its title,
 * and either its cost or the "Unlocked" text. Row views are reused through a ViewHolder stored as
 * the view's tag, so findViewById runs only when a row is first inflated. The list is read at each
 * call, so count and contents follow whatever the caller's list holds.
 */
package com.calratra.xupo_android_app.unlock_it;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calratra.xupo_android_app.R;

import java.util.ArrayList;

class UnlockableAdapter extends BaseAdapter {

    private final ArrayList<Unlockable> items;
    private final Activity activity;


    UnlockableAdapter(Activity activity, ArrayList<Unlockable> items) {

        this.items = items;
        this.activity = activity;

    }


    @Override
    public int getCount() {

        return items.size();

    }


    @Override
    public Object getItem(int position) {

        return items.get(position);

    }


    @Override
    public long getItemId(int position) {

        // Unlockable and the subclasses shown do not override hashCode, so this is each object's
        // identity hash.
        return items.get(position).hashCode();

    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            // Passing the parent with attachToRoot false gives the row its layout params without
            // attaching it. The ListView attaches it itself.
            convertView = inflater.inflate(R.layout.unlockable_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.imgIcon);
            holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
            holder.cost = (TextView) convertView.findViewById(R.id.txtCost);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Unlockable temp = items.get(position);

        if (temp != null) {
            holder.icon.setImageDrawable(temp.getIcon());
            holder.title.setText(temp.getTitle());

            // Example: a cost of 100 gives "100" followed directly by the points string resource,
            // with no space added here.
            final String str = String.valueOf(temp.getPoints()) +
                    activity.getText(R.string.points);

            if (temp.isUnlocked()) {
                // Unlocked items show the "Unlocked" text in place of their cost.
                holder.cost.setText(convertView.getResources().getText(R.string.Unlocked));
            } else {
                holder.cost.setText(str);
            }

        }

        return convertView;

    }


    // Holds the views of one row.
    private class ViewHolder {

        ImageView icon;
        TextView title;
        TextView cost;

    }

}
