/*
 * Static fields holding the string ids of the first and second privacy prompts.
 */
package app.res;

import cc.dormerex.producermanage.R;

public abstract class StringIds {
    public static int privacy_first_prompt = R.string.privacy_first_prompt;
    public static int privacy_second_prompt = R.string.privacy_second_prompt;
}
