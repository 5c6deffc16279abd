/*
 * Lists the printer kinds. fromString compares names ignoring case, so "wifi" gives WIFI, while
 * null or another spelling such as "bluetooth" gives the default.
 */
package types;

/**
 * The kinds of printer the page can ask for by its "type" argument.
 */
public enum PrinterType {
    LOWER_BLUETOOTH,
    CLASSIC_BLUETOOTH,
    WIFI,
    USB,
    SUNMI;

    /**
     * The type named by value, in any case, or defaultType when value names none.
     */
    public static PrinterType fromString(String value, PrinterType defaultType) {
        for (PrinterType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return defaultType;
    }
}
