/*
 * Static fields holding view ids from the privacy dialog layout (its message, buttons and agree
 * text) and from the stats layout's CPU and memory readouts.
 */
package app.res;

import cc.dormerex.producermanage.R;

public abstract class ViewIds {
    public static int privacy_message = R.id.privacy_message;
    public static int privacy_agree_button = R.id.privacy_agree_button;
    public static int privacy_action_button = R.id.privacy_action_button;
    public static int privacy_agree_text = R.id.privacy_agree_text;

    /**
     * The CPU and memory texts and their seek bars.
     */
    public static int cpu_usage_text = R.id.cpu_usage_text;
    public static int memory_text = R.id.memory_text;
    public static int cpu_seek_bar = R.id.cpu_seek_bar;
    public static int memory_seek_bar = R.id.memory_seek_bar;
}
