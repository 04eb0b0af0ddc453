/*
 * Shows one step of a scenario dialog: the inquiry in the source language and its translation,
 * back and next buttons, swipe gestures, optional speech and an optional timeout. onStart reads
 * everything from the launching Intent: the "-"-joined scenario string, the zero-based flow
 * number, the branch list and the form code with an optional "-" time suffix. goForward and goBack
 * each pack the next flow position, the branch list and flags into a result Intent and finish, so
 * the caller must start the next step. The branch list works as a stack carried between steps:
 * goBack pops it at a branch point, and goForward reads its top on the last flow.
 */
package jp.ixvetor.MyInterpretAssist;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import jp.ixvetor.common.FontFitTextView;
import app.voice.SpeechManager;
import app.util.TimeoutTimer;
import app.translate.AppUtils;

/**
 * シナリオフローの各フローを処理するクラス
 */
public class ScenarioInquiryActivity extends SpeechBaseActivity {
    /**
     * sourceLocale picks the button labels; destLocale is the language used for speech.
     */
    Locale sourceLocale, destLocale;
    Button backButton, nextButton;
    TextView backLabel, nextLabel;
    FontFitTextView srcText, dstText, dstTextView;
    SpeechManager speaker;
    /**
     * Side that asked, from WHO_INQ (default 1); goForward sends the other side as WHO_ANS.
     */
    int currentSide = 0;
    float textSizeScale;
    /**
     * Speed and pitch are 1.0 plus the stored preference offset, so a stored "0.5" gives 1.5; they
     * stay 0 when speech is off.
     */
    float speechSpeed = 0.0f;
    float speechPitch = 0.0f;
    boolean speechEnabled = true;
    boolean recogCandidatesEnabled = false;
    ArrayList fixedTexts;	// n:thインスタンス固定文フォーム用
    GestureDetector gestureDetector;
    int timeLimit;

	/* シナリオ条件分岐処理注意点
	1) シナリオ全体を保持(固定)、フロー番号を保持 -> 戻る時にフロー番号をデクリメント
	2)条件分岐の行く先シナリオを分岐ポイントまでへ結合して同じ処理を適用
	3) 条件分岐の行く先シナリオをスタックに積んでおく
	4) 戻るで分岐ポイントに来たら、スタックの先頭を現シナリオから分離、スタックから削除
	5)分岐先の情報の付加方法としては、フロー情報の最後へ付加
	*/
    String scenario,  formCode, blankCode, flowCode;
    /**
     * Zero-based index into scenario split on "-"; it defaults to -1 when FLOW_NO is absent.
     */
    int flowNo;
    /**
     * Stack of branch scenarios appended to scenario; an empty string on top means the current
     * step is before any branch point.
     */
    ArrayList<String> branchScenarios;
    boolean lastFlow;		// 最終フローフラグ
    boolean hasChanged; // 戻るで同じフローへ来た場合でも、直前の質問内容が変わったフラグ

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "BaseInterfaceActivity";
        setContentView(R.layout.activity_scenario_inquiry);

        String title = getIntent().getStringExtra("SCENARIO_NM");
        if (title != null && !title.isEmpty()) {
            getSupportActionBar().setTitle(title);
        }

