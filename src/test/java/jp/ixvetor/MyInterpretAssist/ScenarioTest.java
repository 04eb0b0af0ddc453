/*
 * Runs whole scenarios end to end. setUp stores a login, makes English available to the speech
 * shadow, opens MyInterpretMain with an English client locale, and waits until the scenario
 * buttons loaded from the data stub appear. Tapping a button starts the first flow screen for
 * result. Tests build that screen from its intent, act on it, and hand its result back with
 * returnResult, which yields the next flow's intent, or null once the scenario ends. All flow
 * state travels in the intent extras: the scenario chain, FLOW_NO, BRANCH_SCENARIOS and the stored
 * answers as <code>_SRC/<code>_DST.
 */
package jp.ixvetor.MyInterpretAssist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScenarioTest {
    private MyInterpretMain main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStubs();
        AppTestSupport.storeLogin("demo", "pw", "k");
        // Registers English with the TextToSpeech shadow so the screens' language checks accept
        // the client locale.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        main = Robolectric.buildActivity(MyInterpretMain.class,
                new Intent().putExtra("ClientLocale", Locale.ENGLISH)).setup().get();
        // The scenario list arrives from the data stub off the UI thread, so the buttons appear
        // only after a wait.
        AppTestSupport.waitUntil(() -> scenarios().getChildCount() > 0);
    }

    private LinearLayout scenarios() {
        return main.findViewById(R.id.llScenarios);
    }

    /** Taps the scenario button and returns the intent of the first flow's screen. */
    private Intent runScenario(int index) {
        scenarios().getChildAt(index).performClick();
        return nextFlow();
    }

    private Intent nextFlow() {
        // Consumes the recorded start; null means main started nothing, which is how the end of a
        // scenario shows.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    private <T extends Activity> T show(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Checks the routing first, so a wrong screen fails with both class names rather than a
        // later cast or view error.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the finished flow screen's result back to the main screen. */
    private Intent returnResult(Activity flow, Intent started) {
        assertTrue(flow.isFinishing());
        // Delivers the flow's result code and data to main's onActivityResult, as the framework
        // would when the flow screen closes.
        shadowOf(main).receiveResult(started, shadowOf(flow).getResultCode(), shadowOf(flow).getResultIntent());
        return nextFlow();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search returning the first TextView whose text equals the given text; Button
     * extends TextView, so buttons are found too.
     */
    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void scenarioButtonsShowNamesInClientLanguageAndJapanese() {
        // Twelve scenarios from the stub data, each labelled with its client-language name, a
        // newline, then the Japanese name.
        assertEquals(12, scenarios().getChildCount());
        assertEquals("Greeting\nごあいさつ", ((Button) scenarios().getChildAt(0)).getText().toString());
        assertEquals("Need help?\nお手伝い", ((Button) scenarios().getChildAt(11)).getText().toString());

        // Speech that matched nothing leaves its own negative state on the main screen.
        main.startRecognitionFor(Locale.ENGLISH);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // The main screen stores the recognizer error as a negative state, here minus
        // ERROR_NO_MATCH.
        assertEquals(-SpeechRecognizer.ERROR_NO_MATCH, main.state);
    }

    @Test
    public void runningScenarioStartsFirstFlowWithItsExtras() {
        // Scenario 1 (ANY01) opens the free-answer screen. Its intent carries the
        // Japanese-to-English direction, the texts and codes of flow 0, and the whole fixed-text
        // list including section markers such as "//5"; no SRC_DEFAULT is set.
        Intent flow = runScenario(1);
        assertEquals(InterfaceQaAnyActivity.class.getName(), flow.getComponent().getClassName());
        assertEquals(0, flow.getIntExtra("WHO_INQ", -1));
        assertEquals(Locale.JAPANESE, flow.getSerializableExtra("SRC_LOCALE"));
        assertEquals(Locale.ENGLISH, flow.getSerializableExtra("DST_LOCALE"));
        assertEquals("本日はどのようなご用件でしょうか？", flow.getStringExtra("SRC_TEXT"));
        assertEquals("What can I help you with today?", flow.getStringExtra("DST_TEXT"));
        assertEquals("ANY01", flow.getStringExtra("SCENARIO"));
        assertEquals(0, flow.getIntExtra("FLOW_NO", -1));
        assertEquals(Arrays.asList(""), flow.getSerializableExtra("BRANCH_SCENARIOS"));
        assertEquals("QA_ANY", flow.getStringExtra("FORM_CD"));
        assertEquals("REQUEST", flow.getStringExtra("BLANK_CD"));
        assertEquals("Your request", flow.getStringExtra("SCENARIO_NM"));
        assertTrue(flow.getStringArrayListExtra("ARY_FIXED_TEXT").contains("//5"));
        assertNull(flow.getStringExtra("SRC_DEFAULT"));
    }

    @Test
    public void formCodesPickTheirScreens() {
        // QA_COMBO2 and QA_COMBO_AN pick different screens and MESSENGER-3000 still maps to the
        // messenger, so codes are matched on more than exact equality; "Q" maps to
        // ScenarioInquiryActivity.
        assertEquals(InterfaceQaCombo2Activity.class, MyInterpretMain.screenFor("QA_COMBO2"));
        assertEquals(InterfaceQaComboActivity.class, MyInterpretMain.screenFor("QA_COMBO_AN"));
        assertEquals(InterfaceMessengerActivity.class, MyInterpretMain.screenFor("MESSENGER-3000"));
        assertEquals(InterfaceQaAnyActivity.class, MyInterpretMain.screenFor("QA_ANY"));
        assertEquals(ScenarioInquiryActivity.class, MyInterpretMain.screenFor("Q"));
    }

    @Test
    public void storedAnswerFillsTheNextQuestionWhichIsSpokenInTheClientsLanguage() {
        Intent first = runScenario(7);
        // A hand-built flow result: BLANK_CD names the answer, TRANS_TEXT is the source-side text
        // and RESULT the destination-side text, and SCENARIO with FLOW_NO 1 asks main for the
        // second flow of NAM01-NAM02.
        Intent answer = new Intent().putExtra("BLANK_CD", "NAME1").putExtra("TRANS_TEXT", "田中")
                .putExtra("RESULT", "Tanaka").putExtra("SCENARIO", "NAM01-NAM02").putExtra("FLOW_NO", 1)
                .putExtra("BRANCH_SCENARIOS", new ArrayList<>(Arrays.asList("")));
        shadowOf(main).receiveResult(first, Activity.RESULT_OK, answer);
        Intent second = nextFlow();
        // Main stores the answer on the next flow's intent as NAME1_SRC and NAME1_DST, which the
        // placeholder replacement reads.
        assertEquals("田中", second.getStringExtra("NAME1_SRC"));
        assertEquals("Tanaka", second.getStringExtra("NAME1_DST"));

        // The speed must be set before the screen is built, because the TTS rate is read when it
        // is created.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(main.getString(R.string.pref_key_main_voice_speech_speed), "0.5").commit();
        ScenarioInquiryActivity question = show(ScenarioInquiryActivity.class, second);
        assertEquals("田中様、少々お待ちください。", text(question, R.id.tvSrcInquiry));
        assertEquals("Tanaka, please wait a moment.", text(question, R.id.tvDstInquiry));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow never calls onInit itself, so it is triggered by hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        question.findViewById(R.id.tvDstInquiry).performClick();
        assertEquals("Tanaka, please wait a moment.", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.ENGLISH, shadowOf(tts).getCurrentLanguage());
        // Expected 150 is (1.0 + 0.5) × 100, read from the private parameter bundle that holds the
        // rate.
        assertEquals("rate 1.0 + 0.5", 150, ReflectionHelpers.<Bundle>getField(tts, "mParams").getInt("rate"));

        question.findViewById(R.id.btnOk).performClick();
        // OK on the last flow makes main start nothing more.
        assertNull(returnResult(question, second));
    }

    @Test
    public void branchAnswerInsertsBranchFlowsAndBackReturnsToTheBranchPoint() {
        // Scenario 11 begins with a buttons screen whose answer chooses a branch.
        Intent buttonsFlow = runScenario(11);
        InterfaceQaButtonsActivity buttons = show(InterfaceQaButtonsActivity.class, buttonsFlow);
        findByText(buttons.findViewById(R.id.lnButtons), "Yes").performClick();

        Intent branch = returnResult(buttons, buttonsFlow);
        // "Yes" splices the branch flows after the branch point (BR01-BR02-BR03) and moves to
        // FLOW_NO 1. The chosen button is stored as HELP_SRC and HELP_DST.
        assertEquals("BR01-BR02-BR03", branch.getStringExtra("SCENARIO"));
        assertEquals(1, branch.getIntExtra("FLOW_NO", -1));
        assertEquals("係の者をお呼びします。", branch.getStringExtra("SRC_TEXT"));
        assertEquals("はい", branch.getStringExtra("HELP_SRC"));
        assertEquals("Yes", branch.getStringExtra("HELP_DST"));

        ScenarioInquiryActivity question = show(ScenarioInquiryActivity.class, branch);
        // Back on the first branch flow trims the chain to BR01, returns to FLOW_NO 0 and resets
        // BRANCH_SCENARIOS, so answering again builds a fresh branch.
        question.findViewById(R.id.btnBack).performClick();
        Intent back = returnResult(question, branch);
        assertEquals(InterfaceQaButtonsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("BR01", back.getStringExtra("SCENARIO"));
        assertEquals(0, back.getIntExtra("FLOW_NO", -1));
        assertEquals(Arrays.asList(""), back.getSerializableExtra("BRANCH_SCENARIOS"));

        // "No" branches to the last flow; Next there ends the scenario.
        buttons = show(InterfaceQaButtonsActivity.class, back);
        // "No" splices only BR04, the last flow.
        findByText(buttons.findViewById(R.id.lnButtons), "No").performClick();
        Intent last = returnResult(buttons, back);
        assertEquals("BR01-BR04", last.getStringExtra("SCENARIO"));
        question = show(ScenarioInquiryActivity.class, last);
        question.findViewById(R.id.btnOk).performClick();
        assertNull(returnResult(question, last));
    }

    @Test
    public void swipesMoveForwardAndBackOnlyWhenLongAndFlat() {
        Intent flow = runScenario(0);
        ScenarioInquiryActivity question = show(ScenarioInquiryActivity.class, flow);
        // Points: right is (400,100), left is (100,100), steep is (100,400).
        MotionEvent right = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0);
        MotionEvent left = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0);
        MotionEvent steep = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 400, 0);
        // From (400,100) to (100,400) the path moves 300 px both across and down; the screen
        // ignores this steep fling and stays open.
        question.gestureListener.onFling(right, steep, -1000, 0);
        assertTrue(!question.isFinishing());
        // A flat 300 px move rightwards returns FLOW_NO -1, that is, back one flow.
        question.gestureListener.onFling(left, right, 1000, 0);
        assertEquals(-1, shadowOf(question).getResultIntent().getIntExtra("FLOW_NO", 0));
        question = show(ScenarioInquiryActivity.class, flow);
        // A new screen is built because the previous one has already finished. A flat 300 px move
        // leftwards returns FLOW_NO 1, forward.
        question.gestureListener.onFling(right, left, -1000, 0);
        assertEquals(1, shadowOf(question).getResultIntent().getIntExtra("FLOW_NO", 0));
    }

    @Test
    public void mediaScreenShowsDownloadedImageAndMovesOnAfterItsTimeout() throws Exception {
        Intent flow = runScenario(9);
        InterfaceMessengerActivity media = show(InterfaceMessengerActivity.class, flow);
        ImageView image = media.findViewById(R.id.imageView);
        // The image download runs on a background thread; 16 is the width of the image the stub
        // serves.
        AppTestSupport.waitUntil(() -> image.getDrawable() != null);
        assertEquals(16, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertTrue(!media.isFinishing());
        // Advances Robolectric's clock by four seconds so the screen's timed finish runs; before
        // that the screen was still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(media.isFinishing());

        // A gif is shown once its download is in.
        InterfaceMessengerActivity gif = show(InterfaceMessengerActivity.class, new Intent(flow).putExtra("BLANK_CD", "sample.gif"));
        // A .gif goes to the WebView, which reloads once, after the file is saved in filesDir.
        AppTestSupport.waitUntil(() -> shadowOf(gif.webView).getReloadInvocations() == 1);
        assertTrue(new File(gif.getFilesDir(), "sample.gif").exists());

        // A download cut off midway leaves no partial file behind.
        ServerSocket cut = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket socket = cut.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (!request.readLine().isEmpty()) {
                }
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).start();
        String url = "http://127.0.0.1:" + cut.getLocalPort() + "/part.png";
        InterfaceMessengerActivity part = show(InterfaceMessengerActivity.class, new Intent(flow).putExtra("BLANK_CD", url));
        // Waits for the task to finish whatever its outcome; the partial file must then be gone.
        AppTestSupport.waitUntil(() -> part.downloadTask.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(new File(part.getFilesDir(), "part.png").exists());
    }

    @Test
    public void broadcastShowsTheFourAnnouncementPartsAndReplaysThem() throws Exception {
        // Scenario 10 is a broadcast with four parts: opening, main, continuation and closing.
        Intent flow = runScenario(10);
        InterfaceBroadcastActivity broadcast = show(InterfaceBroadcastActivity.class, flow);
        assertEquals("ただいまから館内のご案内をいたします。", text(broadcast, R.id.tvSrcTextPre));
        assertEquals("We will now make an announcement.", text(broadcast, R.id.tvDstTextPre));
        assertEquals("お客様、まもなく閉館いたします。お忘れ物のないようご注意ください。", text(broadcast, R.id.tvSrcText));
        assertEquals("We will be closing soon. Please make sure you have all your belongings.", text(broadcast, R.id.tvDstText));
        assertEquals("The announcement continues.", text(broadcast, R.id.tvDstTextCon));
        assertEquals("This concludes the announcement.", text(broadcast, R.id.tvDstTextPos));

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The replay dialog speaks an empty string, the opening, the main text and the closing;
        // the continuation is not spoken.
        broadcast.findViewById(R.id.btnTestBc2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPlay).performClick();
        AppTestSupport.waitUntil(() -> shadowOf(tts).getSpokenTextList().contains("This concludes the announcement."));
        assertEquals(Arrays.asList("", "We will now make an announcement.",
                "We will be closing soon. Please make sure you have all your belongings.",
                "This concludes the announcement."), shadowOf(tts).getSpokenTextList());
        // 100 is (1.0 + 0.0) × 100, since this test sets no speed preference.
        assertEquals("replay rate 1.0 + 0.0", 100, ReflectionHelpers.<Bundle>getField(tts, "mParams").getInt("rate"));
    }
}
