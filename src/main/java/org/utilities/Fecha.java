package org.utilities;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * A calendar date with a time of day, in the local time zone. Months go from 1 to 12.
 * Equality only looks at the date; {@link #isAfter} and {@link #isBefore} compare the full instant.
 */
public class Fecha {

    private static final String[] MESES = {"enero", "febrero", "marzo", "abril", "mayo", "junio", "julio",
        "agosto", "septiembre", "octubre", "noviembre", "diciembre"};
    private static final String[] DIAS = {"lunes", "martes", "miércoles", "jueves", "viernes", "sábado", "domingo"};

    private final LocalDateTime dateTime;

    /**
     * The given day at midnight.
     *
     * @param month 1 (January) to 12 (December)
     */
    public Fecha(int day, int month, int year) {
        this(LocalDate.of(year, month, day).atStartOfDay());
    }

    Fecha(LocalDateTime dateTime) {
        this.dateTime = dateTime;
    }

    /** The local date and time of an epoch-millisecond instant. */
    public static Fecha fromTimestamp(long epochMillis) {
        return new Fecha(LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault()));
    }

    /** Epoch milliseconds of local midnight at the start of this date. */
    public long getTimestamp() {
        return dateTime.toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The next day, at midnight. */
    public Fecha getTomorrow() {
        return new Fecha(dateTime.toLocalDate().plusDays(1).atStartOfDay());
    }

    /** The month, 1 to 12. */
    public int getMonth() {
        return dateTime.getMonthValue();
    }

    public int getYear() {
        return dateTime.getYear();
    }

    public boolean isAfter(Fecha other) {
        return dateTime.isAfter(other.dateTime);
    }

    public boolean isBefore(Fecha other) {
        return dateTime.isBefore(other.dateTime);
    }

    /** For example "martes 5 de marzo de 2024". */
    public String getFullSpanishDate() {
        return DIAS[dateTime.getDayOfWeek().getValue() - 1] + " " + dateTime.getDayOfMonth() + " de "
                + MESES[getMonth() - 1] + " de " + getYear();
    }

    /**
     * Day, abbreviated month name and year, for example ("-", 3) gives "05-mar-2024".
     *
     * @param letters how many letters of the month name are kept
     */
    public String getSpanishTextDate(String separator, int letters) {
        return getSpanishTextDate(separator, letters, false);
    }

    /** Same as {@link #getSpanishTextDate(String, int)}, with the month in upper case when asked: "05/MAR/2024". */
    public String getSpanishTextDate(String separator, int letters, boolean upperCase) {
        String mes = MESES[getMonth() - 1];
        mes = mes.substring(0, Math.max(0, Math.min(letters, mes.length())));
        if (upperCase) {
            mes = mes.toUpperCase(Locale.ROOT);
        }
        return String.format("%02d", dateTime.getDayOfMonth()) + separator + mes + separator + getYear();
    }

    /** Year first, for example "2024-03-05" (safe in file names). */
    public String getEnglishInvertedDate() {
        return dateTime.toLocalDate().toString();
    }

    /** The time of day of this date. */
    public Hora getHora() {
        return new Hora(dateTime.toLocalTime());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Fecha && ((Fecha) obj).dateTime.toLocalDate().equals(dateTime.toLocalDate());
    }

    @Override
    public int hashCode() {
        return dateTime.toLocalDate().hashCode();
    }

    @Override
    public String toString() {
        return dateTime.toString();
    }

    /** A time of day. */
    public static class Hora {

        private static final DateTimeFormatter ANDROID = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        private static final DateTimeFormatter MILLIS = DateTimeFormatter.ofPattern("HH-mm-ss-SSS");

        private final LocalTime time;

        Hora(LocalTime time) {
            this.time = time;
        }

        /** Twelve-hour time, for example "3:45 PM". */
        public String getAndroidLikeFormat() {
            return time.format(ANDROID);
        }

        /** Time with milliseconds and no '/', ':' or '.', for example "15-45-07-123". */
        public String getFirebaseCompatibleMillisTime() {
            return time.format(MILLIS);
        }
    }
}
