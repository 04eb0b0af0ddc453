/*
 * Unit checks on the static AppUtils helpers that read scenario data: size specs, keyed lookup
 * within a section, line filtering, column filtering of a file, wildcard value rules, and both
 * kinds of placeholder substitution. In LINES, "//n" lines start numbered sections, and the lines
 * before the first marker form section 0.
 */
package jp.ixvetor.MyInterpretAssist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import app.translate.AppUtils;

/**
 * The rules that the scenario data is read by.
 */
@RunWith(RobolectricTestRunner.class)
public class ScenarioRulesTest {
    /**
     * Section 0 holds "1\ttext one"; section 1 holds K and ab; section 2 holds K, b and abc. The
     * key K appears in both sections 1 and 2, which shows that lookups stay within one section.
     */
    private static final ArrayList<String> LINES = new ArrayList<>(Arrays.asList(
            "1\ttext one", "//1", "K\tin one", "ab\tx", "//2", "K\tin two", "b\ty", "abc\tz"));

    @Test
    public void parseSizeSpecPicksTheSegmentAndFallsBackToZeroTimesOne() {
        // The expectations show that index 1 of "3*2+4" yields {4,1}, a segment with no second
        // number. An index past the last segment, a lone "3" at index 1, a non-numeric part or
        // null all give the fallback {0,1}.
        assertArrayEquals(new int[]{3, 2}, AppUtils.parseSizeSpec("3*2", 0));
        assertArrayEquals(new int[]{4, 1}, AppUtils.parseSizeSpec("3*2+4", 1));
        assertArrayEquals(new int[]{0, 1}, AppUtils.parseSizeSpec("3*2+4", 5));
        assertArrayEquals(new int[]{0, 1}, AppUtils.parseSizeSpec("3", 1));
        assertArrayEquals(new int[]{0, 1}, AppUtils.parseSizeSpec("3*x", 0));
        assertArrayEquals(new int[]{0, 1}, AppUtils.parseSizeSpec(null, 0));
    }

    @Test
    public void findLineByKeySearchesOnlyTheChosenSection() {
        // A match is on the first tab column inside the chosen section; a key that is absent from
        // that section, or a null key, gives "".
        assertEquals("1\ttext one", AppUtils.findLineByKey(LINES, 0, "1"));
        assertEquals("K\tin one", AppUtils.findLineByKey(LINES, 1, "K"));
        assertEquals("K\tin two", AppUtils.findLineByKey(LINES, 2, "K"));
        assertEquals("", AppUtils.findLineByKey(LINES, 0, "K"));
        assertEquals("", AppUtils.findLineByKey(LINES, 1, null));
    }

    @Test
    public void filterLinesMatchesBySectionAndRule() {
        // The last argument picks what is returned: 1 gives the second column, 0 the first, and -1
        // the whole line. A null filter keeps every line of the section.
        assertEquals(Arrays.asList("text one"), AppUtils.filterLinesDefault(LINES, 0, null, 0, 0, 1));
        assertEquals(Arrays.asList("K", "ab"), AppUtils.filterLinesDefault(LINES, 1, null, 0, 0, 0));
        String[] b = {"b"};
        // With filter {"b"} over the keys K, b and abc: modes 0, 1 and 2 keep only b, mode 4 keeps
        // only abc, and mode 3 keeps both. With {"a"}, mode 1 keeps abc, and an empty filter
        // string under mode 3 matches nothing.
        assertEquals(Arrays.asList("y"), AppUtils.filterLinesDefault(LINES, 2, b, 0, 0, 1));
        assertEquals(Arrays.asList("y"), AppUtils.filterLinesDefault(LINES, 2, b, 1, 0, 1));
        assertEquals(Arrays.asList("y"), AppUtils.filterLinesDefault(LINES, 2, b, 2, 0, 1));
        assertEquals(Arrays.asList("z"), AppUtils.filterLinesDefault(LINES, 2, b, 4, 0, 1));
        assertEquals(Arrays.asList("y", "z"), AppUtils.filterLinesDefault(LINES, 2, b, 3, 0, 1));
        assertEquals(Arrays.asList("abc\tz"), AppUtils.filterLinesDefault(LINES, 2, new String[]{"a"}, 1, 0, -1));
        assertEquals(Arrays.asList(), AppUtils.filterLinesDefault(LINES, 2, new String[]{""}, 3, 0, 1));
        assertEquals(Arrays.asList("K\tin one", "ab\tx"), AppUtils.filterLinesDefault(LINES, 1, null, 0, 0, -1));
    }

