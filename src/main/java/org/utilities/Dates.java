package org.utilities;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * The current date and time.
 */
public class Dates {

    private static final DateTimeFormatter NOW = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** Today at local midnight. */
    public static Fecha getToday() {
        return new Fecha(LocalDate.now().atStartOfDay());
    }

    /** The current time as "HH:mm:ss". */
    public static String getNow() {
        return LocalTime.now().format(NOW);
    }
}
