/*
 * Holds view id integers as public mutable static fields for view lookups elsewhere in the module.
 * Because they are not final, any reassignment changes every later lookup.
 */
package cc.dormerex.lib_weight;

public abstract class IdRes {

    public static int contentArea = 2131296329;

    public static int deviceList = 2131296330;

    public static int editButton = 2131296368;

    public static int groupTitle = 2131296369;

    public static int idRes_stableWeightNoticeTextView = 2131296370;

    public static int macText = 2131296520;

    public static int nameInput = 2131296772;

    public static int nameText = 2131296776;

    public static int remarkInput = 2131296777;

    public static int remarkLayout = 2131296778;

    public static int remarkText = 2131296779;

    public static int statusText = 2131296828;
}