        // Receives every touch through onTouchEvent, so flings on the screen act like the buttons.
        gestureDetector = new GestureDetector(this, gestureListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the one onOptionsItemSelected matches; it finishes without goBack, so no
        // flow extras are returned.
        MenuItem item = menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.action_back));
        item.setIcon(android.R.drawable.ic_menu_revert);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    public void onInit(int status) {
        // speaker is only created in onStart when speechEnabled is true, so this guard keeps a
        // null speaker from being used.
        if (speechEnabled) {
            speaker.onInitStatus(status);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == 0) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On a restart the views, listeners, speaker and timer from the first start are kept, and
        // this return stops them being set up twice.
        if (restarted) {
            return;
        }

        backButton = findViewById(R.id.btnBack);
        nextButton = findViewById(R.id.btnOk);
        backLabel = findViewById(R.id.tvBack);
        nextLabel = findViewById(R.id.tvOk);
        srcText = findViewById(R.id.tvSrcInquiry);
        dstText = findViewById(R.id.tvDstInquiry);

        speechEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getString(R.string.pref_key_select_voice_speech_onoff), true);
        recogCandidatesEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getString(R.string.pref_key_select_voice_recog_candidates), true);

        // The preference is stored as a string and parsed here; the translated text is scaled 0.2
        // more, so 1.0 gives 1.0 and 1.2.
        textSizeScale = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(getString(R.string.pref_key_main_text_size), "1.0"));
        scaleTextSize(srcText, textSizeScale);
        scaleTextSize(dstText, textSizeScale + 0.2f);

        currentSide = getIntent().getIntExtra("WHO_INQ", 1);	// who inquiried
        sourceLocale = (Locale)getIntent().getSerializableExtra("SRC_LOCALE");
        destLocale = (Locale)getIntent().getSerializableExtra("DST_LOCALE");

        // 訳文タップ読み上げ
        dstTextView = dstText;
        if (dstTextView != null) {
            dstTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = dstTextView.getText().toString();
                    if (text != null && !text.isEmpty()) {
                        speak(text);
                    }
                }
            });
        }

        fixedTexts = getIntent().getStringArrayListExtra("ARY_FIXED_TEXT"); // n:thインスタンス 訳文固定文
        if (srcText != null) {
            // 原文と訳文を、日英と英日の両方に対応させる
            String sText = getIntent().getStringExtra("SRC_TEXT");
            // The boolean selects the source side (true) or the destination side (false, below)
            // when placeholders are filled from the Intent and fixedTexts.
            sText = AppUtils.replaceDataPlaceholders(getIntent(), true, sText, true);
            sText = AppUtils.replaceExtraPlaceholders(getIntent(), fixedTexts, true, sText);

            // Html.fromHtml lets markup in the scenario texts render as styled text.
            srcText.setText(Html.fromHtml(sText));
        }
        if (dstText != null) {
            String dText = getIntent().getStringExtra("DST_TEXT");
            dText = AppUtils.replaceDataPlaceholders(getIntent(), false, dText, true);
            dText = AppUtils.replaceExtraPlaceholders(getIntent(), fixedTexts, false, dText);

            dstText.setText(Html.fromHtml(dText));
        }

        // for Flow Data　setup
        scenario = getIntent().getStringExtra("SCENARIO");
        flowNo = getIntent().getIntExtra("FLOW_NO", -1);
        this.branchScenarios = (ArrayList<String>)getIntent().getSerializableExtra("BRANCH_SCENARIOS");

        lastFlow = false;	// 最終フラグ
        if (scenario != null) {
            // 最終フロー判別
            String[] flows = scenario.split("-");
            // A flow element carrying CHANGED_MARK sets hasChanged and is stripped to get
            // flowCode; for "A-B-C" with flowNo 1, flowCode is "B" and lastFlow stays false, while
            // flowNo 2 sets lastFlow.
            if (flows[flowNo].indexOf(AppUtils.CHANGED_MARK) >= 0) {
                flowCode = flows[flowNo].replace(AppUtils.CHANGED_MARK, "");
                hasChanged = true;
            } else {
                flowCode = flows[flowNo];
                hasChanged = false;
            }

            if (flowNo == (flows.length - 1)) {	// 要素数 - 1(ゼロオリジン)が最終フロー番号
                lastFlow = true;
            }
        }
        // for Form Data setup
        formCode = getIntent().getStringExtra("FORM_CD");
        // タイムアウト設定
        if (formCode.indexOf("-") > 0) {
            // For a form code "F01-30", timeLimit becomes 30 and formCode "F01"; a bad number
            // leaves timeLimit unchanged but the suffix is still cut. Because indexOf must be
            // above 0, a leading "-" is not taken as a suffix.
            try {
                timeLimit = Integer.valueOf(formCode.substring(formCode.indexOf("-") + 1));
            } catch (Exception ex) {

            }
            formCode = formCode.substring(0, formCode.indexOf("-"));
        }

        // Blank Data setup
        blankCode = getIntent().getStringExtra("BLANK_CD");

        if (speechEnabled) {
            speaker = new SpeechManager(this);
            speaker.init(this, this, destLocale);
            // Speed and pitch are read only here, so they stay 0 when speech is off.
            speechSpeed = 1.0f + Float.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(getString(R.string.pref_key_main_voice_speech_speed), "0.0"));
            speechPitch = 1.0f + Float.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(getString(R.string.pref_key_main_voice_speech_pitch), "0.0"));
        }

        // Next Button
        nextLabel.setText(getNextButtonTextRes());
        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        goForward();
                    }
                }
        );

        // Back Button
        backLabel.setText(getBackButtonTextRes());
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        goBack();
                    }
                }
        );

        // The timer is started only when a positive limit was parsed from the form code.
        if (timeLimit > 0) { // Timeout
            TimeoutTimer timer = new TimeoutTimer(selfActivity, timeLimit, 1000L);
            timer.start();
        }
    }

    // 戻るを押下
    protected void goBack() {
        // An empty top means the step lies before a branch point, so scenario and the stack are
        // left as they are.
        if ((branchScenarios != null) && (branchScenarios.size() > 0)) {
            if (branchScenarios.get(branchScenarios.size() - 1).isEmpty()) {
                // 分岐ポイント以前での戻る処理は何もしない(OKボタンで分岐シナリオで進めないため)

            } else {
                // 1つ前の分岐ポイント（=最後の要素）から1つ前のシナリオに戻す
                String[] lastBS = branchScenarios.get(branchScenarios.size() - 1).split("-");
                // lastBS[1] is the first flow of the top branch; when it matches flowCode, that
                // branch is cut from the end of scenario and popped. Example: scenario "A-B-X-Y"
                // with top "-X-Y" at flow X becomes "A-B", and FLOW_NO 1 returns to B.
                if ((lastBS.length > 1) && lastBS[1].equals(flowCode)) {
                    // 戻り先のフローはシナリオ分岐ポイント
                    scenario = scenario.substring(0, scenario.lastIndexOf(branchScenarios.get(branchScenarios.size() - 1)));
                    // 分岐先シナリオリストから最後の要素を削除
                    branchScenarios.remove(branchScenarios.size() - 1);
                }
            }
        }

        Intent intent = new Intent();
        intent.putExtra("WHO_INQ", currentSide);
        intent.putExtra("SCENARIO", scenario);
        // flowNo - 1 is sent whether or not a branch was removed, since the cut leaves earlier
        // flow indexes unchanged.
        intent.putExtra("FLOW_NO", flowNo - 1); // decrement
        intent.putExtra("BLANK_CD", "");
        intent.putExtra("RESULT", "");
        intent.putExtra("TRANS_TEXT", "");
        intent.putExtra("BRANCH_SCENARIOS", branchScenarios);
        intent.putExtra("SCENARIO_NM", getIntent().getStringExtra("SCENARIO_NM"));
        // HAS_BACKED tells the receiver this result came from going back rather than forward.
        intent.putExtra("HAS_BACKED", true);
        intent.putExtra("HAS_CHANGED", hasChanged);
        setResult(RESULT_OK, intent);
        selfActivity.finish();
    }

    // 次へを押下
    protected void goForward() {
        Intent intent = new Intent();
        intent.putExtra("WHO_INQ", currentSide);
        // The answering side is the opposite of the asking side: 0 gives 1, and any other value
        // gives 0.
        if (currentSide == 0) {
            intent.putExtra("WHO_ANS", 1);
        } else {
            intent.putExtra("WHO_ANS", 0);
        }

        intent.putExtra("BLANK_CD", blankCode);
        intent.putExtra("RESULT", getResultText());
        intent.putExtra("TRANS_TEXT", getTransText());

        if (lastFlow) {	// 最終ならシナリオを返さない
            if ((branchScenarios != null) && (branchScenarios.size() > 0)) {
                // 分岐シナリオがある場合は、分岐ポイントへ自動的に進む
                if (branchScenarios.get(branchScenarios.size() - 1).isEmpty()) {
                    // 分岐ポイント以前なので最終フローに到達
                    intent.putExtra("SCENARIO", "");
                    // An empty SCENARIO and FLOW_NO -1 mark that the whole scenario has ended.
                    intent.putExtra("FLOW_NO", -1);
                    intent.putExtra("SCENARIO_NM", "");
                } else {
                    // 次のフローは1つ前の分岐ポイント（=最後の要素）
                    intent.putExtra("SCENARIO", scenario);
                    // On the last flow with a non-empty branch on top, the scenario is returned
                    // as-is with an index one past its current last flow.
                    intent.putExtra("FLOW_NO", flowNo + 1); // increment
                    intent.putExtra("SCENARIO_NM", getIntent().getStringExtra("SCENARIO_NM"));
                }
            } else {
                intent.putExtra("SCENARIO", "");
                intent.putExtra("FLOW_NO", -1);
                intent.putExtra("SCENARIO_NM", "");
            }
        } else {
            intent.putExtra("SCENARIO", scenario);
            intent.putExtra("FLOW_NO", flowNo + 1); // increment
            intent.putExtra("SCENARIO_NM", getIntent().getStringExtra("SCENARIO_NM"));
        }

        intent.putExtra("BRANCH_SCENARIOS", branchScenarios);
        intent.putExtra("HAS_BACKED", false);
        intent.putExtra("HAS_CHANGED", hasChanged);
        setResult(RESULT_OK, intent);
        selfActivity.finish();
    }

    /**
     * Splits a tab-separated record and returns the field at index, or "" when out of range;
     * "a\tb" gives "b" for index 1 and "" for index 5.
     */
    protected String fieldAt(String recordData, int index){
        if ((recordData == null) || (index < 0)) { return "";}

        String[] fields = recordData.split("\t");
        if (fields.length > index) {
            return fields[index];
        } else {
            return "";
        }
    }

    /**
     * Speaks in destLocale with the preference speed and pitch; empty or null text and disabled
     * speech do nothing.
     */
    public void speak(String text) {
        if (speechEnabled) {
            if ((text != null) && (text.length() > 0)) {
                speaker.speakAndReturn(text, destLocale, selfActivity, speechSpeed, speechPitch);
            }
        }
    }

    /**
     * A fling counts only if its vertical drift is at most 250 px and it moves over 120 px
     * horizontally faster than 200 px/s; right to left goes forward, left to right goes back.
     */
    final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
            try {
                // Gestureによるフリック処理
                if (Math.abs(e1.getY() - e2.getY()) > 250) {
                    // 動作範囲外
                    return false;
                }

                if ((e1.getX() - e2.getX() > 120) && (Math.abs(velocityX) > 200)) {
                    //右→左
                    goForward();
                } else if ((e2.getX() - e1.getX() > 120) && (Math.abs(velocityX) > 200)) {
                    //左→右
                    goBack();
                }
            } catch (Exception e) {
            }
            // Returns true after any fling within the vertical range, even one too short or slow
            // to act on.
            return true;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    protected int getBackButtonTextRes() {
        int resId = 0;

        // Matches the lowercase language code of sourceLocale; any language other than ja, en, ko
        // or zh falls back to the English label.
        switch (sourceLocale.getLanguage()) {
            case "ja":
                resId = R.string.backBtn_ja;
                break;
            case "en":
                resId = R.string.backBtn_en;
                break;
            case "ko":
                resId = R.string.backBtn_ko;
                break;
            case "zh":
                resId = R.string.backBtn_zh;
                break;
            default:
                resId = R.string.backBtn_en;
                break;
        }

        return resId;
    }

    protected int getNextButtonTextRes() {
        int resId = 0;
        // Uses the same language mapping and English fallback as getBackButtonTextRes.
        switch(sourceLocale.getLanguage()) {
            case "ja":
                resId = R.string.nextBtn_ja;
                break;
            case "en":
                resId = R.string.nextBtn_en;
                break;
            case "ko":
                resId = R.string.nextBtn_ko;
                break;
            case "zh":
                resId = R.string.nextBtn_zh;
                break;
            default:
                resId = R.string.nextBtn_en;
                break;
        }

        return resId;
    }

    /**
     * Returns "" in this class; goForward sends its value as RESULT, and a subclass in this
     * package can override it.
     */
    String getResultText() {
        return "";
    }

    /**
     * Returns "" in this class; goForward sends its value as TRANS_TEXT.
     */
    String getTransText() {
        return "";
    }

    /**
     * getTextSize returns pixels, so the new size is set in pixels too; a 40 px text at scale 1.2
     * becomes 48 px.
     */
    protected void scaleTextSize(TextView control, float scale) {
        if (control != null) {
            float textSize = control.getTextSize();
            control.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale);
        }
    }
}
