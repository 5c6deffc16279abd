/*
 * Exposes the generated resource id of the splash drawable to code in the core package.
 */
package core;

import cc.dormerex.producermanage.R;

public abstract class DrawableIds {
    public static int splash = R.drawable.splash;
}
