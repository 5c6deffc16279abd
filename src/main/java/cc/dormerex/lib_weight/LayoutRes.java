/*
 * Holds layout resource ids as mutable static ints for inflating views elsewhere.
 */
package cc.dormerex.lib_weight;

public abstract class LayoutRes {

    public static int deviceItem = 2131492893;

    public static int layoutRes2 = 2131492902;

    public static int groupHeader = 2131492925;

    public static int remarkDialog = 2131492938;

    public static int scanActivity = 2131492939;
}
