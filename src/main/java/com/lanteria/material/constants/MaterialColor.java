/*
 * Holds a palette colour as two CSS colour strings, a standard shade and a lightest shade, fixed
 * at construction and read back through two getters. The named constants sit in the nested palette
 * class. Outside code can build only single-code colours, whose two shades are equal.
 */
package com.lanteria.material.constants;

/**
 * A colour of the material palette: its standard shade (500) and its lightest shade (50), as CSS
 * web codes. Components take it through setColorCode.
 */
public class MaterialColor {

    /**
     * Shared with material.BLUE, which refers to this same instance rather than a copy.
     */
    public static final MaterialColor BLUE = new MaterialColor("#2196F3", "#E3F2FD");

    private final String standard;
    private final String smallest;

    /**
     * Uses one code for both shades, so WHITE's getSmallestWebCode() also gives "#FFFFFF"; the
     * same holds for the two rgba black entries.
     */
    public MaterialColor(String webCode) {
        this(webCode, webCode);
    }

    private MaterialColor(String standard, String smallest) {
        this.standard = standard;
        this.smallest = smallest;
    }

    public String getStandardWebCode() {
        return standard;
    }

    public String getSmallestWebCode() {
        return smallest;
    }

    /**
     * Lower-case nested holder of the palette constants; every entry except WHITE and the two
     * BLACK entries has two distinct shades.
     */
    public static class material {
        public static final MaterialColor RED = new MaterialColor("#F44336", "#FFEBEE");
        public static final MaterialColor PURPLE = new MaterialColor("#9C27B0", "#F3E5F5");
        public static final MaterialColor DEEP_PURPLE = new MaterialColor("#673AB7", "#EDE7F6");
        public static final MaterialColor INDIGO = new MaterialColor("#3F51B5", "#E8EAF6");
        public static final MaterialColor BLUE = MaterialColor.BLUE;
        public static final MaterialColor CYAN = new MaterialColor("#00BCD4", "#E0F7FA");
        public static final MaterialColor TEAL = new MaterialColor("#009688", "#E0F2F1");
        public static final MaterialColor GREEN = new MaterialColor("#4CAF50", "#E8F5E9");
        public static final MaterialColor AMBER = new MaterialColor("#FFC107", "#FFF8E1");
        public static final MaterialColor ORANGE = new MaterialColor("#FF9800", "#FFF3E0");
        public static final MaterialColor DEEP_ORANGE = new MaterialColor("#FF5722", "#FBE9E7");
        public static final MaterialColor GREY = new MaterialColor("#9E9E9E", "#FAFAFA");
        public static final MaterialColor WHITE = new MaterialColor("#FFFFFF");
        public static final MaterialColor BLACK_87 = new MaterialColor("rgba(0,0,0,0.87)");
        public static final MaterialColor BLACK_54 = new MaterialColor("rgba(0,0,0,0.54)");
    }
}
