/*
 * Keeps the page enter and exit animation ids as reassignable static ints.
 */
package cc.dormerex.lib_jg;

public abstract class ResourceIds {
    public static int pageEnterAnim = 2130771980;
    public static int pageExitAnim = 2130771981;
}
