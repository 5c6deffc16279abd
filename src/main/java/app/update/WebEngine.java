/*
 * Names the web engine kinds, with UNKNOWN as a fallback value.
 */
package app.update;

public enum WebEngine {
    WEBKIT, TBS, UNKNOWN
}
