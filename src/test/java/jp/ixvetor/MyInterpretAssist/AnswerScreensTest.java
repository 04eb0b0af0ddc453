/*
 * Drives each answer screen end to end under Robolectric. open() clicks a scenario button and
 * builds the screen from the exact intent MyInterpretMain started for result, so every extra comes
 * from the real flow. setUp registers KEY and stores a login with it, so translations succeed
 * until a test stores another key. Asynchronous work is awaited in two ways: idle() runs the main
 * looper's queued tasks, and AppTestSupport.waitUntil polls for a condition such as a translation
 * text. Results are read from the finishing activity's result intent, and messages from the latest
 * AlertDialog.
 */
package jp.ixvetor.MyInterpretAssist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.translate.AppUtils;

/**
 * The answer screens, each started the way MyInterpretMain starts it (English client, sample data
 * of the data stand-in). The question is shown to the client (WHO_INQ 0), so the client types in
 * English and the translation is Japanese.
 */
@RunWith(RobolectricTestRunner.class)
public class AnswerScreensTest {
    /**
     * Registered in setUp; tests switch to "unregistered-key" to make translation fail.
     */
    private static final String KEY = "issue5-key";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStubs();
        AppTestSupport.translation.registerKey(KEY);
        AppTestSupport.storeLogin("demo", "pw", KEY);
        // Marks English as available to ShadowTextToSpeech, so the screens speak the client's
        // English text that spoken() reads back.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
    }

    @After
    public void tearDown() {
        // debugEnabled is static, and some tests switch it on to see the failure log, so it is
        // reset to keep it from reaching the next test.
        AppUtils.debugEnabled = false;
    }

    /** Taps the scenario in MyInterpretMain and starts the screen it asks for with its intent. */
    private <T extends InterpretActivity> T open(Class<T> screen, String scenarioName) throws Exception {
        Intent start = new Intent().putExtra("ClientLocale", Locale.ENGLISH);
        MyInterpretMain main = Robolectric.buildActivity(MyInterpretMain.class, start).setup().get();
        LinearLayout scenarios = main.findViewById(R.id.llScenarios);
        // The scenario file is fetched in the background, so the buttons appear only after
        // onFileReady has run.
        AppTestSupport.waitUntil(() -> scenarios.getChildCount() > 0);
        for (int i = 0; i < scenarios.getChildCount(); i++) {
            Button button = (Button) scenarios.getChildAt(i);
            // Matching up to the newline keeps a name from also matching a longer scenario name
            // that starts with the same words.
            if (button.getText().toString().startsWith(scenarioName + "\n")) {
                button.performClick();
            }
        }
        // The first flow's intent carries the extras the screen needs, as built in startFlow.
        ShadowActivity.IntentForResult flow = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), flow.intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, flow.intent).setup().get();
        // Runs whatever the screen posted to the main looper during setup before the test inspects
        // it.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForTranslation(InterpretActivity screen, String expected) throws InterruptedException {
        // Translation completes asynchronously, so this polls transText until it equals the
        // expected text.
        AppTestSupport.waitUntil(() -> expected.equals(screen.transText.getText().toString()));
    }

    private static String spoken(InterpretActivity screen) {
        return shadowOf(screen.speaker.tts).getLastSpokenText();
    }

    private static Intent result(InterpretActivity screen) {
        // Checking isFinishing first proves the screen actually went forward, not just that a
        // result was set.
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getResultIntent();
    }

    private static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static void select(Spinner spinner, String item) {
        // Matches the item exactly and idles so the selection listener has run before the
        // assertions; an item that is not found fails the test.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (item.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    private static SpeechRecognizer startListening(InterpretActivity screen) {
        // Each press creates a new recognizer, so the latest one belongs to this screen.
        screen.voiceButton.performClick();
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    @Test
    public void freeAnswerIsTranslatedShownAndSpokenAndRefusedTranslationKeepsThePreviousOne() throws Exception {
        InterfaceQaAnyActivity screen = open(InterfaceQaAnyActivity.class, "Your request");
        // Lower-case input is capitalised in the field and spoken as shown.
        screen.inputText.setText("hello");
        waitForTranslation(screen, "こんにちは");
        assertEquals("Hello", screen.inputText.getText().toString());
        assertEquals("Hello", spoken(screen));

        // The next translation is refused because the key is unregistered, and debug logging makes
        // the failure message visible.
        AppTestSupport.storeLogin("demo", "pw", "unregistered-key");
        AppUtils.debugEnabled = true;
        screen.inputText.setText("tokyo");
        AppTestSupport.waitUntil(() -> ShadowLog.getLogsForTag("InterfaceQaAnyActivity").stream()
                .anyMatch(log -> "翻訳に失敗しました".equals(log.msg)));
        // A failed translation leaves the last good one in place.
        assertEquals("こんにちは", screen.transText.getText().toString());

        // A server that answers with an error status fails the same way.
        AppTestSupport.storeLogin("demo", "pw", KEY);
        // The key is valid again, so only the URL causes this failure; translationUrl is static
        // and stays changed after this test.
        AppUtils.translationUrl = AppTestSupport.data.url();
        screen.inputText.setText("osaka");
        AppTestSupport.waitUntil(() -> ShadowLog.getLogsForTag("InterfaceQaAnyActivity").stream()
                .filter(log -> "翻訳に失敗しました".equals(log.msg)).count() == 2);
        assertEquals("こんにちは", screen.transText.getText().toString());
    }

    @Test
    public void buttonPressFillsBothLanguagesAndGoesForward() throws Exception {
        InterfaceQaButtonsActivity screen = open(InterfaceQaButtonsActivity.class, "Reservation");
        LinearLayout rows = screen.findViewById(R.id.lnButtons);
        // Buttons sit in rows; the second cell of the first row holds No.
        FrameLayout cell = (FrameLayout) ((LinearLayout) rows.getChildAt(0)).getChildAt(1);
        TextView no = (TextView) cell.getChildAt(0);
        assertEquals("No", no.getText().toString());
        no.performClick();
        Intent result = result(screen);
        assertEquals("No", result.getStringExtra("RESULT"));
        assertEquals("いいえ", result.getStringExtra("TRANS_TEXT"));
        // BLANK_CD comes from the flow's line, so MyInterpretMain stores this answer as
        // RESERVED_SRC and RESERVED_DST.
        assertEquals("RESERVED", result.getStringExtra("BLANK_CD"));
        // FLOW_NO -1 makes onActivityResult end the scenario.
        assertEquals(-1, result.getIntExtra("FLOW_NO", 0));
    }

    @Test
    public void twoCheckedBoxesAndFreeTextJoinWithTheSourceSeparator() throws Exception {
        InterfaceQaChecksActivity screen = open(InterfaceQaChecksActivity.class, "Food restrictions");
        GridLayout boxes = screen.findViewById(R.id.gdCheck);
        // Children 0 and 2 are Egg and Wheat; the free text is appended after the checked boxes.
        boxes.getChildAt(0).performClick();
        boxes.getChildAt(2).performClick();
        ((EditText) screen.findViewById(R.id.etInputOtherText)).setText("nuts");
        // The client text joins parts with " / ", while the translation uses the wider ／
        // separator.
        assertEquals("Egg / Wheat / nuts", screen.inputText.getText().toString());
        waitForTranslation(screen, "[ja] Egg  ／  Wheat  ／  nuts");

        // Asked by the host, the translation of the box just checked is read out.
        screen = Robolectric.buildActivity(InterfaceQaChecksActivity.class, new Intent(screen.getIntent()).putExtra("WHO_INQ", 1)).setup().get();
        boxes = screen.findViewById(R.id.gdCheck);
        boxes.getChildAt(0).performClick();
        waitForTranslation(screen, "[ja] Egg");
        boxes.getChildAt(2).performClick();
        waitForTranslation(screen, "[ja] Egg  ／  Wheat");
        // Each check reads the choice, then its part of the translation ("[ja] Egg", then "Wheat").
        assertEquals(Arrays.asList("Egg", "[ja] Egg", "Egg", "Wheat", "Wheat"), shadowOf(screen.speaker.tts).getSpokenTextList());
    }

    @Test
    public void comboChoiceFillsTheAnswer() throws Exception {
        // Translation refused, so the answer comes from the choice lists alone.
        AppTestSupport.storeLogin("demo", "pw", "unregistered-key");
        InterfaceQaComboActivity screen = open(InterfaceQaComboActivity.class, "Purpose of the trip");
        Spinner combo = screen.findViewById(R.id.spCombo);
        // The list starts with an empty item, so nothing is chosen at first.
        assertEquals("", combo.getAdapter().getItem(0));
        select(combo, "Business");
        assertEquals("Business", screen.inputText.getText().toString());
        assertEquals("仕事", screen.transText.getText().toString());
        // Once a choice is made, the free input field is disabled.
        assertFalse(screen.inputText.isEnabled());
    }

    @Test
    public void twoLevelComboFillsTheLowerListFromTheUpperChoice() throws Exception {
        AppTestSupport.storeLogin("demo", "pw", "unregistered-key");
        InterfaceQaCombo2Activity screen = open(InterfaceQaCombo2Activity.class, "Drinks");
        Spinner upper = screen.findViewById(R.id.spComboUp);
        Spinner lower = screen.findViewById(R.id.spCombo);
        AppUtils.debugEnabled = true;
        select(upper, "冷たい飲み物");
        // Choosing the upper item rebuilds the lower list with 2 items and fills the answer from
        // its first one.
        assertEquals(2, lower.getAdapter().getCount());
        assertEquals("Orange juice", screen.inputText.getText().toString());
        assertEquals("オレンジジュース", screen.transText.getText().toString());
        // The refused translation of that choice comes back before the next one is made.
        AppTestSupport.waitUntil(() -> ShadowLog.getLogsForTag("InterfaceQaCombo2Activity").stream()
                .anyMatch(log -> "翻訳に失敗しました".equals(log.msg)));
        select(lower, "Water");
        assertEquals("Water", screen.inputText.getText().toString());
        assertEquals("水", screen.transText.getText().toString());
    }

    @Test
    public void countryAndAreaJoinInEachLanguagesOrder() throws Exception {
        InterfaceQaLocaleActivity screen = open(InterfaceQaLocaleActivity.class, "Where you are from");
        select(screen.findViewById(R.id.spCitizenship), "Japan");
        screen.inputText.setText("Osaka");
        waitForTranslation(screen, "[ja] Japan-Osaka");
        screen.nextButton.performClick();
        Intent result = result(screen);
        // RESULT keeps the area-country order, the reverse of the Japanese order in TRANS_TEXT.
        assertEquals("Osaka-Japan", result.getStringExtra("RESULT"));
        assertEquals("[ja] Japan-Osaka", result.getStringExtra("TRANS_TEXT"));
    }

    @Test
    public void nameGetsTheHonorificOfTheChosenTitle() throws Exception {
        InterfaceQaNameActivity screen = open(InterfaceQaNameActivity.class, "Your name");
        screen.inputText.setText("tanaka");
        assertEquals("Tanaka", screen.inputText.getText().toString());
        Spinner title = screen.findViewById(R.id.spTitle);
        // The title item ends in U+00A0, which joins title and name in RESULT.
        select(title, "all of the\u00a0");
        assertEquals("Tanakaの皆様", screen.transText.getText().toString());
        // The spinner's row view shows the title unchanged, no-break space included.
        assertEquals("all of the\u00a0", ((TextView) title.getAdapter().getView(title.getSelectedItemPosition(), null, title)).getText().toString());
        screen.nextButton.performClick();
        Intent result = result(screen);
        assertEquals("all of the\u00a0Tanaka", result.getStringExtra("RESULT"));
        assertEquals("Tanakaの皆様", result.getStringExtra("TRANS_TEXT"));
        // SCENARIO with FLOW_NO 1 tells MyInterpretMain to start NAM02 next.
        assertEquals("NAM01-NAM02", result.getStringExtra("SCENARIO"));
        assertEquals(1, result.getIntExtra("FLOW_NO", -1));

        // Reopened with that stored answer (CH_NAMES lists the child titles first).
        Intent again = new Intent(screen.getIntent()).putExtra("DST_DEFAULT", result.getStringExtra("RESULT"));
        screen = Robolectric.buildActivity(InterfaceQaNameActivity.class, again).setup().get();
        idle();
        // The stored answer's title prefix selects the spinner item again, and the translation is
        // rebuilt from it.
        assertEquals("all of the\u00a0", ((Spinner) screen.findViewById(R.id.spTitle)).getSelectedItem());
        assertEquals("Tanakaの皆様", screen.transText.getText().toString());
    }

    @Test
    public void numberChoiceFillsBothTemplatesAndAboutTogglesItsWord() throws Exception {
        InterfaceQaNumberActivity screen = open(InterfaceQaNumberActivity.class, "Number of people");
        select(screen.findViewById(R.id.spCombo), "3");
        // The braced word of each template is shown while About is checked, and clicking ckAbout
        // removes it.
        assertEquals("About 3 people", screen.inputText.getText().toString());
        assertEquals("約3人", screen.transText.getText().toString());
        screen.findViewById(R.id.ckAbout).performClick();
        assertEquals("3 people", screen.inputText.getText().toString());
        assertEquals("3人", screen.transText.getText().toString());

        // Templates without the word in the Japanese one, then in neither.
        ArrayList<String> lines = new ArrayList<>(screen.fixedTexts);
        // Columns 3 to 6 hold the Japanese, English, Chinese and Korean templates; 100 is replaced
        // by the chosen number and braces mark the about word.
        int people = lines.indexOf("PEOPLE\t-\t-\t{約}100人\t{about }100 people\t{约}100人\t{약 }100명");
        String[][] cases = {{"{about }100 people", "About 3 people"}, {"100 people", "3 people"}};
        for (String[] templates : cases) {
            // Each case drops the word from the Japanese template; the English side still shows
            // About only when its own template has braces.
            lines.set(people, "PEOPLE\t-\t-\t100人\t" + templates[0] + "\t100人\t100명");
            Intent intent = new Intent(screen.getIntent()).putExtra("ARY_FIXED_TEXT", lines);
            InterfaceQaNumberActivity other = Robolectric.buildActivity(InterfaceQaNumberActivity.class, intent).setup().get();
            select(other.findViewById(R.id.spCombo), "3");
            assertEquals(templates[1], other.inputText.getText().toString());
            // The Japanese template has no braced word, so it gives 3人 in both cases.
            assertEquals("3人", other.transText.getText().toString());
        }
    }

    @Test
    public void recognitionResultsReachSelectActivityAndTheChosenCandidateFillsTheInput() throws Exception {
        InterfaceQaAnyActivity screen = open(InterfaceQaAnyActivity.class, "Your request");
        SpeechRecognizer recognizer = startListening(screen);
        // Recognition runs in the client language, English here.
        assertEquals("en", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("tokio", "Tokyo")));
        shadowOf(recognizer).triggerOnResults(results);

        // The recognition results make the screen start SelectActivity for result with the
        // candidates.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, pick.intent).setup().get();
        ListView candidates = select.findViewById(R.id.lvCandidates);
        assertEquals(2, candidates.getAdapter().getCount());
        // Taps the second candidate, Tokyo.
        shadowOf(candidates).performItemClick(1);
        // Delivers SelectActivity's result code and intent to the screen's onActivityResult.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        idle();
        assertEquals("Tokyo", screen.inputText.getText().toString());
        waitForTranslation(screen, "東京");
    }

    @Test
    public void recognitionErrorShowsItsMessage() throws Exception {
        InterfaceQaAnyActivity screen = open(InterfaceQaAnyActivity.class, "Your request");
        SpeechRecognizer recognizer = startListening(screen);
        // A network error shows msg_no_network and destroys the recognizer.
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        idle();
        assertEquals(screen.getString(R.string.msg_no_network), dialogMessage());
        assertTrue(shadowOf(recognizer).isDestroyed());
    }

    @Test
    public void emptyAnswerShowsTheMessageInTheSourceLanguageAndDoesNotGoForward() throws Exception {
        InterfaceQaAnyActivity screen = open(InterfaceQaAnyActivity.class, "Your request");
        // Input of spaces only counts as an empty answer.
        screen.inputText.setText("   ");
        screen.nextButton.performClick();
        idle();
        assertEquals("The entry of this item is necessary.", dialogMessage());
        // The screen stays open, so the flow does not advance.
        assertFalse(screen.isFinishing());
    }
}
