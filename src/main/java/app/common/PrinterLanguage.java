/*
 * The four command languages that ports and StatusParser switch on.
 */
package app.common;

/**
 * The command language a printer speaks. The scanner hands the ordinal to the page.
 */
public enum PrinterLanguage {
    ESC,
    TSC,
    CPCL,
    ZPL
}
