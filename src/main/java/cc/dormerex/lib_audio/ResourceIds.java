/*
 * Holds a fixed table of integer identifiers as twenty-seven public static fields named by index.
 * The class is abstract, so it cannot be instantiated, and its fields are read through the class
 * itself. The fields are not final, so any code in the process can reassign them, and a reader
 * sees whatever value was last stored. The numbering of the names does not follow the order of the
 * values; resourceId0 holds the largest, so code should look up a field by name, not by position.
 */
package cc.dormerex.lib_audio;

public abstract class ResourceIds {

    public static int resourceId0 = 2131755043;
    public static int resourceId1 = 2131755008;
    public static int resourceId2 = 2131755009;
    public static int resourceId3 = 2131755010;
    public static int resourceId4 = 2131755011;
    public static int resourceId5 = 2131755012;
    public static int resourceId6 = 2131755014;
    public static int resourceId7 = 2131755015;
    public static int resourceId8 = 2131755016;
    public static int resourceId9 = 2131755017;
    public static int resourceId10 = 2131755018;
    public static int resourceId11 = 2131755019;
    public static int resourceId12 = 2131755026;
    public static int resourceId13 = 2131755027;
    public static int resourceId14 = 2131755028;
    public static int resourceId15 = 2131755029;
    public static int resourceId16 = 2131755030;
    public static int resourceId17 = 2131755031;
    public static int resourceId18 = 2131755032;
    public static int resourceId19 = 2131755033;
    public static int resourceId20 = 2131755034;
    public static int resourceId21 = 2131755035;
    public static int resourceId22 = 2131755036;
    public static int resourceId23 = 2131755037;
    public static int resourceId24 = 2131755038;
    public static int resourceId25 = 2131755039;
    public static int resourceId26 = 2131755040;
}
