package ca.pelriria.scpreader.views.drawer;

import ca.pelriria.scpreader.utils.CallbackListener;
import ca.pelriria.scpreader.utils.Tools;

/**
 * Represents a SCP Series drawer item in the Nav Drawer.
 */
public class ScpSeriesDrawerItem extends DrawerItem {
    public final int seriesIndex;

    public ScpSeriesDrawerItem(int seriesNumIndex, CallbackListener onDrawerItemSelected) {
        // The label counts from one: index 0 is passed to toRomanNumeral as 1, while seriesIndex
        // stays zero-based.
        super("SCP Series " + Tools.toRomanNumeral(seriesNumIndex + 1), onDrawerItemSelected);
        this.seriesIndex = seriesNumIndex;
    }
}
