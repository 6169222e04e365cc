/*
 * Pairs a drawer label with the callback run when that entry is chosen; both are fixed once
 * constructed.
 */
package ca.pelriria.scpreader.views.drawer;

import ca.pelriria.scpreader.utils.CallbackListener;

/**
 * Represents an item in the Nav Drawer.
 */
public class DrawerItem {
    public final String name;
    public final CallbackListener onDrawerItemSelected;

    public DrawerItem(String name, CallbackListener onDrawerItemSelected) {
        this.name = name;
        this.onDrawerItemSelected = onDrawerItemSelected;
    }
}
