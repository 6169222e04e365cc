/*
 * Supplies the navigation drawer's rows from a list of DrawerItem objects, building one view per
 * position. Divider items get their own layout, and other items get the regular item layout with
 * their name as text. Each row is then coloured to match the theme string held in PrefsController.
 * The list passed in is kept by reference, so the caller and this adapter share the same items.
 */
package ca.pelriria.scpreader.views.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ca.pelriria.scpreader.R;
import ca.pelriria.scpreader.utils.PrefsController;
import ca.pelriria.scpreader.views.WikiPageActivity;

import java.util.ArrayList;

/**
 * Adapter for the Nav Drawer
 */
public class DrawerListAdapter extends BaseAdapter {
    private final WikiPageActivity activity;
    final ArrayList<DrawerItem> drawerItems;

    public DrawerListAdapter(WikiPageActivity activity, ArrayList<DrawerItem> drawerItems) {
        super();
        this.activity = activity;
        this.drawerItems = drawerItems;
    }

    @Override
    public int getCount() {
        return drawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return drawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View menuItemLayout;
        // convertView is never reused, so each call inflates a fresh view for the row.
        if (drawerItems.get(position) instanceof DividerDrawerItem) {
            menuItemLayout = inflater.inflate(R.layout.drawer_divider, null);
        } else {
            menuItemLayout = inflater.inflate(R.layout.drawer_item, null);
        }

        // findViewById returns null when the inflated layout has no such view, so every use below
        // is guarded.
        TextView menuItemTextView = menuItemLayout.findViewById(R.id.drawer_item_text);
        if (menuItemTextView != null) {
            menuItemTextView.setText(drawerItems.get(position).name);
        }

        // PrefsController.theme must be non-null here, since equals is called on it. A value
        // matching none of the three theme strings leaves the layout's own colours.
        String currentTheme = PrefsController.theme;
        if (currentTheme.equals(activity.getString(R.string.pref_theme_dark))) {
            menuItemLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_theme_drawer_background));
            if (menuItemTextView != null) {
                menuItemTextView.setTextColor(ContextCompat.getColor(activity, R.color.dark_theme_ui_text));
            }
        } else if (currentTheme.equals(activity.getString(R.string.pref_theme_oled))) {
            menuItemLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.oled_theme_drawer_background));
            if (menuItemTextView != null) {
                menuItemTextView.setTextColor(ContextCompat.getColor(activity, R.color.dark_theme_ui_text));
            }
        } else if (currentTheme.equals(activity.getString(R.string.pref_theme_manila))) {
            menuItemLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.manila_theme_drawer_background));
        }

        return menuItemLayout;
    }
}
