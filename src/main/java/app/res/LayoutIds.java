/*
 * Static fields holding the layout ids of the privacy dialog and the stats fragment.
 */
package app.res;

import cc.dormerex.producermanage.R;

public abstract class LayoutIds {
    public static int dialog_privacy = R.layout.dialog_privacy;
    public static int fragment_stats = R.layout.fragment_stats;
}
