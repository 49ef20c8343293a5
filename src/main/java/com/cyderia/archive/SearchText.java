/*
 * Normalizes Persian and Arabic text into one comparable form, and tests whether every query word
 * occurs in text already normalized that way.
 */
package com.cyderia.archive;

import java.text.Normalizer;
import java.util.Locale;

public final class SearchText {
    // Folds Persian/Arabic digits and letter variants, drops tatweel and diacritics, and collapses whitespace.
    public static String norm(String input) {
        String t = Normalizer.normalize(input == null ? "" : input, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < t.length(); i++) { char c = t.charAt(i);
            if (c >= '\u06f0' && c <= '\u06f9') c -= '\u06f0' - '0';
            if (c >= '\u0660' && c <= '\u0669') c -= '\u0660' - '0';
            if (c == '\u064a' || c == '\u0649') c = '\u06cc';
            if (c == '\u0643') c = '\u06a9';
            if (c == '\u0640' || (c >= '\u064b' && c <= '\u065f')) continue;
            // Zero-width non-joiners and right-to-left marks become spaces, so a joined compound
            // splits into separate words.
            if (c == '\u200c' || c == '\u200f' || Character.isWhitespace(c)) c = ' ';
            out.append(c); }
        return out.toString().replaceAll("\\s+", " ").trim();
    }
    /**
     * The haystack must already be passed through norm(). A blank query splits into one empty
     * term, which every string contains, so it matches anything.
     */
    public static boolean matches(String normalizedHaystack, String query) {
        for (String term : norm(query).split(" "))
            if (!normalizedHaystack.contains(term)) return false;
        return true;
    }
}
