package beldetia.marvin.util.text;

import java.util.regex.Pattern;

/**
 * Conversions of names written with markup.
 */
public class NameConverter {

    /**
     * Matches opening, closing and self-closing forms with optional attributes. The name must be
     * followed by whitespace, "/" or ">", so "<big>" or "<br>" stay.
     */
    private static final Pattern INLINE_TAG =
            Pattern.compile("</?(sub|sup|i|b|u|font|span)(\\s[^>]*)?/?>", Pattern.CASE_INSENSITIVE);

    /**
     * Removes the inline formatting tags (sub, sup, i, b, u, font, span) and keeps their text;
     * other markup stays.
     * @param s the markup, may be null
     * @return the simplified markup, null for null
     */
    public static String convertToSimpleText(String s) {
        return s != null ? INLINE_TAG.matcher(s).replaceAll("") : null;
    }
}
