/*
 * Turns HTML character references in a string back into characters. A static table maps entity
 * names to code points. unescapeHtml walks the string from one '&' to the next and hands the text
 * up to the following ';' to codePoint. It then either appends the resolved code point or copies
 * the '&' literally and continues after it. codePoint handles numeric references itself and falls
 * back to the table for names.
 */
package de.prinomex.ultimateDayDream.util;

import java.util.HashMap;
import java.util.Map;

/**
 * String helpers.
 */
public final class StringUtils {

    /**
     * Named HTML entities that unescapeHtml knows, by name without '&' and ';'.
     */
    private static final Map<String, Integer> ENTITIES = new HashMap<>();

    static {
        // Names and code points alternate. The loop below needs an even length and an Integer
        // after each name.
        final Object[] pairs = {
                "amp", 38, "lt", 60, "gt", 62, "quot", 34, "apos", 39, "nbsp", 160,
                "iexcl", 161, "cent", 162, "pound", 163, "curren", 164, "yen", 165, "brvbar", 166,
                "sect", 167, "uml", 168, "copy", 169, "ordf", 170, "laquo", 171, "not", 172,
                "shy", 173, "reg", 174, "macr", 175, "deg", 176, "plusmn", 177, "sup2", 178,
                "sup3", 179, "acute", 180, "micro", 181, "para", 182, "middot", 183, "cedil", 184,
                "sup1", 185, "ordm", 186, "raquo", 187, "frac14", 188, "frac12", 189, "frac34", 190,
                "iquest", 191, "Agrave", 192, "Aacute", 193, "Acirc", 194, "Atilde", 195, "Auml", 196,
                "Aring", 197, "AElig", 198, "Ccedil", 199, "Egrave", 200, "Eacute", 201, "Ecirc", 202,
                "Euml", 203, "Igrave", 204, "Iacute", 205, "Icirc", 206, "Iuml", 207, "ETH", 208,
                "Ntilde", 209, "Ograve", 210, "Oacute", 211, "Ocirc", 212, "Otilde", 213, "Ouml", 214,
                "times", 215, "Oslash", 216, "Ugrave", 217, "Uacute", 218, "Ucirc", 219, "Uuml", 220,
                "Yacute", 221, "THORN", 222, "szlig", 223, "agrave", 224, "aacute", 225, "acirc", 226,
                "atilde", 227, "auml", 228, "aring", 229, "aelig", 230, "ccedil", 231, "egrave", 232,
                "eacute", 233, "ecirc", 234, "euml", 235, "igrave", 236, "iacute", 237, "icirc", 238,
                "iuml", 239, "eth", 240, "ntilde", 241, "ograve", 242, "oacute", 243, "ocirc", 244,
                "otilde", 245, "ouml", 246, "divide", 247, "oslash", 248, "ugrave", 249, "uacute", 250,
                "ucirc", 251, "uuml", 252, "yacute", 253, "thorn", 254, "yuml", 255,
                "OElig", 338, "oelig", 339, "Scaron", 352, "scaron", 353, "Yuml", 376, "fnof", 402,
                "circ", 710, "tilde", 732, "ensp", 8194, "emsp", 8195, "thinsp", 8201,
                "zwnj", 8204, "zwj", 8205, "lrm", 8206, "rlm", 8207,
                "ndash", 8211, "mdash", 8212, "lsquo", 8216, "rsquo", 8217, "sbquo", 8218,
                "ldquo", 8220, "rdquo", 8221, "bdquo", 8222, "dagger", 8224, "Dagger", 8225,
                "bull", 8226, "hellip", 8230, "permil", 8240, "prime", 8242, "Prime", 8243,
                "lsaquo", 8249, "rsaquo", 8250, "euro", 8364, "trade", 8482, "larr", 8592,
                "uarr", 8593, "rarr", 8594, "darr", 8595, "harr", 8596, "minus", 8722,
                "le", 8804, "ge", 8805, "ne", 8800, "infin", 8734
        };
        for (int i = 0; i < pairs.length; i += 2) {
            // If the order breaks, for example with two names in a row, the cast throws while the
            // class loads.
            ENTITIES.put((String) pairs[i], (Integer) pairs[i + 1]);
        }
    }

    private StringUtils() {
    }

    /**
     * Replaces HTML entities by their characters: the named ones above and the numeric forms
     * "&#228;" and "&#xE4;". An entity must end with ';'; unknown or invalid ones stay as they
     * are. The text is read once from left to right, so "&amp;lt;" gives "&lt;", not "<".
     */
    public static String unescapeHtml(final String s) {
        int amp = s.indexOf('&');
        // A string with no '&' is returned as the same object, without copying.
        if (amp < 0) {
            return s;
        }
        // The output is never longer than the input, because each replaced reference of at least
        // four chars yields one or two chars.
        final StringBuilder out = new StringBuilder(s.length());
        int pos = 0;
        while (amp >= 0) {
            // Copies the plain text between the previous stop and this '&'.
            out.append(s, pos, amp);
            pos = amp;
            // The ';' may lie beyond further '&'s; then the name contains an '&', the lookup
            // fails, and scanning resumes right after this '&'. For "a &b &lt;", the first try
            // reads "b &lt" and fails, and the second reads "lt".
            final int semi = s.indexOf(';', amp + 1);
            final int cp = semi < 0 ? -1 : codePoint(s.substring(amp + 1, semi));
            if (cp >= 0) {
                out.appendCodePoint(cp);
                pos = semi + 1;
            } else {
                // An unresolved '&' is copied alone, and the search restarts one char later, so
                // the text after it is copied as plain text by the next append.
                out.append('&');
                pos = amp + 1;
            }
            amp = s.indexOf('&', pos);
        }
        // Appends the tail after the last replaced reference or copied '&'.
        out.append(s, pos, s.length());
        return out.toString();
    }

    /**
     * @param name the text between '&' and ';'
     * @return the code point it stands for, or -1 if it is no entity known here
     */
    private static int codePoint(final String name) {
        // The length check sends a lone "#" to the table lookup, where it is not found.
        if (name.length() > 1 && name.charAt(0) == '#') {
            final boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
            // For "#x41" the digits are "41" read in base 16, giving 65; for "#65" they are "65"
            // read in base 10, also giving 65.
            final String digits = name.substring(hex ? 2 : 1);
            // at most 8 digits, so the value fits; letters only in hex, no signs
            if (digits.isEmpty() || digits.length() > 8) {
                return -1;
            }
            for (int i = 0; i < digits.length(); i++) {
                // Character.digit rejects signs, which parseInt would accept as a leading '+' or
                // '-', and in base 10 it also rejects letters.
                if (Character.digit(digits.charAt(i), hex ? 16 : 10) < 0) {
                    return -1;
                }
            }
            final int cp = Integer.parseInt(digits, hex ? 16 : 10);
            // A value above the Unicode maximum would make appendCodePoint throw, and a value in
            // the surrogate range is not a character on its own, so both count as no entity.
            if (cp > Character.MAX_CODE_POINT || (cp >= 0xD800 && cp <= 0xDFFF)) {
                return -1;
            }
            return cp;
        }
        // The lookup is case sensitive, so "AMP" is not found.
        final Integer cp = ENTITIES.get(name);
        return cp == null ? -1 : cp;
    }
}
