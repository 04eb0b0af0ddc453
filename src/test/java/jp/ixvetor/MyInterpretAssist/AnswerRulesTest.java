/*
 * Calls AppUtils text helpers directly and pins their outputs with input and output pairs. The
 * spinner test runs its assertions in sequence on one Spinner, each starting from the selection
 * the previous call left.
 */
package jp.ixvetor.MyInterpretAssist;

import static org.junit.Assert.assertEquals;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import app.translate.AppUtils;

/**
 * The text rules the answer screens rest on: numerals in recognised speech, the country and area
 * order, matching spoken text to list items, input normalisation and title cleanup.
 */
@RunWith(RobolectricTestRunner.class)
public class AnswerRulesTest {

    @Test
    public void numeralsInTextBecomeDigits() {
        // 二万 is 20000, 三千 is 3000 and 五百 is 500, which sum to 23500.
        assertEquals("23500", AppUtils.japaneseNumberToDigits("二万三千五百"));
        assertEquals("123", AppUtils.japaneseNumberToDigits("百二十三"));
        assertEquals("10", AppUtils.japaneseNumberToDigits("十"));
        // A bare unit counts as one of it, so 万 alone gives 10000.
        assertEquals("10000", AppUtils.japaneseNumberToDigits("万"));
        // 一億 is 100000000 and 二千万 is 2000×10000, so the total is 120000000.
        assertEquals("120000000", AppUtils.japaneseNumberToDigits("一億二千万"));
        assertEquals("0", AppUtils.japaneseNumberToDigits("〇"));
        // japaneseNumberToDigits returns text containing other characters unchanged;
        // convertNumeralsInText below converts the numerals inside it.
        assertEquals("千ドル", AppUtils.japaneseNumberToDigits("千ドル"));
        assertEquals("25", AppUtils.japaneseNumberToDigits("25"));
        assertEquals("", AppUtils.japaneseNumberToDigits(null));

        // Each numeral run is replaced in place, and the surrounding words are kept.
        assertEquals("約20人", AppUtils.convertNumeralsInText("約二十人"));
        assertEquals("1000円", AppUtils.convertNumeralsInText("千円"));
        // Thousands separators are removed along with the conversion.
        assertEquals("1000", AppUtils.convertNumeralsInText("1,000"));
        assertEquals("3人と2人", AppUtils.convertNumeralsInText("三人と二人"));
        // Numerals inside non-Japanese text are converted as well.
        assertEquals("about 7 people", AppUtils.convertNumeralsInText("about 七 people"));
        assertEquals("", AppUtils.convertNumeralsInText(null));
    }

    @Test
    public void splitAndJoinReversesThePartsUpToTheLimit() {
        // Splits on the second argument with the limit, reverses the parts and joins them with the
        // third, so "Osaka-Japan" becomes Japan and Osaka.
        assertEquals("Japan-Osaka", AppUtils.splitAndJoin("Osaka-Japan", "-", "-", 2));
        // Limit 0 splits at every separator, so a, b, c reversed and joined with '-' gives c-b-a.
        assertEquals("c-b-a", AppUtils.splitAndJoin("a,b,c", ",", "-", 0));
        // Limit 2 keeps the rest unsplit: Kita and ku-Osaka, reversed, give ku-Osaka-Kita.
        assertEquals("ku-Osaka-Kita", AppUtils.splitAndJoin("Kita-ku-Osaka", "-", "-", 2));
        // The empty leading part is dropped, so the result has no trailing separator.
        assertEquals("Japan", AppUtils.splitAndJoin("-Japan", "-", "-", 2));
        assertEquals("Japan", AppUtils.splitAndJoin("Japan", "-", "-", 2));
        assertEquals("", AppUtils.splitAndJoin("", "-", "-", 2));
    }

    @Test
    public void fuzzySpinnerMatchPicksTheBestCoveredItem() {
        Spinner spinner = new Spinner(RuntimeEnvironment.getApplication());
        spinner.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_spinner_item, new String[]{"", "Tokyo", "Tokyo Tower", "Osaka"}));

        // With neither flag, an exact match selects Osaka at position 3.
        assertEquals("Osaka", AppUtils.selectSpinnerItemFuzzy(spinner, "Osaka", false, false));
        assertEquals(3, spinner.getSelectedItemPosition());
        // Forward: the item holding the value, the one it covers most.
        assertEquals("Tokyo", AppUtils.selectSpinnerItemFuzzy(spinner, "Tok", true, false));
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals("Tokyo Tower", AppUtils.selectSpinnerItemFuzzy(spinner, "Tower", true, true));
        assertEquals(2, spinner.getSelectedItemPosition());
        // Backward: the item inside the value.
        assertEquals("Osaka", AppUtils.selectSpinnerItemFuzzy(spinner, "I live in Osaka", false, true));
        assertEquals(3, spinner.getSelectedItemPosition());
        // Tokyo also lies inside "at Tokyo Tower", but the longer item, Tokyo Tower, is returned.
        assertEquals("Tokyo Tower", AppUtils.selectSpinnerItemFuzzy(spinner, "at Tokyo Tower", true, true));
        // Forward only, no match: the selection stays.
        assertEquals("", AppUtils.selectSpinnerItemFuzzy(spinner, "Kyoto", true, false));
        // Position 2 is the selection left by the Tower call above.
        assertEquals(2, spinner.getSelectedItemPosition());
        // Backward, no match: the selection falls back to the first item.
        assertEquals("", AppUtils.selectSpinnerItemFuzzy(spinner, "Kyoto", true, true));
        assertEquals(0, spinner.getSelectedItemPosition());
        spinner.setSelection(3);
        // An empty value returns empty and keeps position 3, even with both flags, unlike the
        // unmatched Kyoto above.
        assertEquals("", AppUtils.selectSpinnerItemFuzzy(spinner, "", true, true));
        assertEquals(3, spinner.getSelectedItemPosition());
    }

    @Test
    public void inputIsNormalisedForItsLanguage() {
        // Only the first letter of the text is upper-cased.
        assertEquals("Hello world", AppUtils.capitalizeForLocale(Locale.ENGLISH, "hello world"));
        assertEquals("", AppUtils.capitalizeForLocale(Locale.ENGLISH, ""));
        // The ASCII space is removed, while the full-width space before 前 is kept.
        assertEquals("東京タワー　前", AppUtils.capitalizeForLocale(Locale.JAPANESE, "東京 タワー　前"));
        // Korean input is returned as it is, lower case included.
        assertEquals("abc def", AppUtils.capitalizeForLocale(Locale.KOREAN, "abc def"));
        assertEquals("", AppUtils.capitalizeForLocale(Locale.ENGLISH, null));
    }

    @Test
    public void trimNbspDropsOuterSpacesAndEveryNoBreakSpace() {
        assertEquals("Miss", AppUtils.trimNbsp(" Miss\u00a0 "));
        assertEquals("all of the", AppUtils.trimNbsp("all of the\u00a0"));
        assertEquals("ab", AppUtils.trimNbsp("a\u00a0b"));
        assertEquals("", AppUtils.trimNbsp(null));
    }
}
