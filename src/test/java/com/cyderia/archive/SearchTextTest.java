/*
 * Checks SearchText. norm folds Persian text into one searchable form, and matches requires every
 * query term to appear in a normalized text, in any order.
 */
package com.cyderia.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SearchTextTest {
    @Test
    public void normFoldsDigitsLetterFormsAndMarks() {
        // Tatweel and diacritics drop, alef maksura and Arabic-Indic digits fold, ZWNJ and runs of space split once.
        assertEquals("کتاب 2024 می خواهم", SearchText.norm("  كتـــابُ  \u0662\u0660\u0662\u0664\nمى\u200cخواهم "));
        // Null gives the empty string rather than an exception.
        assertEquals("", SearchText.norm(null));
    }

    @Test
    public void everyTermMustAppearInAnyOrder() {
        String haystack = SearchText.norm("قرارداد اجاره ملک تهران");
        assertTrue(SearchText.matches(haystack, "تهران قرارداد"));
        assertFalse(SearchText.matches(haystack, "قرارداد شیراز"));
    }
}
