package cc.dormerex.lib_weight;

/**
 * Non-final static ints, read at run time rather than inlined into callers.
 */
public abstract class StringRes {

    public static int stringRes1 = 2131820703;

    public static int stringRes2 = 2131820919;
}
