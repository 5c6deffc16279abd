/*
 * Holds public integer arrays of attribute ids, grouped by name, plus an int field. The arrays are
 * public and non-final, so any code can replace or modify them.
 */
package app.styleable;

/**
 * 自定义属性ID集合
 */
public abstract class StyleableIds {
    public static int[] enabledAttrs={16842948};

    public static int[] layoutAttrs={16842948, 16842987, 16842993, 2130968965, 2130968966, 2130968967, 2130968968, 2130968969, 2130969109, 2130969395, 2130969445, 2130969464};

    public static int[] iconAttrs={16843173, 16844052};

    public static int[] textAttrs={16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

    public static int[] paddingAttrs={16844082, 16844083, 16844095, 16844143, 16844144, 2130968994, 2130969003, 2130969004, 2130969005, 2130969645};

    public static int[] sizeAttrs={2130968996, 2130968997, 2130968998, 2130968999, 2130969000, 2130969001, 2130969002};

    public static int[] colorAttrs={16843173, 16843551, 16844359, 2130968626, 2130969101};

    /**
     * It is not assigned in this class, so it holds the int default 0 until some code sets it.
     */
    public static int sentinel;
}