    @Test
    public void readFilteredLinesKeepsEachFilterOnItsOwnColumn() throws Exception {
        File file = File.createTempFile("fixed", ".txt");
        Files.write(file.toPath(), Arrays.asList("1\t2\ta\tb", "1\t3\ta\tb", "2\t2\ta\tb", "2\t2\tx\tb"));
        // Of the four rows, the one with 3 in the second column and the one with x in the third
        // column are dropped.
        assertEquals(Arrays.asList("1\t2\ta\tb", "2\t2\ta\tb"), AppUtils.readFilteredLines(file, 0, 2, "x", null));
    }

    @Test
    public void findMatchingValueKnowsPrefixSuffixContainsExactAndAny() {
        // Tab columns hold a key, "/"-separated patterns and matching "/"-separated values. The
        // patterns here are prefix ab*, suffix *yz, contains *mid*, the alternatives exact+same,
        // and the fallback "-". Matched values come back prefixed with "-". No match and no
        // fallback, a missing pattern column or a null input all give "".
        String rule = "F\tab*/*yz/*mid*/exact+same/-\tP/S/C/E/D";
        assertEquals("-P", AppUtils.findMatchingValue(rule, "abc"));
        assertEquals("-S", AppUtils.findMatchingValue(rule, "xyz"));
        assertEquals("-C", AppUtils.findMatchingValue(rule, "amidb"));
        assertEquals("-E", AppUtils.findMatchingValue(rule, "same"));
        assertEquals("-D", AppUtils.findMatchingValue(rule, "other"));
        assertEquals("", AppUtils.findMatchingValue("F\tab*\tP", "xab"));
        assertEquals("", AppUtils.findMatchingValue("F", "abc"));
        assertEquals("", AppUtils.findMatchingValue(rule, null));
    }

    @Test
    public void replaceDataPlaceholdersTakesTheStoredAnswerOfEachSide() {
        Intent answers = new Intent().putExtra("X_SRC", "x").putExtra("X_DST", "ex").putExtra("E_SRC", "");
        // With true, the _SRC answers are used: <$X$> becomes x, and <$Y$>, which has no answer,
        // becomes the escaped &lt;$XXX$&gt;. With false, the _DST answer ex is used. An empty
        // stored answer (E) leaves its placeholder raw and unescaped. The last argument wraps the
        // answer and the unanswered marker in two font colors.
        assertEquals("AxB&lt;$XXX$&gt;", AppUtils.replaceDataPlaceholders(answers, true, "A<$X$>B<$Y$>", false));
        assertEquals("Aex", AppUtils.replaceDataPlaceholders(answers, false, "A<$X$>", false));
        assertEquals("<font color=\"#AA2222\">x</font><font color=\"#CCAA88\">&lt;$XXX$&gt;</font>",
                AppUtils.replaceDataPlaceholders(answers, true, "<$X$><$Y$>", true));
        assertEquals("A<$E$>", AppUtils.replaceDataPlaceholders(answers, true, "A<$E$>", false));
    }

    @Test
    public void replaceExtraPlaceholdersAppliesTheSectionThreeRule() {
        // The "//1" to "//3" lines put the rule rows in section 3. Traced by the expectations: the
        // part of a key before "_" names the answer, so CITY_* reads CITY_SRC "Tokyo". "To"
        // matches under 1, "oto" fails under 2, and "Tok" matches under 3. For NAME_SAMA, the
        // source "田中" matches neither 様 nor さん, so it takes the fallback value 様. The destination
        // "田中さん" matches さん, so it takes the empty first value. Keys with no rule row or no "_"
        // stay unchanged.
        ArrayList<String> lines = new ArrayList<>(Arrays.asList("//1", "//2", "//3",
                "NAME_SAMA\t様+さん/-\t3\t/様", "CITY_IN\tTo\t1\tin Tokyo", "CITY_AT\toto\t2\tat Kyoto",
                "CITY_HAS\tTok\t3\tin the capital"));
        Intent answers = new Intent().putExtra("NAME_SRC", "田中").putExtra("NAME_DST", "田中さん")
                .putExtra("CITY_SRC", "Tokyo");
        assertEquals("田中様", AppUtils.replaceExtraPlaceholders(answers, lines, true, "田中{$NAME_SAMA$}"));
        assertEquals("田中", AppUtils.replaceExtraPlaceholders(answers, lines, false, "田中{$NAME_SAMA$}"));
        assertEquals("in Tokyo", AppUtils.replaceExtraPlaceholders(answers, lines, true, "{$CITY_IN$}"));
        assertEquals("", AppUtils.replaceExtraPlaceholders(answers, lines, true, "{$CITY_AT$}"));
        assertEquals("in the capital", AppUtils.replaceExtraPlaceholders(answers, lines, true, "{$CITY_HAS$}"));
        assertEquals("{$OTHER_X$}{$NOUNDERSCORE$}",
                AppUtils.replaceExtraPlaceholders(answers, lines, true, "{$OTHER_X$}{$NOUNDERSCORE$}"));
    }
}
