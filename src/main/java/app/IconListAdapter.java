/*
 * Supplies ListView rows that show each item's title and icon, where every item is an
 * AppInfoQuery.
 */
package app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class IconListAdapter extends ArrayAdapter {

    private Context context;
    private final ArrayList items;

    public IconListAdapter(Context context, ArrayList items) {

        super(context, MenuIds.listItemLayout, items);
        this.context = context;
        this.items = items;


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and it is built from the item's title and icon
        // alone.
        View rowView = inflater.inflate(MenuIds.listItemLayout, null, true);
        TextView titleText = (TextView) rowView.findViewById(ViewIds.titleText);
        ImageView imageView = (ImageView) rowView.findViewById(ViewIds.iconImage);

        // The cast means every list element must be an AppInfoQuery, or a ClassCastException is
        // thrown.
        titleText.setText(((AppInfoQuery)items.get(position)).getTitle());
        imageView.setImageDrawable(((AppInfoQuery)items.get(position)).getIcon());

        return rowView;

    }

}
