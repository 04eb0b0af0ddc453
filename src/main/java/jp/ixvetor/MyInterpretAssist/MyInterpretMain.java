/*
 * Downloads the fixed-text file and builds one button per scenario from it, then runs the chosen
 * scenario as a chain of flow screens, each started for result. onFileReady fills fixedTexts, and
 * startFlow searches it for every flow's line, so startFlow depends on onFileReady having run.
 * Each flow screen returns its answer and the next FLOW_NO. onActivityResult stores the answer in
 * answers and calls startFlow again. answers is therefore the state shared across one scenario
 * run, until startScenario replaces it.
 */
package jp.ixvetor.MyInterpretAssist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import app.translate.AppUtils;
import app.voice.FileDownloadTask;

/**
 * Main screen: downloads the scenario file, shows one button per scenario and runs the chosen
 * scenario one flow screen at a time.
 */
public class MyInterpretMain extends SpeechBaseActivity {
    /**
     * The same name is passed to FileDownloadTask and then read from getStorageDir, so the two
     * uses must stay in step.
     */
    static final String FIXED_FILE = "mai_fixed.txt";
    /**
     * onActivityResult checks this code, so only results from flow screens advance the scenario.
     */
    static final int REQUEST_FLOW = 10;
    // フォームコードに含まれる語と、その画面 (この順に判定する)
    static final String[] FORM_WORDS = {"COMBO2", "COMBO", "CHECKS", "BUTTONS", "LOCALE", "NAME",
            "NUMBER", "MESSENGER", "BROADCAST", "ANY"};
    /**
     * Matched to FORM_WORDS by index, so both arrays must keep the same order. Matching is by
     * substring, so COMBO2 must precede COMBO; otherwise a form code containing COMBO2 would match
     * COMBO and open InterfaceQaComboActivity.
     */
    static final Class<?>[] FORM_SCREENS = {InterfaceQaCombo2Activity.class, InterfaceQaComboActivity.class,
            InterfaceQaChecksActivity.class, InterfaceQaButtonsActivity.class, InterfaceQaLocaleActivity.class,
            InterfaceQaNameActivity.class, InterfaceQaNumberActivity.class, InterfaceMessengerActivity.class,
            InterfaceBroadcastActivity.class, InterfaceQaAnyActivity.class};

    Locale clientLocale;
    /**
     * Lines of the scenario file. The list is empty until onFileReady runs, and every lookup in
     * startFlow reads it.
     */
    ArrayList<String> fixedTexts = new ArrayList<>();
    LinearLayout scenarioLayout;
    // 回答を <BLANK_CD>_SRC / <BLANK_CD>_DST のextraとして保持する
    Intent answers = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "MyInterpretMain";
        selfActivity = this;
        setContentView(R.layout.activity_my_interpret_main);

        // The client's language picks the first line of each button and the DST_LOCALE and
        // DST_TEXT of every flow.
        clientLocale = (Locale) getIntent().getSerializableExtra("ClientLocale");
        scenarioLayout = findViewById(R.id.llScenarios);

