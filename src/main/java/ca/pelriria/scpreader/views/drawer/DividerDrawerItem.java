package ca.pelriria.scpreader.views.drawer;

/**
 * Represents a divider item in the Nav Drawer.
 */
public class DividerDrawerItem extends DrawerItem {
    public DividerDrawerItem() {
        // Selecting a divider runs an empty callback, so nothing happens.
        super("DIVIDER", () -> { });
    }
}
