package org.utilities;

import java.text.Normalizer;

/**
 * Text clean-up for accent-insensitive searches.
 */
public class StringTrimmer {

    /** The text without accents and other combining marks: "Jalapeño Ácido" gives "Jalapeno Acido". */
    public static String removeDiacritics(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    }
}
