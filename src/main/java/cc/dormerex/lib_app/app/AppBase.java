/*
 * Declares an empty abstract base type with no members.
 */
package cc.dormerex.lib_app.app;

public abstract class AppBase {}
