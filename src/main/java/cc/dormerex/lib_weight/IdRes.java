package cc.dormerex.lib_weight;

/**
 * Plain static ints, not final: callers read them at run time instead of inlining them, and they
 * can be reassigned.
 */
public abstract class IdRes {

    public static int idRes1 = 2131296329;

    public static int idRes2 = 2131296330;

    public static int idRes3 = 2131296368;

    public static int idRes4 = 2131296369;

    public static int idRes5 = 2131296370;

    public static int idRes6 = 2131296520;

    public static int idRes7 = 2131296772;

    public static int idRes8 = 2131296776;

    public static int idRes9 = 2131296777;

    public static int idRes10 = 2131296778;

    public static int idRes11 = 2131296779;

    public static int idRes12 = 2131296828;
}
