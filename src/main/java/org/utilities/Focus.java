package org.utilities;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Shared number formats: ',' groups thousands and '.' separates decimals whatever the machine locale.
 */
public class Focus {

    /** Money, for example "$1,234.50". */
    public static final DecimalFormat moneda = format("$#,##0.00");
    /** Whole numbers, for example "1,235". */
    public static final DecimalFormat entero = format("#,##0");
    /** General quantities with up to three decimals, for example "1.5". */
    public static final DecimalFormat generico = format("#,##0.###");
    /** Weights in kilograms with three decimals, for example "1.250". */
    public static final DecimalFormat granel = format("#,##0.000");
    /** A value already between 0 and 100, for example 25 gives "25%". */
    public static final DecimalFormat porcentaje = format("#0'%'");

    private static DecimalFormat format(String pattern) {
        DecimalFormat f = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        f.setRoundingMode(RoundingMode.HALF_UP);
        return f;
    }
}