        downloadTask = new FileDownloadTask(this);
        // The result arrives in onFileReady, which is the only place the scenario buttons are
        // built.
        downloadTask.execute(FIXED_FILE);
    }

    /**
     * The local copy is read whether or not the download changed it.
     */
    @Override
    public void onFileReady(String outputPath) {
        fixedTexts = AppUtils.readFilteredLines(new File(getStorageDir(), FIXED_FILE), 0, 0, null, null);
        // Clearing first keeps a second onFileReady call from adding duplicate buttons.
        scenarioLayout.removeAllViews();
        // Each key gives one button. Its full line is looked up again by that key in column 1, and
        // cols[1] becomes the scenario string that startFlow later splits on '-'.
        for (String key : AppUtils.filterLinesDefault(fixedTexts, 1, null, 0, 0, 0)) {
            final String[] cols = AppUtils.findLineByKey(fixedTexts, 1, key).split("\t");
            final String name = AppUtils.pickLocalizedValue(cols, clientLocale, true);
            Button button = new Button(this);
            // The client-language name comes first, then a newline, then the Japanese name;
            // AnswerScreensTest.open matches buttons on that first line.
            button.setText(name + "\n" + AppUtils.pickLocalizedValue(cols, AppUtils.japaneseLocale, true));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startScenario(cols[1], name);
                }
            });
            scenarioLayout.addView(button);
        }
    }

    void startScenario(String scenario, String scenarioName) {
        // A fresh Intent drops the answers of any earlier run, so placeholders never carry over
        // between scenarios.
        answers = new Intent();
        ArrayList<String> branchScenarios = new ArrayList<>();
        branchScenarios.add("");
        startFlow(scenario, 0, branchScenarios, scenarioName);
    }

    /**
     * Starts the screen of flow flowNo of the scenario, with the stored answers as extras.
     */
    void startFlow(String scenario, int flowNo, ArrayList<String> branchScenarios, String scenarioName) {
        // The scenario is a '-'-separated list of flow codes, so "NAM01-NAM02" with flowNo 1 gives
        // NAM02. A flowNo past the end would throw, and onActivityResult checks for that before
        // calling here.
        String flowCode = scenario.split("-")[flowNo];
        // The flow's line is found by key in column 5. Column 1 gives the form code, column 2 the
        // blank code and column 7 the WHO_INQ value.
        String[] cols = AppUtils.findLineByKey(fixedTexts, 5, flowCode).split("\t");
        // Short lines give empty codes. An empty form code matches no FORM_WORDS entry and opens
        // ScenarioInquiryActivity.
        String formCode = cols.length > 1 ? cols[1] : "";
        String blankCode = cols.length > 2 ? cols[2] : "";
        int who = 0;
        // Catching Exception covers both a missing column 7 and a non-numeric one; either way who
        // stays 0.
        try {
            who = Integer.parseInt(cols[7].trim());
        } catch (Exception e) {
        }
        // Copying answers carries every stored <BLANK_CD>_SRC and _DST extra into the flow screen.
        Intent intent = new Intent(answers);
        intent.setClass(this, screenFor(formCode));
        intent.putExtra("WHO_INQ", who);
        intent.putExtra("SRC_LOCALE", AppUtils.japaneseLocale);
        intent.putExtra("DST_LOCALE", clientLocale);
        intent.putExtra("SRC_TEXT", AppUtils.pickLocalizedValue(cols, AppUtils.japaneseLocale, true));
        intent.putExtra("DST_TEXT", AppUtils.pickLocalizedValue(cols, clientLocale, true));
        intent.putExtra("ARY_FIXED_TEXT", fixedTexts);
        intent.putExtra("SCENARIO", scenario);
        intent.putExtra("FLOW_NO", flowNo);
        intent.putExtra("BRANCH_SCENARIOS", branchScenarios);
        intent.putExtra("FORM_CD", formCode);
        intent.putExtra("BLANK_CD", blankCode);
        intent.putExtra("BC_TEXT_NO", blankCode);
        intent.putExtra("SCENARIO_NM", scenarioName);
        // The defaults are the answers stored earlier in this run under the same blank code, or
        // null when none was stored.
        intent.putExtra("SRC_DEFAULT", answers.getStringExtra(blankCode + "_SRC"));
        intent.putExtra("DST_DEFAULT", answers.getStringExtra(blankCode + "_DST"));
        startActivityForResult(intent, REQUEST_FLOW);
    }

    /**
     * Returns the screen of the first FORM_WORDS entry contained in formCode. For example, a code
     * containing BUTTONS gives InterfaceQaButtonsActivity, and a code containing none of the words
     * gives ScenarioInquiryActivity.
     */
    static Class<?> screenFor(String formCode) {
        for (int i = 0; i < FORM_WORDS.length; i++) {
            if (formCode.indexOf(FORM_WORDS[i]) >= 0) {
                return FORM_SCREENS[i];
            }
        }
        return ScenarioInquiryActivity.class;
    }

    /**
     * Stores the flow's answer for later placeholders and starts the next flow, until the scenario
     * ends (empty SCENARIO, FLOW_NO -1 or past the scenario's last flow).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen, another request code or null data ends the run here and leaves
        // answers untouched.
        if (requestCode != REQUEST_FLOW || resultCode != RESULT_OK || data == null) {
            return;
        }
        String blankCode = data.getStringExtra("BLANK_CD");
        if (blankCode != null && !blankCode.isEmpty()) {
            // These keys are the same ones startFlow reads for SRC_DEFAULT and DST_DEFAULT.
            answers.putExtra(blankCode + "_SRC", data.getStringExtra("TRANS_TEXT"));
            answers.putExtra(blankCode + "_DST", data.getStringExtra("RESULT"));
        }
        String scenario = data.getStringExtra("SCENARIO");
        int flowNo = data.getIntExtra("FLOW_NO", -1);
        // The returned FLOW_NO is the next flow to start. With "NAM01-NAM02", FLOW_NO 1 starts
        // NAM02, while 2 or -1 ends the run.
        if (scenario == null || scenario.isEmpty() || flowNo < 0 || flowNo >= scenario.split("-").length) {
            return;
        }
        // The scenario, branch list and name come from the returned data rather than from what was
        // sent, so the flow screen decides what runs next.
        startFlow(scenario, flowNo, (ArrayList<String>) data.getSerializableExtra("BRANCH_SCENARIOS"),
                data.getStringExtra("SCENARIO_NM"));
    }
}
