/*
 * Empty abstract type in the share package with no members.
 */
package cc.dormerex.lib_share;

public abstract class ShareOptions {
}
