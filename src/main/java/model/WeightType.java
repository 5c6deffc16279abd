/*
 * Maps the page's integer kind to an enum constant by ordinal, falling back to a given default.
 */
package model;

/**
 * The kinds of scale the Weight plugin drives. The page names them by ordinal: 0 is BLUETOOTH,
 * 1 is ZQEB.
 */
public enum WeightType {
    BLUETOOTH,
    ZQEB;

    /**
     * The type with that ordinal; null or an unknown value gives defaultType.
     */
    public static WeightType fromValue(Integer value, WeightType defaultType) {
        // Because matching is by ordinal, reordering the constants changes what the page's numbers
        // mean. fromValue(1, BLUETOOTH) gives ZQEB, while fromValue(7, BLUETOOTH) gives BLUETOOTH.
        for (WeightType type : values()) {
            if (value != null && type.ordinal() == value) {
                return type;
            }
        }
        return defaultType;
    }
}
