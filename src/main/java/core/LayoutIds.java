/*
 * Exposes the generated resource id of the splash layout to code in the core package.
 */
package core;

import cc.dormerex.producermanage.R;

public abstract class LayoutIds {
    public static int activitySplash = R.layout.activity_splash;
}
